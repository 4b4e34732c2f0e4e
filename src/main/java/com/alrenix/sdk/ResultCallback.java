package com.alrenix.sdk;

/**
 * AlrenixSdk calls at most one of these per request, and calls neither when the callback is null.
 */
public interface ResultCallback<T> {
    void success(T result);

    void onError(Throwable t);
}
