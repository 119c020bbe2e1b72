/*
 * Sends GET, POST and DELETE requests to the server's REST API through one shared JAX-RS Client.
 * Each public method hands call a function that issues its verb on a prepared request builder.
 * call appends the path to the base URL and adds the basic-auth header. It turns send failures
 * into CliException and any non-2xx answer into CliRESTException, and otherwise returns the answer
 * body as text.
 */
package com.pb.spectrum.api.cli;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * A connection to the server's REST API: each path is appended to the server's base URL and every
 * request carries HTTP basic credentials.
 */
public class RESTConnection {

    /**
     * One Client for the whole process, shared by every connection; each call closes only its own
     * Response.
     */
    private static final Client CLIENT = ClientBuilder.newClient();

    private final String baseUrl;
    private final String authorization;

    public RESTConnection(String baseUrl, String user, String password) {
        this.baseUrl = baseUrl;
        // The header value is computed once per connection: Basic plus the Base64 of user:password
        // encoded as UTF-8.
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString(String.format("%s:%s", user, password).getBytes(StandardCharsets.UTF_8));
    }

    public String get(String path, MediaType mediaType) throws CliException {
        return call(path, mediaType, Invocation.Builder::get);
    }

    public String post(String path, JSONObject body, MediaType mediaType) throws CliException {
        // The body's JSON text is sent with the same media type that is asked for in return.
        return call(path, mediaType, request -> request.post(Entity.entity(body.toString(), mediaType)));
    }

    public String delete(String path) throws CliException {
        return call(path, MediaType.APPLICATION_JSON_TYPE, Invocation.Builder::delete);
    }

    /**
     * Sends one request and returns the body of a 2xx answer.
     */
    private String call(String path, MediaType mediaType, Function<Invocation.Builder, Response> method)
            throws CliException {
        Response response;
        try {
            // Failures before any answer arrives, such as a refused connection or a malformed URL,
            // become CliException with the cause kept.
            response = method.apply(CLIENT.target(baseUrl + path).request(mediaType)
                    .header("Authorization", authorization));
        } catch (ProcessingException | IllegalArgumentException e) {
            throw new CliException(e.getMessage(), e);
        }
        try {
            // The body is read before the status check so that an error answer's text becomes the
            // CliRESTException message; an answer without a body gives an empty string.
            String body = response.hasEntity() ? response.readEntity(String.class) : "";
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new CliRESTException(response.getStatus(), body);
            }
            return body;
        } finally {
            // Closing in finally releases the answer both on success and when CliRESTException is
            // thrown.
            response.close();
        }
    }
}
