/*
 * Log levels with values from ALL at 0 to OFF at 6, compared with handler thresholds; valueToName
 * returns a value's name, or null if none matches.
 */
package ru.pelraro.util.log;

public enum Level  {
    ALL(0),
    V(1),
    D(2),
    I(3),
    W(4),
    E(5),
    OFF(6);

    private final int value;

    Level(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static String valueToName(int value) {
        for (Level levelName : Level.values()) {
            if (value == levelName.getValue()) {
                return levelName.name();
            }
        }
        return null;
    }
}
