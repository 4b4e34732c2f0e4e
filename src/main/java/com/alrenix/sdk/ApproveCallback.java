package com.alrenix.sdk;

/**
 * Completion of a request that returns no value: enroll, approve and registerToken call exactly
 * one of these, and neither when the callback is null.
 */
public interface ApproveCallback {
    void success();

    void onError(Throwable t);
}
