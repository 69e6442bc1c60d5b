/*
 * Credentials that also carry an auth token string, set once in the constructor next to the login
 * and ServerApi value.
 */
package ru.pelraro.mailbox.cmd.server;

public class TokenCredentials extends Credentials {

    private final String authToken;

    public TokenCredentials(String login, ServerApi authInfo, String authToken) {
        super(login, authInfo);
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
