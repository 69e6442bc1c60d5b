/*
 * Turns a duration into a coarse bucketed string: the value is divided by the accuracy unit,
 * rounded to a step that widens with magnitude, and multiplied back by the unit.
 */
package ru.pelraro.analytics;

public class TimerEvaluator {

    public static final String CLASS_NAME = "ru.pelraro.analytics.TimerEvaluator";

    private final int mAccuracy;

    public TimerEvaluator(int accuracy) {
        mAccuracy = accuracy;
    }

    public TimerEvaluator(String accuracy) {
        this(Integer.parseInt(accuracy));
    }

    public String evaluate(Long value) {
        double time = value / (double) mAccuracy;

        // With accuracy 100, a value of 150000 gives time 1500 and returns "100000+"; 2345 gives
        // 23.45, which falls in the 10 band and rounds to 20 units, so "2000".
        if (time > 1000) return String.valueOf(1000 * mAccuracy) + '+';
        else if (time > 100) return roundForInterval(time, 100);
        else if (time > 10) return roundForInterval(time, 10);
        return roundForInterval(time, 1);
    }

    private String roundForInterval(double time, int interval) {
        // Above five intervals the step grows fivefold: time 70 in the 10 band rounds to a step of
        // 50, giving 50 units.
        return (time > (interval * 5)) ? roundTickWithAccuracy(time, (interval * 5)) : roundTickWithAccuracy(time, interval);
    }

    private String roundTickWithAccuracy(double time, int accuracy) {
        return String.valueOf(roundWithAccuracy(time, accuracy) * mAccuracy);
    }

    private long roundWithAccuracy(double value, int accuracy) {
        return Math.round(value / accuracy) * accuracy;
    }

    public boolean abort() {
        return false;
    }

    /**
     * Casts to Long, so an argument of any other type throws ClassCastException.
     */
    public String evaluate(Object duration) {
        return evaluate((Long) duration);
    }
}
