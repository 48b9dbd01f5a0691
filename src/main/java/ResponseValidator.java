public interface ResponseValidator {
    boolean isValid();
}
