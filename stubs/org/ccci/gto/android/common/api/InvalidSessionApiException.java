// Stand-in for the GTO common library's invalid-session error, which can't be had here: an API call refused for a session that is no longer valid.
package org.ccci.gto.android.common.api;

public class InvalidSessionApiException extends ApiException {
    public InvalidSessionApiException() {
    }

    public InvalidSessionApiException(String message) {
        super(message);
    }
}
