package org.talend.maplang.mql.interpreter.monitor;

/**
 * Reports the progress of a compilation or evaluation, and tells when it is canceled.
 */
public interface ProgressMonitor {

    /**
     * @param totalWork the units of work of the task, negative when unknown
     */
    void beginTask(String taskName, int totalWork);

    void done();

    /**
     * Long work polls this to stop early. MqlFunctionBuilder returns null when the build was
     * canceled.
     */
    boolean isCanceled();

    void cancel();

    /**
     * @return a monitor for a sub-task that counts for the given units of work of this one
     */
    ProgressMonitor newChild(int totalWork);

    void setTaskName(String taskName);

    void setWorkRemaining(int workRemaining);

    void subTask(String subTaskName);

    void worked(int work);
}
