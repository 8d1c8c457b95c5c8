// Stand-in for the Facebook SDK's request methods, which can't be had here.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
