package org.talend.transform.runtime.lib.xquery;

import org.talend.transform.runtime.common.MapConfigurationException;

/**
 * The XQuery of a map does not compile.
 */
public class XQueryCompileException extends MapConfigurationException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes the cause's message as its own; a cause without a message gives a null message.
     */
    public XQueryCompileException(Throwable e) {
        super(e.getMessage(), e);
    }
}
