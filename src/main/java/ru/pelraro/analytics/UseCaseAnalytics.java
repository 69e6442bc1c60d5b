package ru.pelraro.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * UseCase Analytics API annotation.
 * Marks a method or constructor as a step of a use case.
 */

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface UseCaseAnalytics {

    // UseCaseEventLogger opens a fresh step list on START, appends any stage to an open list, and
    // on FINISH logs the list and drops it.
    enum Stage {
        START,
        CONTINUE,
        FINISH
    }

    /**
     * Class name of the use case the step belongs to
     */
    String useCaseClass();


    /**
     * Name of the step
     */
    String stepName();

    /**
     * Get part id value from method with given name without arguments
     * For grouping cases with same ids
     */
    String partIdGetter() default "";

    /**
     * A class that evaluates the part id
     */
    String partIdEvaluatorClass() default "";
}
