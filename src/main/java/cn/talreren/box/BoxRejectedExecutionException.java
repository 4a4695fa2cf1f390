package cn.talreren.box;

import java.util.concurrent.RejectedExecutionException;

/**
 * Exception thrown by an {@link java.util.concurrent.Executor}
 * when a task cannot be accepted for execution.
 *
 */
public class BoxRejectedExecutionException extends RejectedExecutionException {

    /**
     * Being a RejectedExecutionException, it is caught by any handler for standard executor
     * rejections. The fixed serialVersionUID keeps serialized instances compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a BoxRejectedExecutionException with no detail message.
     */
    public BoxRejectedExecutionException() { }

    /**
     * Constructs a BoxRejectedExecutionException with the
     * specified detail message and cause.
     *
     * @param  message the detail message
     * @param  cause the cause
     */
    public BoxRejectedExecutionException(String message,
                                         Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a BoxRejectedExecutionException with the
     * specified detail message.
     *
     * @param message the detail message
     */
    public BoxRejectedExecutionException(String message) {
        super(message);
    }

    /**
     * Constructs a BoxRejectedExecutionException with the
     * specified cause.
     *
     * @param cause the cause
     */
    public BoxRejectedExecutionException(Throwable cause) {
        // As with RuntimeException, the detail message becomes cause.toString(), or null when
        // cause is null.
        super(cause);
    }
}
