/*
 * Debounces runnables: each call to execute schedules a check after the current delay, and the
 * runnable runs only if no later call has arrived by then, so a burst of calls within the delay
 * runs just its last runnable. Unkeyed calls share one counter; keyed calls each get a counter per
 * key, so bursts for different keys are debounced separately. All counter access is synchronized,
 * and isFree reports whether any call is still pending.
 */
package org.talend.transform.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PostExecutorService {
    /**
     * Delay in milliseconds used by the no-argument constructor.
     */
    public static final int DEFAULT_POST_EXECUTOR_DELAY = 200;

    /**
     * Number of unkeyed calls since the last unkeyed run; zero means none is pending.
     */
    private long executorCounter = 0;

    /**
     * Per-key call counts; a key stays here from its first call until its latest call runs.
     */
    private Map<Object, Long> executorCounters = new HashMap<Object, Long>();

    private int postExecutorDelay;

    /**
     * A single thread, so the delayed checks and the runnables they start run one at a time.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    private boolean disposed = false;

    public PostExecutorService() {
        this(DEFAULT_POST_EXECUTOR_DELAY);
    }

    public PostExecutorService(int delay) {
        postExecutorDelay = delay;
    }

    public void setPostExecutorDelay(int delay) {
        postExecutorDelay = delay;
    }

    /**
     * Example with a 200 ms delay: three quick calls capture counts 1, 2 and 3; when the checks
     * fire, the first two see 3 and skip, and the third matches, resets the counter and runs its
     * runnable.
     */
    public void execute(Runnable r) {
        incrementExecutorCount();
        long initCount = getExecutorCount();
        executor.schedule(() -> {
            if (getExecutorCount() == initCount) {
                // Resetting before running lets isFree report true while the runnable executes,
                // and lets the next burst start again from 1.
                clearExecutorCount();
                run(r);
            }
        }, getPostExecutorDelay(), TimeUnit.MILLISECONDS);
    }

    public void execute(Object key, Runnable r) {
        incrementExecutorCount(key);
        long initCount = getExecutorCount(key);
        executor.schedule(() -> {
            if (getExecutorCount(key) == initCount) {
                // Removing the key, rather than zeroing it, is what isFree checks for.
                clearExecutorCount(key);
                run(r);
            }
        }, getPostExecutorDelay(), TimeUnit.MILLISECONDS);
    }

    private void run(Runnable r) {
        // Checks that were already scheduled can still fire after dispose, but they skip their
        // runnable here.
        if (!disposed) {
            r.run();
        }
    }

    public int getPostExecutorDelay() {
        return postExecutorDelay;
    }

    public synchronized boolean isFree() {
        if (executorCounter == 0 && executorCounters.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    private synchronized void clearExecutorCount() {
        executorCounter = 0;
    }

    private synchronized void clearExecutorCount(Object key) {
        executorCounters.remove(key);
    }

    private synchronized void incrementExecutorCount() {
        executorCounter++;
    }

    private synchronized void incrementExecutorCount(Object key) {
        Long counter = executorCounters.get(key);
        if (counter == null) {
            // The first pending call for a key starts its count at 1.
            counter = 1l;
        } else {
            counter++;
        }
        executorCounters.put(key, counter);
    }

    private synchronized long getExecutorCount() {
        return executorCounter;
    }

    private synchronized long getExecutorCount(Object key) {
        Long counter = executorCounters.get(key);
        // A key with no pending call reads as 0.
        return counter != null ? counter : 0;
    }

    /**
     * Stops further runnables and lets the scheduler thread end.
     */
    public void dispose() {
        disposed = true;
        executor.shutdown();
    }
}
