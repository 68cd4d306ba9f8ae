package org.talend.transform.common.monitor;

/**
 * Reports the progress of a long task and lets its caller cancel it.
 */
public interface ProgressMonitor {

	void beginTask(String taskName, int totalWork);

	void cancel();

	void done();

	/**
	 * Lets the running task see a cancel request made by its caller.
	 */
	boolean isCanceled();

	/**
	 * A monitor for a part of this task that counts for the given amount of its work.
	 */
	ProgressMonitor newChild(int totalWork);

	void setTaskName(String taskName);

	void setWorkRemaining(int workRemaining);

	void subTask(String subTaskName);

	void worked(int work);
}
