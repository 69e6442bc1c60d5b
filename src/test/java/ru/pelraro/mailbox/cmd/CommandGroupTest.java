/*
 * Checks that a CommandGroup can grow and stop while it runs. Chain starts with one Step, appends
 * three more after the first result and cancels after "stop done", so "download" never runs. Each
 * Step records its params in ran, and the test reads the run order from that list.
 */
package ru.pelraro.mailbox.cmd;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandGroupTest {

    /**
     * JUnit makes a new test instance for each method, so the list starts empty.
     */
    private final List<String> ran = new ArrayList<>();

    private class Step extends Command<String, String> {
        Step(String name) {
            super(name);
        }

        @Override
        protected String onExecute() {
            ran.add(getParams());
            return getParams() + " done";
        }
    }

    /**
     * Like the app's chains: each result decides the next command; "stop" cancels the group.
     */
    private class Chain extends CommandGroup {
        Chain() {
            addCommand(new Step("upload"));
        }

        @Override
        protected <T> T onExecuteCommand(Command<?, T> command) {
            // The command runs before anything is queued, so its result can choose the next steps;
            // setResult keeps the latest result, which execute is expected to return.
            T result = super.onExecuteCommand(command);
            setResult(result);
            if ("upload done".equals(result)) {
                addCommand(new Step("apply"));
                addCommand(new Step("stop"));
                addCommand(new Step("download"));
            } else if ("stop done".equals(result)) {
                cancel();
            }
            return result;
        }
    }

    @Test
    public void runsInOrderStopsWhenCancelledAndReturnsItsResult() {
        Object result = new Chain().execute();

        assertEquals(Arrays.asList("upload", "apply", "stop"), ran);
        assertEquals("stop done", result);
    }
}
