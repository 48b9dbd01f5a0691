/**
 * Decides whether an activation response body means success.
 */
public interface ResponseValidator {
    boolean isValid(String response);
}
