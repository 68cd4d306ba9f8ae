package org.talend.maplang.el.parser.internal;

import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslContent;

/**
 * The state shared by the parser and its configuration for one parse: the text, the functions and
 * the custom operators.
 */
public class ParsingContext {

    /**
     * Final, so one context serves one text. The functions and operators stay null until they are
     * set, and they can be replaced at any time.
     */
    private final DslContent _dslContent;

    private DSLFunctions _dslFunctions;

    private CustomOperators _customOperators;

    public ParsingContext(DslContent dslContent) {
        _dslContent = dslContent;
    }

    public DslContent getDslContent() {
        return _dslContent;
    }

    /**
     * @return the functions, or null when none are known
     */
    public DSLFunctions getDslFunctions() {
        return _dslFunctions;
    }

    public void setDslFunctions(DSLFunctions dslFunctions) {
        _dslFunctions = dslFunctions;
    }

    /**
     * @return the custom operators, or null when there are none
     */
    public CustomOperators getCustomOperators() {
        return _customOperators;
    }

    public void setCustomOperators(CustomOperators customOperators) {
        _customOperators = customOperators;
    }
}
