/*
 * Runtime-visible type annotation, inherited by subclasses, that names an API string and the
 * ApiInterfaceProvider class for it. The nested interfaces describe how a network command is
 * wired. An ApiInterfaceProvider turns a requested version into an ApiDescriptor, whose ApiFactory
 * supplies the host provider, session setter, response processor, default delegate and an auth
 * command to run before the main one. BaseApiFactory gives do-nothing defaults for the auth
 * command and the session setter.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.Command;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ServerApi {

    String api();

    Class<? extends ApiInterfaceProvider> factory();

    interface ApiDescriptor {

        String getTokenType();

        ApiFactory getApiFactory();
    }

    // Generic over the concrete NetworkCommand, so session setters and default delegates receive
    // the command type they are written for.
    interface  ApiFactory<T extends NetworkCommand> {

        SessionSetter createSessionSetter(T params);

        RequestParamsProvider getApiHostProvider(Context context);

        ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate);

        NetworkCommand.ResponseDelegate createDefaultDelegate(T cmd);

        /**
         * Метод дает возможность подготовить дополнительные коммманды перед отправкой запроса.
         * @param loginValue "рабочий логин"
         * @return Комманду которую необходимо выполнить перед основной.
         */
        Command<?, CommandStatus<?>> createAuthCmd(Context context, String loginValue);

        /**
         * Subclasses still provide the host provider, response processor and default delegate.
         * Here, the auth command always reports OK and the session setter changes nothing.
         */
        abstract static class BaseApiFactory<T extends NetworkCommand> implements ApiFactory<T> {

            @Override
            public Command<?, CommandStatus<?>> createAuthCmd(Context context, String loginValue) {
                return new StubAuthCommand();
            }

            @Override
            public SessionSetter createSessionSetter(T params) {
                return new NoOpSessionSetter();
            }

            /**
             * Wraps a throwaway Object as its parameter, and onExecute returns OK without doing
             * any work.
             */
            private static final class StubAuthCommand extends Command<Object, CommandStatus<?>> {

                public StubAuthCommand() {
                    super(new Object());
                }

                @Override
                protected CommandStatus<?> onExecute() {
                    return new CommandStatus.OK<>();
                }
            }

            /**
             * Both methods are empty and never throw BadSessionException, so the Uri and
             * connection stay exactly as built.
             */
            private static final class NoOpSessionSetter implements SessionSetter {

                @Override
                public void urlSetup(Uri.Builder builder) throws NetworkCommand.BadSessionException {
                }

                @Override
                public void cookieSetup(URLConnection conn) throws NetworkCommand.BadSessionException {
                }
            }
        }
    }

    interface ApiInterfaceProvider {

        ApiDescriptor createApiInterface(String requestedApiVersion);
    }

    // urlSetup works on the request Uri and cookieSetup on the connection. Either can reject the
    // session by throwing BadSessionException.
    interface SessionSetter {

        void urlSetup(Uri.Builder requestBuilder) throws NetworkCommand.BadSessionException;

        void cookieSetup(URLConnection conn) throws NetworkCommand.BadSessionException;
    }
}
