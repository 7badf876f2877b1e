package com.androidnetworking.common;

/**
 * Stand-in for the HTTP client library's request priority. Requests start as soon as they are
 * made, so the builder accepts the priority and does not use it.
 */
public enum Priority {
    IMMEDIATE
}
