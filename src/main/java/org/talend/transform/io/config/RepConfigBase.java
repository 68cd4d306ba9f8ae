/*
 * Base for the representation configurations. It stores the representation name and a set of
 * shared flags, and offers a factory that rebuilds the right subclass from a JSON wrapper keyed by
 * class name. Subclasses supply their class name, their Representation and self(), which lets the
 * shared setters return the subclass type for chaining.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

public abstract class RepConfigBase<T extends RepConfigBase<T>> extends IOConfigBase {
    
    public static final String NAME = "name";
    /**
     * Every class-name key that get accepts is this prefix plus a simple class name.
     */
    public static final String CLASSNAME_PREFIX = "org.talend.transform.io.config.";

    private static final String OUTPUT_INVISIBLE_ELEMENTS = "outputInvisibleElements";
    private static final String TRIM_INPUT = "trimInput";
    private static final String PAD_OUTPUT = "padOutput";
    private static final String USE_DSEL_FOR_EXPRESSIONS = "useDSELForExpressions";

    /**
     * Resolves and instantiates the representation configuration
     * from its first key, the configuration class name.
     */
    public static RepConfigBase<?> get(JSONObject jo) {
        // Takes the first key of the wrapper, e.g. {"org.talend.transform.io.config.XmlRepConfig":
        // {...}} gives that class name. An empty object makes get() throw NoSuchElementException,
        // and with several keys the one chosen follows the key set's iteration order.
        String className = jo.keySet().stream().findFirst().get();
        // The value under the class name has to be a JSON object; it, not the wrapper, is handed
        // to the matching constructor.
        JSONObject joc = jo.getJSONObject(className);
        switch (className) {
        case "org.talend.transform.io.config.AvroRepConfig":
            return new AvroRepConfig(joc);
        case "org.talend.transform.io.config.CobolRepConfig":
            return new CobolRepConfig(joc);
        case "org.talend.transform.io.config.CsvRepConfig":
            return new CsvRepConfig(joc);
        case "org.talend.transform.io.config.EdiRepConfig":
            return new EdiRepConfig(joc);
        case "org.talend.transform.io.config.FlatRepConfig":
            return new FlatRepConfig(joc);
        case "org.talend.transform.io.config.Hl7V2RepConfig":
            return new Hl7V2RepConfig(joc);
        case JsonRepConfig.CLASSNAME:
            return new JsonRepConfig(joc);
        case MapRepConfig.CLASSNAME:
            return new MapRepConfig(joc);
        case SapIDocsRepConfig.CLASSNAME:
            return new SapIDocsRepConfig(joc);
        case XmlRepConfig.CLASSNAME:
            return new XmlRepConfig(joc);
        // An unknown class name fails with the whole wrapper's text as the message, unlike
        // RepConfigUtils.createRepConfig, which returns null.
        default:
            throw new IllegalArgumentException(jo.toString());
        }
    }
    
    /**
     * Records the representation name, such as Json or IDocs, which RepConfigUtils.createRepConfig
     * later reads to choose the subclass.
     */
    public RepConfigBase(String name) {
        put(NAME, name);
    }
    
    public RepConfigBase(JSONObject jo) {
        super(jo);
    }
    
    public String getName() {
        return optString(NAME);
    }
    
    public boolean isOutputInvisibleElements() {
        return optBoolean(OUTPUT_INVISIBLE_ELEMENTS);
    }

    public T setOutputInvisibleElements(boolean outputInvisibleElements) {
        // Writes only when the value differs from what the getter reads now, so repeating the
        // current value adds no key to the stored JSON; the three setters below follow the same
        // pattern.
        if (outputInvisibleElements != isOutputInvisibleElements()) {
            put(OUTPUT_INVISIBLE_ELEMENTS, outputInvisibleElements);
        }
        return self();
    }

    public boolean isTrimInput() {
        return optBoolean(TRIM_INPUT);
    }

    public T setTrimInput(boolean trimInput) {
        if (trimInput != isTrimInput()) {
            put(TRIM_INPUT, trimInput);
        }
        return self();
    }

    public boolean isPadOutput() {
        return optBoolean(PAD_OUTPUT);
    }

    public T setPadOutput(boolean padOutput) {
        if (padOutput != isPadOutput()) {
            put(PAD_OUTPUT, padOutput);
        }
        return self();
    }

    public boolean useDSELForExpressions() {
        return optBoolean(USE_DSEL_FOR_EXPRESSIONS);
    }

    public T setUseDSELForExpressions(boolean useDSELForExpressions) {
        if (useDSELForExpressions != useDSELForExpressions()) {
            put(USE_DSEL_FOR_EXPRESSIONS, useDSELForExpressions);
        }
        return self();
    }

    public abstract String getClassName();
    
    public abstract T self();

    public abstract SchemaExternalConstants.Representation getRepresentation();
}
