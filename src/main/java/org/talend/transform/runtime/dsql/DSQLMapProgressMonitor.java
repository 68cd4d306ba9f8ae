/*
 * Adapts the transform runtime's progress monitor to the monitor interface the DSQL interpreter
 * expects, forwarding each call unchanged to the wrapped monitor. All state, including
 * cancellation, lives only in the wrapped monitor, so both sides see the same progress.
 */
package org.talend.transform.runtime.dsql;

import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;

public class DSQLMapProgressMonitor implements ProgressMonitor {

    private final org.talend.transform.common.monitor.ProgressMonitor _progressMonitor;

    /**
     * The monitor must not be null, since every method dereferences it without a check.
     */
    public DSQLMapProgressMonitor(org.talend.transform.common.monitor.ProgressMonitor progressMonitor) {
        _progressMonitor = progressMonitor;
    }

    @Override
    public void beginTask(String taskName, int totalWork) {
        _progressMonitor.beginTask(taskName, totalWork);
    }

    @Override
    public void cancel() {
        _progressMonitor.cancel();
    }

    @Override
    public void done() {
        _progressMonitor.done();
    }

    @Override
    public boolean isCanceled() {
        return _progressMonitor.isCanceled();
    }

    @Override
    public ProgressMonitor newChild(int totalWork) {
        // Child monitors are wrapped as well, so the interpreter receives its own interface at
        // every nesting level.
        return new DSQLMapProgressMonitor(_progressMonitor.newChild(totalWork));
    }

    @Override
    public void setTaskName(String taskName) {
        _progressMonitor.setTaskName(taskName);
    }

    @Override
    public void setWorkRemaining(int workRemaining) {
        _progressMonitor.setWorkRemaining(workRemaining);
    }

    @Override
    public void subTask(String subTaskName) {
        _progressMonitor.subTask(subTaskName);
    }

    @Override
    public void worked(int work) {
        _progressMonitor.worked(work);
    }
}
