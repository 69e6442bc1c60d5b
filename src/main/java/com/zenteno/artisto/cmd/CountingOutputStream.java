/*
 * Throws away all bytes written to it and only counts them, which measures the size of some output
 * without storing it.
 */
package com.zenteno.artisto.cmd;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

    private long count;

    public void write(byte[] data, int offset, int length) throws IOException {
        // Only length is added; the data and offset are ignored.
        count += length;
    }

    public void write(int i) throws IOException {
        count++;
    }

    public long getCount() {
        return count;
    }
}
