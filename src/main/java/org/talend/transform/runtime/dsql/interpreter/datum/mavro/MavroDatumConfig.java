/*
 * Supplies the Mavro datum adapter and datum builder as a pair for an interpreter context. Both
 * are created once in the constructor, and each getter returns the same instance on every call.
 * The adapter is bound to the given context, while the builder has no fields.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

public class MavroDatumConfig implements DatumConfig {
    private final MavroDatumAdapter _adapter;

    private final MavroMqlDatumBuilder _builder;

    public MavroDatumConfig(MavroMqlInterpreterContext context) {
        this._adapter = new MavroDatumAdapter(context);
        this._builder = new MavroMqlDatumBuilder();
    }

    @Override
    public DatumAdapter getDatumAdapter() {
        return _adapter;
    }

    @Override
    public MqlDatumBuilder getMqlDatumBuilder() {
        return _builder;
    }
}
