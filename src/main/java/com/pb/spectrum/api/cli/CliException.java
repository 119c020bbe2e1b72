/*
 * Checked exception that RESTConnection throws when a request cannot be sent, keeping the
 * underlying cause.
 */
package com.pb.spectrum.api.cli;

/**
 * A failure of a command's call to the server.
 */
public class CliException extends Exception {

    private static final long serialVersionUID = 1L;

    public CliException(String message) {
        super(message);
    }

    public CliException(String message, Throwable cause) {
        super(message, cause);
    }
}
