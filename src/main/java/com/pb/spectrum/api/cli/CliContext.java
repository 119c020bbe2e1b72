/*
 * Gives the shell a server connection built afresh on each call from system properties, so
 * changing cli.url, cli.user or cli.password takes effect on the next call.
 */
package com.pb.spectrum.api.cli;

import org.springframework.stereotype.Component;

/**
 * The shell's context: the connection to the server named by the system properties cli.url,
 * cli.user and cli.password.
 */
@Component
public class CliContext {

    /**
     * @return a connection to the server that the settings name
     */
    public RESTConnection getConnection() {
        return new RESTConnection(System.getProperty("cli.url", "http://localhost:8080"),
                System.getProperty("cli.user", ""), System.getProperty("cli.password", ""));
    }
}
