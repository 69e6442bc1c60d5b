/*
 * Declares a one-method callback that runs an action with no arguments.
 */
package com.zenteno.artisto.app;

public interface Action {
    void perform();
}
