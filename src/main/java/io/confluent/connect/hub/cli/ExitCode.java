/*
 * Failure categories that ConfluentHubClientException carries, which callers then report.
 */
package io.confluent.connect.hub.cli;

public enum ExitCode {
    SECURITY_ISSUES,
    FS_RW,
    UNKNOWN_ERROR,
    ENTRY_OUTSIDE_TARGET_DIR,
    INVALID_OPTS_OR_ARGS
}
