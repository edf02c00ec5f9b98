/*
 * Stand-in for the Atom HTTP client's callback (com.infideap.atomic), which no package registry
 * serves: only what the app calls, written from its callers.
 */
package com.infideap.atomic;

/**
 * Gets the request's outcome: the exception when it failed, else the result.
 */
public interface FutureCallback<T> {
    void onCompleted(Exception e, T result);
}
