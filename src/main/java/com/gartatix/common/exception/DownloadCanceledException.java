package com.gartatix.common.exception;

import java.io.IOException;

/**
 * Thrown when a download has been canceled.
 */
public class DownloadCanceledException extends IOException {
}
