package org.talend.maplang.el.interpreter.impl;

import org.talend.maplang.el.interpreter.api.InterpreterErrorMessageProvider;

/**
 * The error message provider the interpreter uses when none is given.
 */
public class DefaultInterpreterErrorMessageProvider implements InterpreterErrorMessageProvider {

}
