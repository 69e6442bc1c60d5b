package ru.pelraro.mailbox.cmd.server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Where a {@link Param} field of the command params goes: GET into the query string, URL into a
 * "{name}" segment of the {@link ApiPath}.
 */
public enum HttpMethod {
    GET,
    URL;

    public static Collection<NameValuePair> parseUrlPathParams(Object params) {
        return URL.parseParams(params);
    }

    /**
     * Reads the params object's fields (its superclasses' included) that carry a Param of this
     * method. The param name defaults to the field name; a null value takes the defaultValue, or is
     * left out unless the param is required.
     */
    public Collection<NameValuePair> parseParams(Object params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Class<?> cls = params == null ? null : params.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                Param param = field.getAnnotation(Param.class);
                if (param == null || param.method() != this) {
                    continue;
                }
                Object value = readField(field, params);
                if (value == null && !param.defaultValue().isEmpty()) {
                    value = param.defaultValue();
                }
                if (value == null && !param.required()) {
                    continue;
                }
                String name = param.name().isEmpty() ? field.getName() : param.name();
                pairs.addAll(param.type().parse(name, value));
            }
        }
        return pairs;
    }

    private static Object readField(Field field, Object params) {
        field.setAccessible(true);
        try {
            return field.get(params);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
