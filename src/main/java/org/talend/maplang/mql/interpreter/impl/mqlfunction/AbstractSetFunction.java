/*
 * Evaluates an expression on the current datum and stores the result in a global variable, either
 * as a whole or at a nested position given by keys. set computes the value first, then the keys:
 * getKeys reads literal keys from the path text through addKeys and evaluates predicate keys as
 * expressions. With keys, setItem walks down from the variable's current value and rebuilds every
 * container on the way back up. The rebuilt value is then stored again. A container of the wrong
 * kind is reported with the path's range and logged, not thrown, and leaves the variable as it
 * was.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

/**
 * SET $variable = expression, or SET $variable[k]... = expression: changes a global variable. With
 * keys, the item at the index (integer key; [] appends) or the entry at the key (other key) of the
 * current value is replaced, the following keys going down into the items.
 */
public abstract class AbstractSetFunction extends AbstractMqlFunction {

    /** Key of "$v[]": after the last item. */
    private static final Object APPEND = new Object();

    /**
     * The first path part's image must start with this exact text, since getKeys cuts that many
     * characters off it to reach the keys.
     */
    private String variable;

    /**
     * Null when SET has no keys; getKeys then returns an empty list and the whole variable is
     * replaced.
     */
    private HPathNodeWithPredicates hpathNodeWithPredicates;

    private ELNode exprNode;

    protected AbstractSetFunction(String variable, HPathNodeWithPredicates hpathNodeWithPredicates, ELNode exprNode) {
        this.variable = variable;
        this.hpathNodeWithPredicates = hpathNodeWithPredicates;
        this.exprNode = exprNode;
    }

    public String getVariable() {
        return variable;
    }

    public HPathNodeWithPredicates getHpathNodeWithPredicates() {
        return hpathNodeWithPredicates;
    }

    public ELNode getExprNode() {
        return exprNode;
    }

    protected void set(MqlDatum datum) {
        // The value is evaluated before the keys, so predicate expressions in the path run after
        // the value expression.
        Object value = getContext().evalExpr(exprNode, new ExprEvalContext(datum));
        List<Object> keys = getKeys(datum);
        if (keys.isEmpty()) {
            getContext().storeGlobalVariable(variable, value);
            return;
        }
        // An undefined variable starts from null, which setItem checks with the adapter like any
        // other container.
        Object current = getContext().isGlobalVariable(variable) ? getContext().getGlobalVariableValue(variable) : null;
        try {
            getContext().storeGlobalVariable(variable, setItem(current, keys, 0, value));
        } catch (MqlDatumException e) {
            e.setRangeAndDslContent(hpathNodeWithPredicates.getRange(), getContext().getDslContent());
            getContext().logException(e);
        }
    }

    /**
     * The keys after the variable: literal ones are in the images of the path parts ($v[0],
     * $v['k'], $v[] to append, $v.k), the others are the predicate expressions between the parts.
     */
    private List<Object> getKeys(MqlDatum datum) {
        List<Object> keys = new ArrayList<>();
        if (hpathNodeWithPredicates == null) {
            return keys;
        }
        boolean first = true;
        // A ROOT child is a predicate expression, and its result becomes the key as is, e.g. an
        // Integer index or a String entry name. Other children are parsed as text. With variable
        // "$v", a first image "$v[0].name" leaves "[0].name", giving keys 0 and "name".
        for (ELNode part : hpathNodeWithPredicates.getChildren()) {
            if (part.getType() == ELNodeType.ROOT) {
                keys.add(getContext().evalExpr(part, new ExprEvalContext(datum)));
            } else {
                String image = part.getImage();
                addKeys(first ? image.substring(variable.length()) : image, keys);
            }
            first = false;
        }
        return keys;
    }

    /**
     * Example: "[2]['a'].b[]" gives 2, "a", "b" and then APPEND. A '.' is only a separator and is
     * skipped.
     */
    private static void addKeys(String path, List<Object> keys) {
        int index = 0;
        while (index < path.length()) {
            char c = path.charAt(index);
            if (c == '.') {
                index++;
            } else if (c == '[') {
                int end = path.indexOf(']', index);
                String key = path.substring(index + 1, end).trim();
                if (key.isEmpty()) {
                    keys.add(APPEND);
                } else if (key.charAt(0) == '\'' || key.charAt(0) == '"') {
                    // A quoted key loses its first and last characters, so 'k' becomes k; nothing
                    // inside is unescaped.
                    keys.add(key.substring(1, key.length() - 1));
                } else {
                    // Unquoted bracket text must be an integer; otherwise the
                    // NumberFormatException leaves set, which catches only MqlDatumException.
                    keys.add(Integer.valueOf(key));
                }
                index = end + 1;
            } else {
                int end = index;
                // A bare name runs up to the next '.' or '[' or the end of the text.
                while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[') {
                    end++;
                }
                keys.add(path.substring(index, end));
                index = end;
            }
        }
    }

    private Object setItem(Object container, List<Object> keys, int index, Object value) {
        DatumAdapter datumAdapter = getContext().getDatumConfig().getDatumAdapter();
        Object key = keys.get(index);
        // Only APPEND and integral boxed numbers select an array position. Any other key, e.g. a
        // String or a Double, is used as a map key through String.valueOf.
        boolean arrayIndex = key == APPEND || key instanceof Integer || key instanceof Long || key instanceof Short
                || key instanceof Byte;
        if (arrayIndex ? !datumAdapter.isArray(container) : !datumAdapter.isMap(container)) {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType",
                    arrayIndex ? MqlSchema.SchemaType.ARRAY : "map"));
        }
        // APPEND resolves to the current size, e.g. 3 for a 3-item array; -1 marks a map key and
        // is never used.
        int itemIndex = key == APPEND ? datumAdapter.getArraySize(container)
                : arrayIndex ? ((Number) key).intValue() : -1;
        Object item = value;
        // When more keys follow, the current child is read and rebuilt recursively. An
        // out-of-range index or an append reads null. Example: $v = {"a":[1,2]} with SET $v.a[] =
        // 3 gives keys "a" and APPEND. The inner call sets item 2 to 3, and the outer call puts
        // that new array under "a".
        if (index < keys.size() - 1) {
            Object currentItem = null;
            if (arrayIndex) {
                List<?> items = datumAdapter.getArrayAsList(container);
                currentItem = itemIndex >= 0 && itemIndex < items.size() ? items.get(itemIndex) : null;
            } else {
                currentItem = datumAdapter.getMapValue(container, String.valueOf(key));
            }
            item = setItem(currentItem, keys, index + 1, value);
        }
        // a new container each time, so that values read before (e.g. already in an output) stay
        // unchanged
        return arrayIndex ? datumAdapter.setArrayItem(container, itemIndex, item, true)
                : datumAdapter.setMapEntry(container, String.valueOf(key), item, true);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitSet(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // The path node is printed when present, so its keys appear; otherwise only the variable
        // name is printed.
        print("set", buf, hpathNodeWithPredicates != null ? hpathNodeWithPredicates : variable, exprNode);
    }

    /**
     * Helper for subclass copies: a null path stays null, otherwise the copy gets its own node.
     */
    protected HPathNodeWithPredicates copyHpathNodeWithPredicates() {
        return hpathNodeWithPredicates != null ? (HPathNodeWithPredicates) hpathNodeWithPredicates.copy() : null;
    }
}
