package org.talend.maplang.mql.interpreter.datum;

/**
 * The place where the {@link FastIndexes} of the paths read would be kept. This version keeps none:
 * every path is read by names.
 */
public class FastPathCache {
}
