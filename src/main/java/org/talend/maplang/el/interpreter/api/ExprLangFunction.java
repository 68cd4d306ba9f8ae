package org.talend.maplang.el.interpreter.api;

/**
 * A function of the expression language. Functions are found by their name, case-insensitively.
 */
public interface ExprLangFunction {

    String getName();

    String getDescription();

    /**
     * The number of parms should be one of getVersions(). The context gives access to the store
     * and the cache.
     */
    Object call(ExprLangContext context, Object... parms);

    /**
     * @return the class of the result, or null when the function has several result classes
     */
    Class<?> getResultClass();

    /**
     * Used when isSingleClassResult() is false and getResultClass() returns null.
     */
    Class<?>[] getResultClasses();

    boolean isSingleClassResult();

    /**
     * @return the minimal number of arguments
     */
    int getDefaultNbrOfArguments();

    /**
     * @return the numbers of arguments the function accepts
     */
    int[] getVersions();

    /**
     * @return the types of the arguments for a call with this number of arguments
     */
    String[] getArgumentsTypes(int nbrOfArgs);

    /**
     * Position counts from 0 within a call with nbrOfArgs arguments.
     */
    boolean isSupportedArgumentType(int nbrOfArgs, int position, String type);

    /**
     * @return the category of the function (see {@link DselFunctionCategory}), null when it has
     *         none
     */
    default String getDefaultCategory() {
        return null;
    }

    /**
     * Visible by default. Implementations can return false to hide a function.
     */
    default boolean isVisible() {
        return true;
    }
}
