// Stand-in for json-simple's parse error (the served jar is replaced by this package): text that is not JSON.
package org.json.simple.parser;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
