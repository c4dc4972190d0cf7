/*
 * Checked exception thrown when the log database cannot be opened.
 */
package com.callalin.nexonanalyticssdk.exception;

public class NxDatabaseException extends Exception {

    public NxDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
