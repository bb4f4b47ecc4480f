package com.drarolin.robot.sdk.base.version;

/**
 * Thrown when the SDK and a service cannot work together
 */
public class VersionMismatchException extends Exception {

    /**
     * A checked exception, so a caller of Version.check has to handle the mismatch.
     */
    public VersionMismatchException(String message) {
        super(message);
    }
}
