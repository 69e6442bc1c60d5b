/*
 * Holder that pairs a login string with a ServerApi annotation value; both are set once in the
 * constructor and exposed through getters.
 */
package ru.pelraro.mailbox.cmd.server;

public class Credentials {

    private final String login;
    private final ServerApi authInfo;

    public Credentials(String login, ServerApi authInfo) {
        this.login = login;
        this.authInfo = authInfo;
    }

    public ServerApi getAuthorization() {
        return authInfo;
    }

    public String getLogin() {
        return login;
    }

}
