/*
 * Marks a field as a request parameter with a name, an HTTP method (GET unless set), a required
 * flag, a default value and a Type. Type.parse turns the field's value into name-value pairs: one
 * pair for a plain value, one indexed pair per element of an array or collection, or the object's
 * own pairs for a map or a NameValuePairSource.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Param {

	String name() default "";

	HttpMethod method() default HttpMethod.GET;

	Type type() default Type.STRING;

	boolean required() default false;

	String defaultValue() default "";

	public static enum Type {

		STRING {
			@Override
			public List<NameValuePair> parse(String name, Object o) {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// A null value still gives one pair, whose value is the text "null".
				list.add(new ParamNameValuePair(name, String.valueOf(o)));

				return list;
			}
		},

		COLLECTION {
			@Override
			public List<NameValuePair> parse(String name, Object o) {
				// A null value throws NullPointerException, and a value that is neither an array
				// nor a Collection throws ClassCastException. Each element keeps the name and gets
				// its position, so an int[] {5, 7} named ids gives (ids, 5, 0) and (ids, 7, 1).
				return o.getClass().isArray()
						? parseArray(name, o)
						: parseCollection(name, (Collection<?>)o);
			}

			private List<NameValuePair> parseArray(String name, Object array) {
				List<NameValuePair> list = new ArrayList<NameValuePair>();

				for (int i = 0, itemCount = Array.getLength(array); i < itemCount; i++) {
					String value = String.valueOf(Array.get(array, i));
					list.add(new ParamNameValuePair(name, value, i));
				}

				return list;
			}

			private List<NameValuePair> parseCollection(String name, Collection<?> c) {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				int i = 0;
				for (Object item : c) {
					list.add(new ParamNameValuePair(name, String.valueOf(item), i++));
				}

				return list;
			}
		},

		COMPLEX_OBJECT {
			@Override
			List<NameValuePair> parse(String name, Object obj) {
				// The name argument is not used here: map keys become the names, and null or any
				// other type gives an empty list.
				List<NameValuePair> list = new ArrayList<NameValuePair>();

				if (obj instanceof Map) {
					for (Map.Entry<?, ?> entry : ((Map<?, ?>)obj).entrySet()) {
						list.add(
							new ParamNameValuePair(
								String.valueOf(entry.getKey()),
								String.valueOf(entry.getValue())
							)
						);
					}
				} else if (obj instanceof NameValuePairSource) {
					list.addAll(((NameValuePairSource)obj).toNameValuePairs());
				}

				return list;
			}
		};

		abstract List<NameValuePair> parse(String name, Object o);
	}
}
