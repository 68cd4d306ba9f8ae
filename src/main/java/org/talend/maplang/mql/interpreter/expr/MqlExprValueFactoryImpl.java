package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;

/**
 * Creates the expression values of the query language: the scalars are created by the delegate
 * factory when there is one; the other values (records, arrays, maps, the missing value), and the
 * scalars when there is no delegate, are wrapped in {@link MqlExprValueImpl}.
 */
public class MqlExprValueFactoryImpl implements MqlExprValueFactory {

    private final MqlInterpreterContext context;

    private final ExprValueFactory delegate;

    public MqlExprValueFactoryImpl(MqlInterpreterContext context) {
        // Without a delegate, every value, scalars included, is wrapped in MqlExprValueImpl.
        this(context, null);
    }

    /**
     * @param delegate the factory of the scalar values, or null
     */
    public MqlExprValueFactoryImpl(MqlInterpreterContext context, ExprValueFactory delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    /**
     * The adapter is taken on each call: the context creates it on first use, after this factory.
     */
    private DatumAdapter getDatumAdapter() {
        return context.getDatumConfig().getDatumAdapter();
    }

    @Override
    public ExprValue create(Object value) {
        // Only the values the base ExprValue supports go to the delegate. Records, arrays and maps
        // are wrapped in MqlExprValueImpl even when there is a delegate.
        if (delegate != null && ExprValue.isSupported(value)) {
            return delegate.create(value);
        }
        return create(value, getDatumAdapter());
    }

    @Override
    public ExprValue create(String image, Class<?> clazz) {
        // A value built from an image and a type comes from the delegate when there is one.
        return delegate != null ? delegate.create(image, clazz) : new MqlExprValueImpl(image, clazz);
    }

    @Override
    public MqlExprValue create(Object value, DatumAdapter datumAdapter) {
        return new MqlExprValueImpl(value, datumAdapter);
    }

    @Override
    public MqlExprValue createMissing() {
        // The missing value never comes from the delegate.
        return MqlExprValueImpl.newMissingExprValue();
    }
}
