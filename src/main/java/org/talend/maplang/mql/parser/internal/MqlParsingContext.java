package org.talend.maplang.mql.parser.internal;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;

/**
 * The state of one parse of a query script: the expression language settings, the annotations the
 * script may use, and the names of the parameterized WITH clauses declared so far, whose calls are
 * not function calls.
 */
public class MqlParsingContext extends ParsingContext {

    private DsqlAnnotations dsqlAnnotations;

    /** lower-case names */
    private final Set<String> parameterizedWithNames = new HashSet<>();

    public MqlParsingContext(DslContent dslContent) {
        super(dslContent);
    }

    /**
     * @return the annotations, or null when annotations are not checked
     */
    public DsqlAnnotations getDsqlAnnotations() {
        return dsqlAnnotations;
    }

    public void setDsqlAnnotations(DsqlAnnotations dsqlAnnotations) {
        this.dsqlAnnotations = dsqlAnnotations;
    }

    public void addParameterizedWithName(String name) {
        // A null name throws NullPointerException.
        parameterizedWithNames.add(name.toLowerCase(Locale.ROOT));
    }

    /**
     * @return true when a parameterized WITH of this name was declared, whatever its case
     */
    public boolean isParameterizedWithName(String name) {
        // A null name throws NullPointerException. A name is found only once its declaration has
        // been added during the same parse.
        return parameterizedWithNames.contains(name.toLowerCase(Locale.ROOT));
    }
}
