/*
 * Full-screen activation screen that moves through four states: a confirmation prompt (0), a
 * connecting message (1), success (2) and a failure prompt offering retry (3). Entering state 1
 * starts an ActivationTask on its own thread. That task reads the gateway, path, host and
 * validator through the static accessors, stores its HttpConnection in this canvas, and reports
 * the outcome back through setStateOf. Each state change rebuilds the paged message text and
 * repaints. Key and pointer input both end in keyPressed, which first turns pages and then acts on
 * the state. Labels and key codes swap sides when the Activation-Mirror property is "true".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class ActivationCanvas extends Canvas {
  private int        width;
  private int        height;
  private int        okKey;
  private int        exitKey;
  private boolean    mirrorButtons;
  private Font       font;
  private HttpConnection connection;
  /**
   * Current screen state, 0 to 3. It is written from the UI thread and, through setStateOf, from
   * the ActivationTask thread.
   */
  private byte       state;
  private String[]   lines;
  private TextPager  pager;
  /**
   * Index of the page held in lines, starting at 1. The ok key advances it while it is below the
   * pager's page count.
   */
  private int        pageIndex;
  private ActivationMIDlet midlet;
  private String     gateway;
  private String     urlSuffix;
  private String     onlineHost;
  private ResponseValidator validator;

  public ActivationCanvas(ActivationMIDlet midlet) {
    this.midlet = midlet;
    this.setFullScreenMode(true);
    this.width = this.getWidth();
    this.height = this.getHeight();
    this.font = Font.getDefaultFont();
    // Only the exact string "true" mirrors the layout; the ok and exit key codes then swap so each
    // matches the side its label is drawn on.
    this.mirrorButtons = "true".equals(midlet.getAppProperty("Activation-Mirror"));
    this.okKey = this.mirrorButtons ? -7 : -6;
    this.exitKey = this.mirrorButtons ? -6 : -7;
    this.gateway = midlet.getAppProperty("Activation-Gateway");
    this.urlSuffix = midlet.getAppProperty("Activation-Path");
    this.onlineHost = midlet.getAppProperty("Activation-Host");
    // The MIDlet itself is the response checker handed to ActivationTask.
    this.validator = midlet;
    // Setting state 0 here builds the pager and lines, which paint needs to be non-null.
    this.setState((byte) 0);
  }

  protected final void keyPressed(int keyCode) {
    // Paging takes priority: while more pages remain, ok only turns the page, so state actions
    // fire only from the last page.
    if (keyCode == this.okKey && this.pager != null && this.pageIndex < this.pager.getPageCount()) {
      ++this.pageIndex;
      this.lines = this.pager.getPage(this.pageIndex);
      this.repaint();
      return;
    }
    // State 1 has no case, so while the request runs, input can only turn pages and cannot exit or
    // restart.
    switch (this.state) {
    case 0:
    case 3:
      if (keyCode == this.okKey) {
        this.setState((byte) 1);
      } else if (keyCode == this.exitKey) {
        this.midlet.notifyDestroyed();
      }
      break;
    case 2:
      if (keyCode == this.okKey) {
        this.midlet.notifyDestroyed();
      }
      break;
    }

  }

  protected final void pointerPressed(int x, int y) {
    // Same label choice as drawBottomButton, so the hit area width matches the drawn text.
    String label = (this.pager != null && this.pageIndex < this.pager.getPageCount()) ? "下一页" : "确定";

    if (this.mirrorButtons) {
      // Each hit box is the label's text extent, inset 5 pixels from a bottom corner, matching
      // where paint draws it.
      if (x > this.width - 5 - this.font.stringWidth(label) && x < this.width - 5 && y > this.height - 5 - this.font.getHeight() && y < this.height - 5) {
        this.keyPressed(this.okKey);
      } else if (x > 5 && x < 5 + this.font.stringWidth("退出") && y > this.height - 5 - this.font.getHeight() && y < this.height - 5) {
        this.keyPressed(this.exitKey);
      }
    } else if (x > this.width - 5 - this.font.stringWidth("退出") && x < this.width - 5 && y > this.height - 5 - this.font.getHeight() && y < this.height - 5) {
      this.keyPressed(this.exitKey);
    } else if (x > 5 && x < 5 + this.font.stringWidth(label) && y > this.height - 5 - this.font.getHeight() && y < this.height - 5) {
      this.keyPressed(this.okKey);
    }

  }

  protected final void showNotify() {
    this.repaint();
  }

  protected final void paint(Graphics graphics) {
    int paged;
    int top;
    int alignment;
    int bodyHeight;
    int i;
    int x;

    graphics.setFont(this.font);
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.width, this.height);
    graphics.setColor(0xFFFFFF);

    // Lines are spaced 3 pixels apart with no gap after the last; two lines in a 16-pixel font
    // give 2*19-3 = 35.
    bodyHeight = this.lines.length * (this.font.getHeight() + 3) - 3;
    if (this.pager != null && this.pager.getPageCount() > 1) {
      top = 20;
      paged = 1;
    } else {
      // center the text block vertically above the button row
      top = this.height - this.font.getHeight() - 5 - bodyHeight >> 1;
      paged = 0;
    }

    // Paged or multi-line text is left-aligned at x 10; a single line is centered horizontally.
    if (paged != 0 || this.lines.length > 1) {
      x = 10;
      alignment = Graphics.TOP | Graphics.LEFT;
    } else {
      x = this.width >> 1;
      alignment = Graphics.TOP | Graphics.HCENTER;
    }

    for (i = 0; i < this.lines.length; ++i) {
      graphics.drawString(this.lines[i], x, top + i * (this.font.getHeight() + 3), alignment);
    }

    // State 1 draws no buttons, matching keyPressed ignoring state actions while connecting.
    switch (this.state) {
    case 0:
    case 3:
      this.drawBottomButton(graphics);
      if (this.mirrorButtons) {
        graphics.drawString("退出", 5, this.height - 5, Graphics.BOTTOM | Graphics.LEFT);
      } else {
        graphics.drawString("退出", this.width - 5, this.height - 5, Graphics.BOTTOM | Graphics.RIGHT);
      }
      break;
    case 2:
      this.drawBottomButton(graphics);
    }

  }

  private void setMessage(String text) {
    // A new pager replaces the old one on every state change, discarding the previous page
    // position.
    this.pager = new TextPager(text, this.width - 20, this.height - 50, 10, this.font);
    // Pages are fetched from index 1, so each new message starts on its first page.
    this.pageIndex = 1;
    this.lines = this.pager.getPage(this.pageIndex);
  }

  private void setState(byte state) {
    this.state = state;
    switch (this.state) {
    case 0:
      this.setMessage("是否激活？");
      break;
    case 1:
      this.setMessage("网络连接中...");
      // The request runs off the UI thread; it reports back by calling setStateOf, which updates
      // and repaints from that thread.
      new Thread(new ActivationTask(this)).start();
      break;
    case 2:
      this.setMessage("激活成功");
      break;
    case 3:
      this.setMessage("激活失败，是否重试？");
    }

    this.repaint();
  }

  private void drawBottomButton(Graphics screen) {
    String label = (this.pager != null && this.pageIndex < this.pager.getPageCount()) ? "下一页" : "确定";

    if (this.mirrorButtons) {
      screen.drawString(label, this.width - 5, this.height - 5, Graphics.BOTTOM | Graphics.RIGHT);
    } else {
      screen.drawString(label, 5, this.height - 5, Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  private static byte[] readStreamFully(InputStream inputStream) throws IOException {
    byte[] buffer = new byte[1024];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      int read;
      // Reads in 1024-byte chunks and stops at end of stream or at the first read returning fewer
      // than 1024 bytes; the input stream is closed either way.
      while ((read = inputStream.read(buffer, 0, 1024)) != -1) {
        output.write(buffer, 0, read);
        if (read != 1024) {
          break;
        }
      }
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }

      output.close();
    }

    return output.toByteArray();
  }

  /**
   * Returns the first int of record 1 in the named store, creating the store if it does not exist;
   * an empty store or any exception yields 0.
   */
  public static int loadStoredInt(String recordStoreName) {
    RecordStore recordStore = null;
    ByteArrayInputStream byteArrayInputStream = null;

    try {
      recordStore = RecordStore.openRecordStore(recordStoreName, true);
      if (recordStore.getNumRecords() > 0) {
        byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
        // Returning inside try still runs the finally block, so the stream and store are closed.
        return new DataInputStream(byteArrayInputStream).readInt();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    } finally {
      try {
        if (byteArrayInputStream != null) {
          byteArrayInputStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    return 0;
  }

  /**
   * Close errors are ignored and the field is cleared, so a second call does nothing.
   */
  static void closeConnection(ActivationCanvas activationCanvas) {
    if (activationCanvas.connection != null) {
      try {
        activationCanvas.connection.close();
      } catch (IOException ignored) {
      }

      activationCanvas.connection = null;
    }
  }

  /**
   * These static accessors let ActivationTask reach private fields; gateway, path and host are
   * null when their property is absent.
   */
  static String getGateway(ActivationCanvas activationCanvas) {
    return activationCanvas.gateway;
  }

  static String getUrlSuffix(ActivationCanvas activationCanvas) {
    return activationCanvas.urlSuffix;
  }

  static void setConnection(ActivationCanvas activationCanvas, HttpConnection connection) {
    activationCanvas.connection = connection;
  }

  static HttpConnection getConnection(ActivationCanvas activationCanvas) {
    return activationCanvas.connection;
  }

  static String getOnlineHost(ActivationCanvas activationCanvas) {
    return activationCanvas.onlineHost;
  }

  static ResponseValidator getValidator(ActivationCanvas activationCanvas) {
    return activationCanvas.validator;
  }

  static byte[] readResponseBytes(InputStream inputStream) throws IOException {
    return readStreamFully(inputStream);
  }

  /**
   * Runs setState on the caller's thread; passing 1 would start another task.
   */
  static void setStateOf(ActivationCanvas activationCanvas, byte state) {
    activationCanvas.setState(state);
  }

}
