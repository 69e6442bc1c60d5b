/*
 * Tracks in-progress use-case runs and turns each into one analytics event. logUseCaseEvent opens
 * a run on a START step, appends later steps, and on FINISH logs per-step and total durations
 * through the subclass's logEvent. A run restarted before finishing, or left idle too long, is
 * logged as an error event instead. All run state lives in one map reached only through the
 * synchronized entry point.
 */
package ru.pelraro.analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class UseCaseEventLogger implements EventLogger {

    final static String TIME_OUT_ERROR = "time_out_error";
    final static String NOT_COMPLETED_ERROR = "use_case_has_not_completed";
    final static String TOTAL_TAG = "Total";
    final static String ERROR_TAG = "Error";
    /**
     * Milliseconds since a run's last step after which the run counts as timed out.
     */
    final static int EXPIRED_TIME = 120000; //2 min

    /**
     * Key is the use-case name concatenated with the part id; each list holds steps in arrival
     * order and always starts with the START step that created it.
     */
    private Map<String, List<UseCaseData>> mUseCases;
    private TimerEvaluator mTimerEvaluator;

    public UseCaseEventLogger() {
        super();
        mUseCases = new HashMap<>();
        // Durations are reported in units of 100 ms, bucketed by TimerEvaluator.
        mTimerEvaluator = new TimerEvaluator(100);
    }

    @Override
    public synchronized void logUseCaseEvent(UseCase useCase, String partId) {
        UseCaseData useCaseData = createUseCaseData(useCase, partId);
        // Plain concatenation, so name "A" with part "1" and name "A1" with part "" share a key,
        // and a null part id becomes "null".
        String useCaseKey = useCase.getName() + partId;

        // A START discards any unfinished run under the same key, logging it as not completed,
        // before opening an empty list.
        if (useCase.getStage() == UseCaseAnalytics.Stage.START) {
            sendDuplicateUseCaseError(useCase, useCaseKey);
            mUseCases.put(useCaseKey, new ArrayList<UseCaseData>());
        }

        // Steps arriving with no open run are dropped.
        if (mUseCases.containsKey(useCaseKey)) {
            List<UseCaseData> useCaseList = mUseCases.get(useCaseKey);
            useCaseList.add(useCaseData);

            // The FINISH step is appended before params are built so it counts toward its own
            // duration and the total; the run is then removed.
            if (useCase.getStage() == UseCaseAnalytics.Stage.FINISH) {
                logEvent(useCase.getName(), useCasesParamsExtender(useCaseList, casesToParams(useCase, useCaseList)));
                mUseCases.remove(useCaseKey);
            }
        }

        // Runs after every step, so other keys expire only when some event arrives. Error params
        // are built from each expired run's own use case.
        sendTimeoutUseCasesError(useCase);
    }

    private UseCaseData createUseCaseData(UseCase useCase, String partId) {
        long timeStamp = new Date().getTime();
        return new UseCaseData(useCase, partId, timeStamp);
    }

    /**
     * Only a non-empty list counts as an unfinished run.
     */
    private void sendDuplicateUseCaseError(UseCase useCase, String useCaseKey) {
        List<UseCaseData> useCaseDatas = mUseCases.get(useCaseKey);
        if (useCaseDatas != null && !useCaseDatas.isEmpty()) {
            logError(NOT_COMPLETED_ERROR, useCase, useCaseDatas);
            mUseCases.remove(useCaseKey);
        }
    }

    /**
     * Compares each run's newest step with now and removes runs idle for over two minutes through
     * the iterator, which avoids concurrent modification of the map while scanning it.
     */
    private void sendTimeoutUseCasesError(UseCase useCase) {
        Iterator<Map.Entry<String, List<UseCaseData>>> iterator = mUseCases.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, List<UseCaseData>> entry = iterator.next();
            List<UseCaseData> useCaseDatas = entry.getValue();

            if (!useCaseDatas.isEmpty()) {
                final int lastPosition = useCaseDatas.size() - 1;
                final UseCaseData lastUseCaseInList = useCaseDatas.get(lastPosition);
                final long currentTimeStamp = new Date().getTime();

                if (currentTimeStamp - lastUseCaseInList.getTimeStamp() > EXPIRED_TIME) {
                    logError(TIME_OUT_ERROR, lastUseCaseInList.getUseCase(), useCaseDatas);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Runs lacking a START step are skipped silently; otherwise the event is named after the use
     * case plus "_Error", carries the error code under "Error", and has the same duration params
     * as a finished run.
     */
    private void logError(String error, UseCase useCase, List<UseCaseData> useCaseDatas) {
        if (containsStartCase(useCaseDatas)) {
            Map<String, String> params = casesToParams(useCase, useCaseDatas);
            params = useCasesParamsExtender(useCaseDatas, params);
            params.put(ERROR_TAG, error);
            logEvent(useCase.getName() + "_Error", params);
        }
    }

    private boolean containsStartCase(List<UseCaseData> useCaseDatas) {
        for (UseCaseData useCaseData : useCaseDatas) {
            if (useCaseData.getUseCase().getStage() == UseCaseAnalytics.Stage.START) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each step's value is the time since the previous step, so the first is always "0"; steps at
     * 0, 2345 and 2500 ms give "0", "2000" and "200". A repeated step name keeps its first
     * position but the latest duration.
     */
    private Map<String, String> casesToParams(UseCase useCase, List<UseCaseData> useCaseDatas) {
        Map<String, String> params = new LinkedHashMap<>();
        long stampPrevious = useCaseDatas.get(0).getTimeStamp();

        for (UseCaseData useCaseData : useCaseDatas) {
            long useCaseTimeSpent = useCaseData.getTimeStamp() - stampPrevious;
            params.put(useCaseData.getUseCase().getStepName(), mTimerEvaluator.evaluate(useCaseTimeSpent));
            stampPrevious = useCaseData.getTimeStamp();
        }

        addMissingUseCaseParams(useCase, params);
        return params;
    }

    /**
     * Adds the span from first to last step under "Total"; subclasses can override it to add more
     * params. The list must be non-empty.
     */
    protected Map<String, String> useCasesParamsExtender(List<UseCaseData> useCaseDatas, Map<String, String> params) {
        long totalTimeSpend = useCaseDatas.get(useCaseDatas.size() - 1).getTimeStamp() - useCaseDatas.get(0).getTimeStamp();
        params.put(TOTAL_TAG, mTimerEvaluator.evaluate(totalTimeSpend));
        return params;
    }

    /**
     * Steps never reached get "0", placed after the timed steps in the map's insertion order.
     */
    private void addMissingUseCaseParams(UseCase useCase, Map<String, String> params) {
        for (UseCase internalUseCase : useCase.getSteps()) {
            if (!params.containsKey(internalUseCase.getStepName())) {
                params.put(internalUseCase.getStepName(), "0");
            }
        }
    }
}
