package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A group seen through its key only (HAVING and ORDER BY without aggregation): the key values and
 * the variables of the group, then the datum the groups were made from.
 */
public class GroupKeyDatum implements MqlDatum {

    private final MqlInterpreterContext context;

    private final GroupKey groupKey;

    private final MqlDatum parent;

    public GroupKeyDatum(MqlInterpreterContext context, GroupKey groupKey, MqlDatum parent) {
        this.context = context;
        this.groupKey = groupKey;
        this.parent = parent;
    }

    @Override
    public Object getValue() {
        // Without a parent the group has a null value and no schema.
        return parent != null ? parent.getValue() : null;
    }

    @Override
    public boolean hasMqlSchema() {
        return parent != null && parent.hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return parent != null ? parent.getMqlSchema() : null;
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamId streamId) {
        // The key is read before the parent, so it hides parent fields of the same name.
        if (groupKey.matches(path)) {
            return groupKey.get(path, pathSearchPolicy, context);
        }
        if (parent != null) {
            return parent.get(path, pathSearchPolicy, streamId);
        }
        // Without a parent, an unknown '$' path reads as null. Any other path throws
        // MqlUnknownPathException.
        if (path.startsWith("$")) {
            return null;
        }
        throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidInputPath", path));
    }
}
