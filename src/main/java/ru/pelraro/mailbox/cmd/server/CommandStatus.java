package ru.pelraro.mailbox.cmd.server;

import java.util.List;

/**
 * Result of a command. The subclass type carries the outcome, and the data is optional.
 */
public class CommandStatus<V> {
	private final V data;

	private CommandStatus() {
		this.data = null;
	}

	private CommandStatus(V data) {
		this.data = data;
	}

	/**
	 * Метод возвращает результат выполнения команды.
	 * @return Результат выполнения команды.
	 * @throws IllegalStateException В случае если результат выполнения
	 * команды недоступен.
	 */
	public V getData() {
		// Statuses built with no data (OK(), CANCELLED, NO_AUTH and others) throw here. Check the
		// status type before calling this.
		if (data == null) {
			throw new IllegalStateException("requested data == null !");
		}

		return data;
	}

	@Override
	public String toString() {
		// Prints data even when it is null, so it is safe to log any status.
		return "class= " + getClass().getSimpleName() + " data= " + data;
	}

	/**
	 * Данные не изменились с момента последнего запроса.
	 */
	public static class NOT_MODIFIED<V> extends OK<V> { }

	/**
	 * Индикатор того что сетевая операция не совершена.
	 */
	public static class NOT_COMPLETED extends CommandStatus<Void> {
		/**
		 * The data is always null, so getData() always throws for this status.
		 */
		public NOT_COMPLETED() {
			super(null);
		}
	}

	/**
	 * Ошибка с кодом.
	 */
	public static class ERROR_WITH_STATUS_CODE extends ERROR<Integer> { }

	/**
	 * Ошибки с 400 кодом.
	 */
	public static class BAD_REQUEST<V> extends ERROR<V> { }

	/**
	 * Выполнение команды отменено (отменена авторизация).
	 */
	public static class AUTH_CANCELLED<V> extends CommandStatus<V> {
		protected AUTH_CANCELLED() {}
	}

	/**
	 * Сетевая операция не исполнена.
	 */
	public static class NOT_EXECUTED extends CommandStatus<Void> {
		public NOT_EXECUTED() {
			super();
		}
	}

	/**
	 * Отмена сетевой операции.
	 */
	public static class CANCELLED<V> extends CommandStatus<V> {

		public CANCELLED() {
			super();
		}
	}

	/**
	 * Сетевая ошибка.
	 */
	public static class SIMPLE_ERROR<V> extends ERROR<V> { }

	/**
	 * Base of the error statuses. ERROR_WITH_STATUS_CODE, BAD_REQUEST and SIMPLE_ERROR all match
	 * instanceof ERROR.
	 */
	public static class ERROR<V> extends CommandStatus<V> {
		public ERROR() {
			super();
		}

		public ERROR(V data) {
			super(data);
		}
	}

	/**
	 * Ошибка валидации логина или пароля.
	 */
	public static class ERROR_INVALID_LOGIN extends CommandStatus<String> {
		public ERROR_INVALID_LOGIN() {
			super(null);
		}
	}

	public static class REDIRECT<V> extends CommandStatus<V> {
		protected REDIRECT() {
		}
	}

	public static class ERROR_CONNECTION_TIMEOUT<V> extends CommandStatus<V> {
		protected ERROR_CONNECTION_TIMEOUT() {
		}
	}

	public static class FOLDER_ACCESS_DENIED extends CommandStatus<Long> {
		protected FOLDER_ACCESS_DENIED() {
		}
	}

	/**
	 * Статус при отсутствии активной сессии.
	 * User нужно логиниться.
	 */
	private static class BASE_NO_AUTH<T> extends CommandStatus<T> {
		/**
		 * The type is private, so outside this class NO_AUTH and BAD_SESSION must be checked one
		 * by one.
		 */
		protected BASE_NO_AUTH() { }
	}

	/**
	 * User нужно логиниться.
	 */
	public static class NO_AUTH<T> extends BASE_NO_AUTH<T> {
	}

	/**
	 * User нужно логиниться, но есть больше одного аккаунта.
	 */
	public static class NO_AUTH_MULTIPLE extends CommandStatus<List<Object>> {
		protected NO_AUTH_MULTIPLE() { }
	}

	/**
	 * Статус при наличии кривой сессии.
	 * User нужно перелогиниться.
	 */
	public static class BAD_SESSION<T> extends BASE_NO_AUTH<T> {
	}

	/**
	 * Статус выполнения команды (данные получены и корректны).
	 */
	public static class OK<V> extends CommandStatus<V> {
		/**
		 * NOT_MODIFIED extends OK, so instanceof OK also matches a not-modified result.
		 */
		public OK() {
			super();
		}

		public OK(V data) {
			super(data);
		}
	}
}
