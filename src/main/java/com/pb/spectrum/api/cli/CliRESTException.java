/*
 * Carries a non-2xx answer from RESTConnection.call; the message reads as HTTP, the code, a colon
 * and the body text, and the raw code is mapped to a Response.Status.
 */
package com.pb.spectrum.api.cli;

import jakarta.ws.rs.core.Response;

/**
 * A non-2xx answer of the server: its status and the server's message.
 */
public class CliRESTException extends CliException {

    private static final long serialVersionUID = 1L;

    private final Response.Status status;
    private final String serverMessage;

    public CliRESTException(int statusCode, String serverMessage) {
        super(String.format("HTTP %d: %s", statusCode, serverMessage));
        // fromStatusCode returns null for a code that Response.Status does not list, so getStatus
        // can return null.
        this.status = Response.Status.fromStatusCode(statusCode);
        this.serverMessage = serverMessage;
    }

    /**
     * @return the status of the server's answer
     */
    public Response.Status getStatus() {
        return status;
    }

    /**
     * @return the server's message, the plain-text body of its answer
     */
    public String getServerMessage() {
        return serverMessage;
    }
}
