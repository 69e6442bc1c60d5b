package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Команда выполняемая в сетевом потоке
 */
@ExecutionPool(pool = "NETWORK")
@LogConfig(logLevel = Level.D, logTag = "NetworkCommand")
public abstract class NetworkCommand<P, T> extends Command<P, CommandStatus<?>> {
	private final static Log log
			= Log.getLog(NetworkCommand.class);

	/**
	 * Ошибка во время обработки после выполнения команды
	 */
	public static class PostExecuteException extends Exception {
		/**
		 * A fixed serialVersionUID keeps serialized instances readable after the class changes.
		 */
		private static final long serialVersionUID = -534233124L;

		public PostExecuteException() {
			super();
		}

		public PostExecuteException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public PostExecuteException(String detailMessage) {
			super(detailMessage);
		}

		public PostExecuteException(Throwable throwable) {
			super(throwable);
		}
	}

	/**
	 * Signals a session the server rejected. Catching this type also catches
	 * BadSignTokenException.
	 */
	public static class BadSessionException extends Exception {
		private static final long serialVersionUID = -3035311927929667680L;

		public BadSessionException() {
			super();
		}

		public BadSessionException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public BadSessionException(String detailMessage) {
			super(detailMessage);
		}

		public BadSessionException(Throwable throwable) {
			super(throwable);
		}
	}

	/**
	 * This is a subtype of BadSessionException. A catch for that type placed first also takes this
	 * one, so catch this one earlier if it needs its own handling.
	 */
	public static final class BadSignTokenException extends BadSessionException {
		private static final long serialVersionUID = 6050969192085384354L;

		public BadSignTokenException() {
			super();
		}

		public BadSignTokenException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public BadSignTokenException(String detailMessage) {
			super(detailMessage);
		}

		public BadSignTokenException(Throwable throwable) {
			super(throwable);
		}
	}

}
