package com.androidnetworking.interfaces;

/**
 * Stand-in for the HTTP client library: gets the figures measured for a finished request.
 */
public interface AnalyticsListener {

    void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache);
}
