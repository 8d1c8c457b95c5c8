// Stand-in for the GTO common library's API error, which can't be had here: a checked exception for a failed API call.
package org.ccci.gto.android.common.api;

public class ApiException extends Exception {
    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
