package org.talend.maplang.mql.interpreter.monitor;

/**
 * A monitor that reports nothing; it only keeps the cancel request, which its children see too.
 */
public class NullProgressMonitor implements ProgressMonitor {

    private final NullProgressMonitor parent;

    /**
     * Volatile, so a cancel made on one thread is seen by a thread polling isCanceled.
     */
    private volatile boolean canceled;

    public NullProgressMonitor() {
        this(null);
    }

    private NullProgressMonitor(NullProgressMonitor parent) {
        this.parent = parent;
    }

    @Override
    public void beginTask(String taskName, int totalWork) {
        // nothing to report
    }

    @Override
    public void done() {
        // nothing to report
    }

    @Override
    public boolean isCanceled() {
        // A monitor is canceled when it or any ancestor is. Canceling a child never reaches its
        // parent.
        return canceled || (parent != null && parent.isCanceled());
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public ProgressMonitor newChild(int totalWork) {
        // The units of work are ignored; the child only links to this monitor for cancellation.
        return new NullProgressMonitor(this);
    }

    @Override
    public void setTaskName(String taskName) {
        // nothing to report
    }

    @Override
    public void setWorkRemaining(int workRemaining) {
        // nothing to report
    }

    @Override
    public void subTask(String subTaskName) {
        // nothing to report
    }

    @Override
    public void worked(int work) {
        // nothing to report
    }
}
