package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;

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

	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 30000;

	private final Context mContext;
	private final RequestParamsProvider mHostProvider;

	public NetworkCommand(Context context, P params) {
		this(context, params, null);
	}

	/**
	 * A host provider given here is used unless the class carries a HostPreferenceConfig; without
	 * either, the ServerApi's factory gives the host.
	 */
	public NetworkCommand(Context context, P params, RequestParamsProvider hostProvider) {
		super(params);
		mContext = context.getApplicationContext();
		mHostProvider = hostProvider;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Builds the url (host, ApiPath with the URL params, GET params, platform params, signature),
	 * sends the request and hands the reply to the response processor of the ServerApi's factory.
	 * A failed connection gives ERROR with the exception, a rejected session BAD_SESSION.
	 */
	@Override
	protected CommandStatus<?> onExecute() {
		ServerApi.ApiFactory factory = getApiFactory();
		try {
			RequestParamsProvider hostProvider = getHostProvider(factory);
			Uri.Builder builder = hostProvider.getUrlBuilder();
			appendApiPath(builder);
			for (NameValuePair pair : HttpMethod.GET.parseParams(getParams())) {
				builder.appendQueryParameter(pair.getName(), pair.getValue());
			}
			hostProvider.getPlatformSpecificParams(builder);
			ServerApi.SessionSetter sessionSetter = factory.createSessionSetter(this);
			sessionSetter.urlSetup(builder);
			hostProvider.sign(builder, new Md5SignatureCreator(builder.build()));
			Uri uri = onPrepareUrl(builder);
			log.d("request " + uri);

			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			try {
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setRequestProperty("User-Agent", hostProvider.getUserAgent());
				sessionSetter.cookieSetup(connection);
				onPrepareConnection(connection);
				Response response = readResponse(connection);
				ResponseDelegate delegate = getCustomDelegate();
				if (delegate == null) {
					delegate = factory.createDefaultDelegate(this);
				}
				return factory.createResponseProcessor(response, delegate).process();
			} finally {
				connection.disconnect();
			}
		} catch (BadSessionException e) {
			log.e("bad session", e);
			return new CommandStatus.BAD_SESSION<>();
		} catch (IOException e) {
			log.e("request failed", e);
			return new CommandStatus.ERROR<>(e);
		}
	}

	private ServerApi.ApiFactory getApiFactory() {
		ServerApi serverApi = getClass().getAnnotation(ServerApi.class);
		try {
			return serverApi.factory().newInstance().createApiInterface(serverApi.api()).getApiFactory();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private RequestParamsProvider getHostProvider(ServerApi.ApiFactory factory) {
		HostPreferenceConfig config = getClass().getAnnotation(HostPreferenceConfig.class);
		if (config != null) {
			return createHostProvider(config);
		}
		return mHostProvider != null ? mHostProvider : factory.getApiHostProvider(mContext);
	}

	/**
	 * A "{name}" segment takes the value of the URL param of that name.
	 */
	private void appendApiPath(Uri.Builder builder) {
		ApiPath apiPath = getClass().getAnnotation(ApiPath.class);
		if (apiPath == null) {
			return;
		}
		Map<String, String> urlValues = new HashMap<String, String>();
		for (NameValuePair pair : HttpMethod.parseUrlPathParams(getParams())) {
			urlValues.put("{" + pair.getName() + "}", pair.getValue());
		}
		for (String segment : apiPath.pathSegments()) {
			builder.appendPath(urlValues.containsKey(segment) ? urlValues.get(segment) : segment);
		}
	}

	private static Response readResponse(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
		try {
			byte[] body = in == null ? new byte[0] : IOUtils.toByteArray(in);
			return new Response(code, body, connection.getHeaderFields());
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	protected RequestParamsProvider createHostProvider(HostPreferenceConfig config) {
		return new PreferenceHostProvider(mContext, config.prefKey(), config.defScheme(), config.defHost());
	}

	/**
	 * Turns a reply that the response processor accepted into the command's data.
	 */
	protected abstract T onPostExecuteRequest(Response response) throws PostExecuteException;

	/**
	 * Last chance to change the url; the default builds it as it stands.
	 */
	protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
		return builder.build();
	}

	/**
	 * Called after the headers are set and before the reply is read: set the method, write a body.
	 */
	protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
	}

	/**
	 * A delegate of the command's own; null lets the api factory make its default one.
	 */
	protected ResponseDelegate getCustomDelegate() {
		return null;
	}

	/**
	 * True when the reply is the api's own string answer with a status; commands that read a reply
	 * of another service return false.
	 */
	protected boolean isStringResponse() {
		return true;
	}

	/**
	 * Credentials of a request made without a signed-in account.
	 */
	public Credentials getNoAuthInfo() {
		return new Credentials(null, null);
	}

	/**
	 * An HTTP reply: the status code, the body and the headers.
	 */
	public static class Response {
		private static final Charset UTF_8 = Charset.forName("UTF-8");

		private final int mStatusCode;
		private final byte[] mBody;

		public Response(int statusCode, byte[] body, Map<String, List<String>> headers) {
			mStatusCode = statusCode;
			mBody = body;
		}

		public int getStatusCode() {
			return mStatusCode;
		}

		public String getRespString() {
			return mBody == null ? null : new String(mBody, UTF_8);
		}
	}

	/**
	 * Turns a reply into the command's status on behalf of the response processor.
	 */
	public abstract class ResponseDelegate {

		protected abstract String getResponseStatusImpl(String response);

		protected abstract CommandStatus<?> onFolderAccessDenied();

		protected CommandStatus<?> onError(Response response) {
			return new CommandStatus.ERROR<>(response);
		}

		public abstract CommandStatus<?> onResponseOk(Response response);
	}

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
