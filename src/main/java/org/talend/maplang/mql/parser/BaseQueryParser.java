/*
 * Adds query-specific settings to the EL base parser: an optional model factory and optional
 * annotations, both held until a parsing context is built, with arrays always allowed. When a
 * context is initialised, any annotations set here are copied into it, so both setters must be
 * called before parsing starts to take effect.
 */
package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.BaseDslParser;
import org.talend.maplang.el.parser.ParserErrorMessageProvider;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;
import org.talend.maplang.mql.parser.internal.MqlParsingContext;
import org.talend.maplang.mql.parser.model.MqlModelFactory;

/**
 * Base class to parse a Map Language QUERY expression.
 *
 */
public abstract class BaseQueryParser extends BaseDslParser {

    private MqlModelFactory modelFactory;
    private DsqlAnnotations dsqlAnnotations;

    protected BaseQueryParser() {
        super();
    }

    protected BaseQueryParser(ParserErrorMessageProvider errorMessageProvider) {
        super(errorMessageProvider);
    }

    public void setMqlModelFactory(MqlModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    protected boolean hasModelFactory() {
        return modelFactory != null;
    }

    protected MqlModelFactory getModelFactory() {
        return modelFactory;
    }

    protected boolean hasDsqlAnnotations() {
        return dsqlAnnotations != null;
    }

    protected DsqlAnnotations getDsqlAnnotations() {
        return dsqlAnnotations;
    }

    public void setDsqlAnnotations(DsqlAnnotations dsqlAnnotations) {
        this.dsqlAnnotations = dsqlAnnotations;
    }

    @Override
    protected boolean areArraysAllowed() {
        return true;
    }

    @Override
    protected void initParsingContext(ParsingContext parsingContext) {
        super.initParsingContext(parsingContext);

        // Whenever annotations are set, the context passed in must be an MqlParsingContext, or
        // this cast throws ClassCastException; with no annotations, no cast is made.
        if (hasDsqlAnnotations()) {
            ((MqlParsingContext) parsingContext).setDsqlAnnotations(getDsqlAnnotations());
        }

    }

}
