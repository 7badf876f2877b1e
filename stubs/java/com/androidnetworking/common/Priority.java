package com.androidnetworking.common;

/**
 * Stand-in for the HTTP client library's request priority. Requests run in the order they are
 * made; the priority is kept only as the caller's wish.
 */
public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
