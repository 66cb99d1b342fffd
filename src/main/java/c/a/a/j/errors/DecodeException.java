/*
 * Checked exception holding a message and a cause, which getCause returns from its own field.
 */
package c.a.a.j.errors;

public class DecodeException extends Exception {
    Throwable cause;

    public DecodeException(String message, Throwable cause) {
        super(message);

        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
