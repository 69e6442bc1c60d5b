/*
 * Lets an object give its own name-value pairs for COMPLEX_OBJECT parsing.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import org.apache.http.NameValuePair;

public interface NameValuePairSource {
	List<NameValuePair> toNameValuePairs();
}
