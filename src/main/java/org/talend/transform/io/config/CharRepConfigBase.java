/*
 * Base for configs that carry an encoding key. getEncoding passes UTF-8 as its fallback, and
 * setEncoding returns self() so a chained call keeps the concrete subclass type, for example
 * CsvRepConfig rather than the base.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;

public abstract class CharRepConfigBase<T extends RepConfigBase<T>> extends RepConfigBase<T> {

    // common properties

    private static final String ENCODING = "encoding"; //$NON-NLS-1$

    private static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

    public CharRepConfigBase(JSONObject jo) {
        super(jo);
    }

    public CharRepConfigBase(String name) {
        super(name);
    }

    public String getEncoding() {
        return optString(ENCODING, DEFAULT_ENCODING);
    }

    public T setEncoding(String encoding) {
        put(ENCODING, encoding);
        return self();
    }

    @Override
    public abstract T self();

}
