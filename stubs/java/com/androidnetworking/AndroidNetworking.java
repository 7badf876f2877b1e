package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Stand-in for the HTTP client library com.androidnetworking, which no registry here serves. It
 * holds only what the app calls; the requests it builds are real HTTP requests.
 */
public class AndroidNetworking {

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }
}
