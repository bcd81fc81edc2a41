/*
 * An unchecked exception that pairs a message, and optionally a cause, with an ExitCode fixed at
 * construction, which callers such as InstallExample print beside the message.
 */
package io.confluent.connect.hub.exceptions;

import io.confluent.connect.hub.cli.ExitCode;

public class ConfluentHubClientException extends RuntimeException {
    private final ExitCode exitCode;

    public ConfluentHubClientException(String message, ExitCode exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public ConfluentHubClientException(String message, Throwable cause, ExitCode exitCode) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public ExitCode getExitCode() {
        return exitCode;
    }
}
