/*
 * Runs the activation canvas as a MIDlet and tells whether a server response means activation
 * succeeded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ActivationMIDlet extends MIDlet implements ResponseValidator {
    private ActivationCanvas canvas;

    protected final void startApp() {
        // Creating the canvas only once keeps its state when startApp runs again after a pause.
        if (this.canvas == null) {
            this.canvas = new ActivationCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final boolean isValid(String response) {
        // The marker may appear anywhere in the body; a "<result>1</result>" reply, which
        // ActivationGateway sends when unpaid, fails.
        return response.indexOf("<result>0</result>") != -1;
    }
}
