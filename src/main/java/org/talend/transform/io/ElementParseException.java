package org.talend.transform.io;

/**
 * {@link Exception}s that can be thrown when attempting to preprocess/filter
 * an Element. You may throw Subclasses of this interface to indicate custom
 * identifying paths and {@link ErrorCode}s.
 */
public interface ElementParseException {

	/**
	 * The Identifying Element Path. This path should be rooted at the Top-Most
	 * element that was semantically affected by the problem.
	 * 
	 * @return The Identifying Element Path.
	 */
	String getIdentifyingPath();

	/**
	 * The {@link ErrorCode} this exception represents.
	 * @return the {@link ErrorCode} this exception represents.
	 */
	int getErrorNum();
}
