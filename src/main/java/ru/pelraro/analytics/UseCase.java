/*
 * One step of a use case, with its stage and sibling steps.
 */
package ru.pelraro.analytics;

import java.util.Set;

public interface UseCase {

    String getStepName();
    String getName();
    UseCaseAnalytics.Stage getStage();
    Set<? extends UseCase> getSteps();
}
