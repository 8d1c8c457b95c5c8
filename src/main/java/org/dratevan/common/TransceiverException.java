/*
 * Checked exception whose only constructor takes a message string.
 */
package org.dratevan.common;

public class TransceiverException extends Exception {

    public TransceiverException(String iMessage) {
        super(iMessage);
    }
}
