/*
 * Builds arrays of argument type names in which every slot holds the same label, "any", "number"
 * or "string". The public constants are filled once when the class loads, and each getter call
 * makes a new array through getInArray.
 */
package org.talend.maplang.el.interpreter.impl.function;

import java.util.Arrays;

/**
 * Argument type lists of the functions (see {@link org.talend.maplang.el.interpreter.api.ExprLangFunction#getArgumentsTypes(int)}).
 */
public class DselArgType {

    private static final String ANY = "any";

    private static final String NUMBER = "number";

    private static final String STRING = "string";

    public static final String[] ANY_ARRAY_2 = getAnyInArray(2);

    public static final String[] NUMBER_ARRAY_3 = getInArray(NUMBER, 3);

    public static final String[] STRING_ARRAY_2 = getStringInArray(2);

    public static final String[] STRING_ARRAY_3 = getStringInArray(3);

    private DselArgType() {

    }

    /**
     * @return nbrOfArgs times "any"
     */
    public static String[] getAnyInArray(int nbrOfArgs) {
        return getInArray(ANY, nbrOfArgs);
    }

    /**
     * @return nbrOfArgs times "string"
     */
    public static String[] getStringInArray(int nbrOfArgs) {
        return getInArray(STRING, nbrOfArgs);
    }

    /**
     * A count of zero gives an empty array and a negative count throws NegativeArraySizeException;
     * for example, (STRING, 3) gives {"string", "string", "string"}.
     */
    private static String[] getInArray(String type, int nbrOfArgs) {
        String[] types = new String[nbrOfArgs];
        Arrays.fill(types, type);
        return types;
    }
}
