/*
 * Runs one activation request on a background thread for an ActivationCanvas and reports the
 * result by moving that canvas to state 2 on success or 3 on failure. It opens an HTTP connection
 * through the canvas, stores it there and closes it in finally.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ActivationTask implements Runnable {
    private ActivationCanvas owner;

    ActivationTask(ActivationCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            // An unset gateway falls back to the fixed address, and an unset path adds nothing;
            // the final true asks for timeout exceptions.
            ActivationCanvas.setConnection(this.owner, (HttpConnection) Connector.open((ActivationCanvas.getGateway(this.owner) == null ? "http://10.0.0.172:80" : ActivationCanvas.getGateway(this.owner)) + (ActivationCanvas.getUrlSuffix(this.owner) == null ? "" : ActivationCanvas.getUrlSuffix(this.owner)), Connector.READ, true));
            ActivationCanvas.getConnection(this.owner).setRequestProperty("X-Online-Host", ActivationCanvas.getOnlineHost(this.owner));
            ActivationCanvas.getConnection(this.owner).setRequestProperty("Content-Type", "text/xml");
            if (ActivationCanvas.getValidator(this.owner) != null) {
                // Reading the response code sends the request before the body is read.
                ActivationCanvas.getConnection(this.owner).getResponseCode();
                // The whole body is decoded with the platform default encoding and judged by the
                // validator. With no validator, success is reported without reading any response.
                if (!ActivationCanvas.getValidator(this.owner).isValid(new String(ActivationCanvas.readResponseBytes(ActivationCanvas.getConnection(this.owner).openInputStream())))) {
                    ActivationCanvas.setStateOf(this.owner, (byte) 3);
                    return;
                }
            }
            ActivationCanvas.setStateOf(this.owner, (byte) 2);
        } catch (Exception exception) {
            // Any exception from connecting, reading or validating leads to the retry prompt.
            ActivationCanvas.setStateOf(this.owner, (byte) 3);
        } finally {
            ActivationCanvas.closeConnection(this.owner);
        }
    }
}
