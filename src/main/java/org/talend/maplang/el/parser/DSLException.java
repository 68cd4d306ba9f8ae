package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Root of the expression language and query language errors. It may carry the DSL content and the
 * range where the error is, a severity level (ERROR by default) and the output element path where
 * it happened.
 */
public class DSLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private DslContent _dslContent;

    private Range _range;

    /**
     * Every exception starts at ERROR. Only the cause constructor, updateSeverityLevel and
     * setFatal change it.
     */
    private SeverityLevel _severityLevel = SeverityLevel.ERROR;

    private String _elementPath;

    public DSLException() {
        super();
    }

    public DSLException(String message) {
        super(message);
    }

    /**
     * A DSLException cause passes its severity level on, so a fatal error stays fatal when it is
     * wrapped.
     */
    public DSLException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof DSLException) {
            _severityLevel = ((DSLException) cause).getSeverityLevel();
        }
    }

    public DSLException(String message, DslContent dslContent, Range range) {
        super(message);
        _dslContent = dslContent;
        _range = range;
    }

    public DSLException(String message, Throwable cause, DslContent dslContent, Range range) {
        // Delegating to the cause constructor first copies the severity level of the cause before
        // the range is set.
        this(message, cause);
        _dslContent = dslContent;
        _range = range;
    }

    public Range getRange() {
        return _range;
    }

    public DslContent getDslContent() {
        return _dslContent;
    }

    public void setRangeAndDslContent(Range range, DslContent dslContent) {
        _range = range;
        _dslContent = dslContent;
    }

    /**
     * Sets the range from the node (the node and all its descendants), only when this exception has
     * no range yet.
     */
    public void updateRange(ELNode node) {
        // The first range set stays, so the innermost node that gives a range wins over the outer
        // ones.
        if (_range == null && node != null) {
            _range = node.getFullRange();
        }
    }

    public SeverityLevel getSeverityLevel() {
        return _severityLevel;
    }

    /**
     * Raises the severity level; a lower or null level leaves it as it is.
     */
    public void updateSeverityLevel(SeverityLevel severityLevel) {
        // Levels compare in declaration order, OK lowest and FATAL highest: WARN on an ERROR
        // changes nothing, while FATAL raises it.
        if (severityLevel != null && severityLevel.compareTo(_severityLevel) > 0) {
            _severityLevel = severityLevel;
        }
    }

    public void setFatal() {
        _severityLevel = SeverityLevel.FATAL;
    }

    public boolean isFatal() {
        return _severityLevel.isFatal();
    }

    public void setElementPath(String elementPath) {
        _elementPath = elementPath;
    }
}
