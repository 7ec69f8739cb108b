package com.facebook;

/**
 * Stand-in for the Facebook SDK's GraphResponse (the sign-in service can't be reached here):
 * the answer handed to a GraphRequest's callback. Nothing is ever sent, so it carries nothing.
 */
public final class GraphResponse {

    GraphResponse() {}
}
