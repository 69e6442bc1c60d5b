package ru.pelraro.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Analytics API annotation.
 * Describes the analytics event of the annotated method or constructor.
 */

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Analytics {

    /**
     * Enum to define what kind of action to log. See {@link Analytics#type()}
     */
    enum Type {
        /**
         * Declaration order fixes ordinal(), so reordering changes the ordinals of any code that
         * stores or compares them.
         */
        EVENT,
        VIEW,
        ACTION,
        STATE,
        RESULT,
        ERROR;

        @Override
        public String toString() {
            // Keeps the first letter and lowercases the rest, so EVENT becomes "Event" and RESULT
            // becomes "Result".
            String str = super.toString();
            return str.substring(0, 1)
                    .concat(str.substring(1).toLowerCase());
        }
    }

    /**
     * Type of logging event.
     */
    Type type();

    /**
     * Name of logging event.
     */
    String name() default "";

    /**
     * Name of a method that returns the name of logging event.
     */
    String nameGetter() default "";

    /**
     * Parameters to fill logging event.
     */
    public Param2[] params() default {};

    // Method name giving the parameters, the counterpart of params() as nameGetter is of name().
    String paramsGetter() default "";

    /**
     * Parameter annotation.
     */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.PARAMETER)
    public @interface Param2 {

        /**
         * Every member defaults to an empty string or empty array, so none has to be given.
         */
        String name() default "";

        /**
         * Get parameter value from method with given name without arguments.
         */
        String getter() default "";

        /**
         * Pass parameter value as string constant.
         */
        String value() default "";

        /**
         * Arguments for the evaluator.
         */
        String[] evaluatorArgs() default {};

        /**
         * A class that evaluates the parameter value.
         */
        String evaluatorClass() default "";
    }
}
