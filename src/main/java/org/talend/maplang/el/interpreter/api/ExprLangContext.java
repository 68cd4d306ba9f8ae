package org.talend.maplang.el.interpreter.api;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.hpath.HPathStore;

/**
 * Everything an expression evaluation needs: the value store, the functions (keyed by lower-case
 * name), the value factory and the class loaders for Java calls and function extensions. Fields
 * left null are filled with defaults by the interpreter.
 */
public class ExprLangContext {

    private HPathStore _store;

    private ClassLoader _javaClassLoader;

    private ClassLoader _extensionsClassLoader;

    /**
     * Keys are lower-case names, so a look-up must lower-case the name first.
     */
    private Map<String, ExprLangFunction> _functions;

    private ExprValueFactory _exprValueFactory;

    /**
     * False until set, so a new context refuses Java calls.
     */
    private boolean _javaCallAllowed;

    /**
     * Created with the context and never replaced. Nothing here clears it, so values last as long
     * as the context.
     */
    private final Map<String, Object> _cache = new HashMap<>();

    public HPathStore getStore() {
        return _store;
    }

    /**
     * A null store is replaced by a default when the interpreter runs.
     */
    public void setStore(HPathStore store) {
        _store = store;
    }

    public ClassLoader getJavaClassLoader() {
        return _javaClassLoader;
    }

    public void setJavaClassLoader(ClassLoader javaClassLoader) {
        _javaClassLoader = javaClassLoader;
    }

    public ClassLoader getExtensionsClassLoader() {
        return _extensionsClassLoader;
    }

    public void setExtensionsClassLoader(ClassLoader extensionsClassLoader) {
        _extensionsClassLoader = extensionsClassLoader;
    }

    /**
     * The map itself, not a copy: functions added to it are seen by every later look-up.
     */
    public Map<String, ExprLangFunction> getFunctions() {
        return _functions;
    }

    public void setFunctions(Map<String, ExprLangFunction> functions) {
        _functions = functions;
    }

    public ExprValueFactory getExprValueFactory() {
        return _exprValueFactory;
    }

    public void setExprValueFactory(ExprValueFactory exprValueFactory) {
        _exprValueFactory = exprValueFactory;
    }

    /**
     * Java calls (java:call) are refused unless they are allowed.
     */
    public boolean isJavaCallAllowed() {
        return _javaCallAllowed;
    }

    public void setJavaCallAllowed(boolean javaCallAllowed) {
        _javaCallAllowed = javaCallAllowed;
    }

    /**
     * Values that functions keep between calls.
     */
    public Map<String, Object> getCache() {
        return _cache;
    }
}
