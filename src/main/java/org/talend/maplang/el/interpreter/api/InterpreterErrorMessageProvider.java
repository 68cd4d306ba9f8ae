package org.talend.maplang.el.interpreter.api;

/**
 * Provider of the error messages of the interpreter, given to the evaluation visitor.
 */
public interface InterpreterErrorMessageProvider {

}
