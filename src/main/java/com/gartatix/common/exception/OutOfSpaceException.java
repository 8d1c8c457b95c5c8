package com.gartatix.common.exception;

import java.io.IOException;

/**
 * Thrown when there is not enough storage space.
 */
public class OutOfSpaceException extends IOException {
    /**
     * Constructor
     * @param detailMessage the detail message
     */
    public OutOfSpaceException(String detailMessage) {
        // The message is passed unchanged to IOException and returned by getMessage().
        super(detailMessage);
    }
}
