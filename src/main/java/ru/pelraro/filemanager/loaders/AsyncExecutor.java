/*
 * Runs thumbnail-loading tasks on a small fixed-size pool whose queue is a PriorityBlockingQueue,
 * so waiting tasks are taken in compareTo order rather than submission order. The pool size is
 * computed once at construction. Callers submit with startLoading, may pull a still-queued task
 * back with stopLoading, and end the pool with release. PriorityThreadFactory names and lowers the
 * priority of worker threads, and SystemThumbnailGenerator uses it too.
 */
package ru.pelraro.filemanager.loaders;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AsyncExecutor")
public class AsyncExecutor {

    private static final String CPU_LOCATION = "/sys/devices/system/cpu/";
    private static final String CPU_NAME_REGEX = "cpu[0-9]+";
    private static final Log LOG = Log.getLog(AsyncExecutor.class);
    private static final int MAXIMUM_AUTOMATIC_THREAD_COUNT = 3;
    private final ThreadPoolExecutor mExecutor;

    AsyncExecutor() {
        int threadCount = calculateBestThreadCount();
        // Core and maximum sizes are equal, so the pool never grows past threadCount. With
        // allowCoreThreadTimeOut below, even these threads end after 60 idle seconds and are
        // recreated on the next submission.
        mExecutor = new ThreadPoolExecutor(threadCount, threadCount,
                60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND), new ThreadPoolExecutor.DiscardOldestPolicy());
        mExecutor.allowCoreThreadTimeOut(true);

    }

    public void startLoading(PriorityTask task) {
        mExecutor.execute(task);
    }

    /**
     * remove only takes the task out of the queue if it has not started yet; a running task is not
     * touched here.
     */
    public void stopLoading(PriorityTask task) {
        LOG.d("mExecutor queue " + mExecutor.getQueue().size());
        mExecutor.remove(task);
    }

    public void release() {
        mExecutor.shutdownNow();
    }

    /**
     * Takes the larger of the matching cpuN directory count and availableProcessors, then caps it
     * at 3. The directory count is 0 when listing fails, and the processor count is at least 1.
     * Example: 8 cpu directories and 4 available processors give max(4, 8) = 8, capped to 3; a
     * single-core device gives 1.
     */
    private int calculateBestThreadCount() {
        File[] cpuList = null;
        try {
            File dir = new File(CPU_LOCATION);
            final Pattern cpuNamePattern = Pattern.compile(CPU_NAME_REGEX);
            cpuList = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return cpuNamePattern.matcher(filename).matches();
                }
            });
        } catch (Throwable t) {
            LOG.e("Failed to calculate accurate cpu count", t);
        }
        final int cpuCount = cpuList != null ? cpuList.length : 0;
        return Math.min(MAXIMUM_AUTOMATIC_THREAD_COUNT,
                Math.max(Math.max(1, Runtime.getRuntime().availableProcessors()), cpuCount));

    }

    public static final class PriorityThreadFactory implements ThreadFactory {

        private int mPriority;
        private int mThreadNum;

        public PriorityThreadFactory(int priority) {
            mPriority = priority;
        }

        @Override
        public synchronized Thread newThread(Runnable r) {
            // Android sets the priority of the calling thread, so it is set inside run on the
            // worker itself. A Throwable escaping the task is logged at debug level instead of
            // propagating out of the thread.
            Thread thread = new Thread(r, "thumbnail-thread-" + mThreadNum) {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(mPriority);
                    try {
                        super.run();
                    } catch (Throwable e) {
                        LOG.d("exception in thumbnail thread", e);
                    }
                }
            };
            mThreadNum++;
            return thread;
        }
    }

    /**
     * Comparable lets the priority queue order waiting tasks; Runnable is what the pool executes.
     */
    interface PriorityTask extends Comparable<PriorityTask>, Runnable {
        Long getId();

        void cancel();

        int getPriority();
    }
}
