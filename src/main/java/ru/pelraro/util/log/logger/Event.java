package ru.pelraro.util.log.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One logged message: the tag it was logged under, the time, and its named values (level,
 * message, throwable) in the order they were added.
 */
public class Event {
    private final String mName;
    private final long mTime = System.currentTimeMillis();
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public Event(String name) {
        mName = name;
    }

    public void addParam(String name, String value) {
        mParams.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder line = new StringBuilder(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(mTime)))
                .append(' ').append(mName);
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            line.append(' ').append(param.getKey()).append('=').append(param.getValue());
        }
        return line.toString();
    }
}
