package com.facebook;

/**
 * Stand-in for the Facebook SDK's HttpMethod (the sign-in service can't be reached here): the
 * method of a GraphRequest.
 */
public enum HttpMethod {
    GET,
    POST,
    DELETE
}
