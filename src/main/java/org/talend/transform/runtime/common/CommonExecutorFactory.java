package org.talend.transform.runtime.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Predicate;

/**
 * <p>
 * Base executor factory
 * </p>
 * <p>
 * used to create a specific executor.
 * </p>
 *
 */
public class CommonExecutorFactory<T extends CommonExecutor> {

	public CommonExecutorFactory(Class<T> clazz, List<T> osgiRegistered) {
		// Uses this class's loader rather than the thread context loader, so only providers
		// visible to it are found.
		_loader = ServiceLoader.load(clazz, CommonExecutorFactory.class.getClassLoader());
		_osgiRegistered = osgiRegistered;
	}

	/**
	 * Get the matching Eclipse executor.
	 *
	 * @return Eclipse executor
	 */
	public T getEclipseExecutor() {
		return getExecutor(CommonExecutor::isEclipseRuntime);
	}

	/**
	 * Get the matching standard executor.
	 *
	 * @return standard executor
	 */
	public T getStandardExecutor() {
		return getExecutor(CommonExecutor::isStandardRuntime);
	}

	/**
	 * Get the matching DSQL executor.
	 *
	 * @return DSQL executor
	 */
	public T getDSQLExecutor() {
		return getExecutor(CommonExecutor::isDSQLRuntime);
	}

	/**
	 * Returns the first matching executor in discovery order. Throws RuntimeException when none
	 * matches.
	 */
	private T getExecutor(Predicate<T> predicate) {
		List<T> execList = getAllExecutors();
		Optional<T> exec = execList.stream().filter(predicate).findFirst();

		if (exec.isPresent())
			return exec.get();
		else
			throw new RuntimeException(Messages.getMessage("CommonExecutorFactory_NoRuntime"));
	}

	/**
	 * Executors are discovered again on each call, so each call may return fresh instances.
	 */
	private List<T> getAllExecutors() {
		Iterator<T> processors = _loader.iterator();
		List<T> execList = new ArrayList<>();
		while (processors.hasNext()) {
			execList.add(processors.next());
		}
		// The registered list is used only when ServiceLoader finds nothing; the two sources are
		// never merged.
		if (execList.size() == 0) {
			execList.addAll(_osgiRegistered);
		}
		return execList;
	}

	private final ServiceLoader<T> _loader;
	private final List<T> _osgiRegistered;
}
