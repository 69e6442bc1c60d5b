/*
 * Supplies a list of NameValuePair request parameters on demand.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import org.apache.http.NameValuePair;

public interface ParamsFactory {

    List<NameValuePair> createParams();
}
