package com.zenteno.artisto.util;

/**
 * The capture ended because its time limit ran out; sent back as the "mcam_error" result extra.
 */
public class TimeLimitReachedException extends Exception {

    public TimeLimitReachedException() {
        super("Time limit reached");
    }
}
