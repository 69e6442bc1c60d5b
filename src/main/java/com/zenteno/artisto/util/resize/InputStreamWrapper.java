/*
 * Serializable image source that can be reopened through a Context and reports its byte size and
 * an optional file path.
 */
package com.zenteno.artisto.util.resize;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Wraps some input stream
 */
public interface InputStreamWrapper extends Serializable {

	InputStream openInputStream(Context context) throws FileNotFoundException;

	long getSize();

	String getFilePath();
}
