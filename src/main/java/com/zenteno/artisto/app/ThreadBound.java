/*
 * Runs a consumer against a value on the thread that owns that value.
 */
package com.zenteno.artisto.app;

public interface ThreadBound<T> {
    void doOnItsThread(ValueConsumer<? super T> action);
}
