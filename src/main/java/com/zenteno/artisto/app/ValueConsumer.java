/*
 * A one-method callback that receives a single value of type T.
 */
package com.zenteno.artisto.app;

public interface ValueConsumer<T> {
    void accept(T value);
}
