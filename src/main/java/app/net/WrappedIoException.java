/*
 * Carries an IOException through unchecked code; both fields start as the given exception, and
 * only lastIoException can later be reassigned.
 */
package app.net;

import java.io.IOException;

/**
 * RuntimeException wrapper for an IOException.
 */
public final class WrappedIoException extends RuntimeException {
    public final IOException ioException;
    public IOException lastIoException;

    public WrappedIoException(IOException e) {
        super(e);
        this.ioException = e;
        this.lastIoException = e;
    }
}
