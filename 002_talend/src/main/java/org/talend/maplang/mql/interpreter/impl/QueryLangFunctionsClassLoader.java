package org.talend.maplang.mql.interpreter.impl;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Finds the query language's own service files, kept under this package's resource folder, so that its
 * functions are loaded into query contexts only and do not replace the expression language's built-ins of
 * the same name elsewhere. Classes are loaded by the parent.
 */
public class QueryLangFunctionsClassLoader extends ClassLoader {

    private static final String RESOURCE_FOLDER = "org/talend/maplang/mql/interpreter/";

    public QueryLangFunctionsClassLoader() {
        super(QueryLangFunctionsClassLoader.class.getClassLoader());
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return getParent().getResources(RESOURCE_FOLDER + name);
    }
}
