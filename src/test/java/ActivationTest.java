/*
 * Runs ActivationMIDlet in the headless MicroEmulator host and checks what its canvas draws, how
 * it answers keys and taps, TextPager's wrapping, ActivationCanvas.loadStoredInt and the HTTP
 * exchange with an ActivationGateway on a local port. start writes a JAD whose attributes set the
 * gateway URL, path, host and mirroring, launches the MIDlet and waits for its canvas. screen
 * captures paint output as text, and await polls it until the reply to a request shows. Each test
 * starts its own MIDlet, because assertEnded reads the host's current MIDlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;

import static org.junit.Assert.*;

public class ActivationTest {
  /** The stand-in with the test's answer to paid(), recording the path and X-Online-Host of each request. */
  static final class Gateway extends ActivationGateway {
    private final boolean paid;
    /**
     * A Vector is synchronized, which fits because handle runs on the HTTP server's thread while
     * tests poll it.
     */
    final Vector requests = new Vector();

    Gateway(boolean paid) throws IOException {
      // Port 0 binds a free port; start reads it back from server.getAddress().
      super(0);
      this.paid = paid;
    }

    protected boolean paid() {
      return this.paid;
    }

    public void handle(HttpExchange exchange) throws IOException {
      // Gives entries such as "/activate activation.example.com", or "... null" when the header is
      // absent.
      this.requests.addElement(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Online-Host"));
      // The parent still sends the reply, so the canvas sees the paid or unpaid result.
      super.handle(exchange);
    }
  }

  /** Starts ActivationMIDlet in the host with a JAD of these attributes; returns the canvas it shows. */
  static ActivationCanvas start(String attributes) throws Exception {
    File jad = File.createTempFile("activation", ".jad");
    jad.deleteOnExit();
    FileWriter writer = new FileWriter(jad);
    writer.write("MIDlet-1: Activation, , ActivationMIDlet\nMIDlet-Name: Activation\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n" + attributes);
    writer.close();
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "ActivationMIDlet"});
    // Polls up to 100 times 50 ms, 5 seconds, since the canvas may not be current yet when
    // Headless.main returns.
    for (int i = 0; i < 100 && !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof ActivationCanvas); ++i) {
      Thread.sleep(50);
    }
    return (ActivationCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  static ActivationCanvas start(Gateway gateway) throws Exception {
    // The test expecting "/activate activation.example.com" shows that Activation-Path becomes the
    // request path and Activation-Host the X-Online-Host header.
    return start("Activation-Gateway: http://127.0.0.1:" + gateway.server.getAddress().getPort() + "\nActivation-Path: /activate\nActivation-Host: activation.example.com\n");
  }

  /** What paint draws, a line "text x anchor" a string. */
  static String screen(ActivationCanvas canvas) {
    final StringBuffer drawn = new StringBuffer();
    // Only drawString is recorded; colours, fonts and fills are ignored, so checks compare text, x
    // and anchor but not y.
    canvas.paint(new Graphics() {
      public void setFont(Font font) {
      }

      public void setColor(int rgb) {
      }

      public void fillRect(int x, int y, int width, int height) {
      }

      public void drawString(String text, int x, int y, int anchor) {
        // Anchors are MIDP Graphics flags: 36 is LEFT | BOTTOM (4 | 32) and 40 is RIGHT | BOTTOM
        // (8 | 32).
        drawn.append(text).append(' ').append(x).append(' ').append(anchor).append('\n');
      }
    });
    return drawn.toString();
  }

  static String await(ActivationCanvas canvas, String text) throws InterruptedException {
    // Waits up to 200 times 50 ms, 10 seconds, for the result screen after a request.
    for (int i = 0; i < 200 && screen(canvas).indexOf(text) == -1; ++i) {
      Thread.sleep(50);
    }
    // The drawn screen is the failure message, so a miss shows what was painted instead.
    assertTrue(screen(canvas), screen(canvas).indexOf(text) != -1);
    return screen(canvas);
  }

  static void assertEnded() {
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ActivationMIDlet);
  }

  @Test
  public void startDrawsPromptWithOkLeftAndExitRight() throws Exception {
    ActivationCanvas canvas = start("");
    String screen = screen(canvas);
    assertTrue(screen, screen.indexOf("是否激活？") != -1);
    // The left label sits 5 pixels in from the left edge, and the right label 5 pixels in from the
    // right.
    assertTrue(screen, screen.indexOf("确定 5 36\n") != -1);
    assertTrue(screen, screen.indexOf("退出 " + (canvas.getWidth() - 5) + " 40\n") != -1);
  }

  @Test
  public void exitByKeyAndByTapEndsTheMIDlet() throws Exception {
    // -7 is the key this test expects to exit the unmirrored screen.
    start("").keyPressed(-7);
    assertEnded();
    ActivationCanvas canvas = start("");
    // Taps 8 pixels inside the bottom-right corner, where the right label is drawn.
    canvas.pointerPressed(canvas.getWidth() - 8, canvas.getHeight() - 8);
    assertEnded();
  }

  @Test
  public void mirrorSwapsLabelsAndLeftSoftKeyExits() throws Exception {
    ActivationCanvas canvas = start("Activation-Mirror: true\n");
    String screen = screen(canvas);
    assertTrue(screen, screen.indexOf("确定 " + (canvas.getWidth() - 5) + " 40\n") != -1);
    assertTrue(screen, screen.indexOf("退出 5 36\n") != -1);
    // With mirroring, -6 is the key that exits.
    canvas.keyPressed(-6);
    assertEnded();
  }

  @Test
  public void textPagerSplitsLongTextIntoPagesThatFitTheWidth() throws Exception {
    start("");
    Font font = Font.getDefaultFont();
    String text = "激活失败，是否重试？激活失败，是否重试？\n激活成功激活成功激活成功";
    // A height of 3 * (height + 3) gives min(10, 3) = 3 lines per page, and the 60-pixel width
    // forces wrapping.
    TextPager pager = new TextPager(text, 60, 3 * (font.getHeight() + 3), 10, font);
    assertTrue(pager.getPageCount() > 1);
    StringBuffer joined = new StringBuffer();
    for (int page = 1; page <= pager.getPageCount(); ++page) {
      String[] lines = pager.getPage(page);
      assertTrue(lines.length <= 3);
      for (int i = 0; i < lines.length; ++i) {
        assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
        joined.append(lines[i]).append('|');
      }
    }
    assertTrue(joined.toString(), joined.toString().indexOf("重试？|激活成功") != -1);
    // Joining the lines gives back the text minus its newline, so wrapping neither loses nor
    // repeats characters.
    assertEquals(text.replace("\n", ""), joined.toString().replace("|", ""));
  }

  @Test
  public void loadStoredIntReadsBackAnIntAndZeroForAnEmptyStore() throws Exception {
    start("");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The record holds writeInt's four big-endian bytes, which loadStoredInt must read back as
    // 1234567.
    new DataOutputStream(bytes).writeInt(1234567);
    RecordStore store = RecordStore.openRecordStore("stored", true);
    store.addRecord(bytes.toByteArray(), 0, 4);
    store.closeRecordStore();
    assertEquals(1234567, ActivationCanvas.loadStoredInt("stored"));
    assertEquals(0, ActivationCanvas.loadStoredInt("empty"));
  }

  @Test
  public void unpaidFailsAndOkSendsTheRequestAgain() throws Exception {
    Gateway gateway = new Gateway(false);
    ActivationCanvas canvas = start(gateway);
    // On the unmirrored screen, -6 sends the activation request.
    canvas.keyPressed(-6);
    await(canvas, "激活失败");
    assertEquals("/activate activation.example.com", gateway.requests.elementAt(0));
    // On the failure screen, -6 sends the request again, seen as a second entry in requests.
    canvas.keyPressed(-6);
    for (int i = 0; i < 200 && gateway.requests.size() < 2; ++i) {
      Thread.sleep(50);
    }
    assertEquals(2, gateway.requests.size());
    // stop(0) closes the server at once, with no wait for open exchanges.
    gateway.server.stop(0);
  }

  @Test
  public void paidShowsSuccessAndOkEndsTheMIDlet() throws Exception {
    Gateway gateway = new Gateway(true);
    ActivationCanvas canvas = start(gateway);
    canvas.keyPressed(-6);
    await(canvas, "激活成功");
    // After success, -6 ends the MIDlet instead of sending again.
    canvas.keyPressed(-6);
    assertEnded();
    gateway.server.stop(0);
  }

  @Test
  public void gatewayWithNothingListeningFails() throws Exception {
    // Binding and then closing a socket gives a port with nothing listening, so the connection
    // fails.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    ActivationCanvas canvas = start("Activation-Gateway: http://127.0.0.1:" + socket.getLocalPort() + "\n");
    canvas.keyPressed(-6);
    await(canvas, "激活失败");
  }
}
