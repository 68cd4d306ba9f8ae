/*
 * Builds the table of expression-language functions this module offers, keyed by lower-cased
 * function name, and tells whether a name belongs to the database family. The key case is lowered
 * here, so lookups in the returned map must lower-case the name as well.
 */
package org.talend.transform.dsql.function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprLangFunction;

public class TransformFunctionProvider {
    
    private static final String FN_DATABASE = "database"; //$NON-NLS-1$

    public static Map<String, ExprLangFunction> get(){
        
        List<ExprLangFunction> f = new ArrayList<>();
        
        f.add(new GetContextVariable());
        f.add(new JavaCall());
        f.add(new JavaNew());
        f.add(new DatabaseLookup());
        f.add(new DatabaseLookupAndUpdate());
        f.add(new DatabaseUpdateAndLookup());
        f.add(new GetValueFromExternalMap());
        f.add(new PutValueToExternalMap());
        
        return toMap(f);
    }
    
    /**
     * The LinkedHashMap keeps registration order, and if two functions share a lower-cased name,
     * the later one silently replaces the earlier.
     */
    private static Map<String, ExprLangFunction> toMap(List<ExprLangFunction> functions) {
        Map<String, ExprLangFunction> res = new LinkedHashMap<>();
        functions.forEach(f -> res.put(f.getName().toLowerCase(), f));
        return res;
    }
    
    /**
     * The prefix test ignores case, so any name starting with "database" in any case counts, and
     * null returns false.
     */
    public static boolean isDatabaseFunction(String functionName) {
        if (functionName != null && functionName.toLowerCase().startsWith(FN_DATABASE)) {
            return true;
        }
        return false;
    }
}
