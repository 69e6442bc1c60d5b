/*
 * Declares a copy method that returns the implementing type itself.
 */
package com.zenteno.artisto.content.entity;

public interface Copyable<T extends Copyable<T>> {

    T copy();

}
