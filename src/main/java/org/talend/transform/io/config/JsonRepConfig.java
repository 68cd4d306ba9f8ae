/*
 * Holds the JSON representation settings as keyed entries in the inherited configuration store.
 * Each getter reads its key back, and each setter writes the key and returns the same instance so
 * calls can be chained. newBuilder creates an instance whose name is Json, and build hands back
 * that same object without copying. The JSONObject constructor rebuilds an instance from stored
 * settings, as RepConfigBase.get and RepConfigUtils.createRepConfig pass in. Reader settings,
 * writer layout settings and writer omission flags all share one key space, so every key string
 * here has to stay distinct.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

/**
 * Passes its own type up the generic chain, so setters inherited from RepConfigBase, which return
 * self(), yield a JsonRepConfig and a chain can continue into the JSON-specific setters below.
 */
public class JsonRepConfig extends CharRepConfigBase<JsonRepConfig> {

    /**
     * Stored under the name key by the no-argument constructor; RepConfigUtils.createRepConfig
     * matches on this value to pick this class.
     */
    public static final String REP_NAME = "Json";
    /**
     * Matched by RepConfigBase.get as the wrapper key; it equals CLASSNAME_PREFIX followed by the
     * simple class name.
     */
    public static final String CLASSNAME = "org.talend.transform.io.config.JsonRepConfig";

    /**
     * Each key names one entry in the stored JSON, so renaming a value stops configurations saved
     * under the old key from being read back.
     */
    private static final String READER_REQUIRES_LOCATION_TRACKING = "readerRequiresLocationTracking";
    private static final String WRITER_BUFFER_CAPACITY = "writerBufferCapacity";
    private static final String WRITER_INDENT_COUNT = "writerIndentCount";
    private static final String WRITER_PRETTY_PRINT = "writerPrettyPrint";
    private static final String WRITER_DISABLE_ARRAY_WRAPPING = "writerDisableArrayWrapping";
    private static final String WRITER_FORCE_ARRAY_WRAPPING = "writerForceArrayWrapping";
    private static final String WRITER_NEWLINE_DELIMITED_JSON = "writerNewlineDelimitedJson";
    private static final String WRITER_BACKWARD_COMPATIBLE = "writerBackwardCompatible";
    private static final String MATCHING = "matching";
    private static final String PREPROCESSING = "preprocessing";
    // omission properties
    private static final String WRITER_OMIT_NULL_VALUES = "writerOmitNullValues";
    private static final String WRITER_OMIT_EMPTY_VALUES = "writerOmitEmptyValues";
    private static final String WRITER_OMIT_EMPTY_ARRAYS = "writerOmitEmptyArrays";
    private static final String WRITER_OMIT_EMPTY_OBJECTS = "writerOmitEmptyObjects";
    private static final String WRITER_OMIT_EMPTY_OPTIONAL_ELEMS = "writerOmitEmptyOptionalElems";

    /**
     * Fallbacks the int getters return while their key is unset: an indent of 4 and a capacity of
     * 64 * 1024 = 65536.
     */
    private static final int DEFAULT_WRITER_INDENT_COUNT = 4;
    private static final int DEFAULT_WRITER_BUFFER_CAPACITY = 64 * 1024;

    public JsonRepConfig() {
        super(REP_NAME);
    }

    /**
     * Rebuilds a configuration from stored settings: RepConfigBase.get passes the inner object
     * under the class name, RepConfigUtils.createRepConfig the whole object.
     */
    public JsonRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    public boolean getPreprocessing() {
        return optBoolean(PREPROCESSING);
    }

    /**
     * Setters in this class write unconditionally, unlike the RepConfigBase setters that skip the
     * write when the value already matches, so calling one always leaves an explicit key behind.
     */
    public JsonRepConfig setPreprocessing(boolean preprocessing) {
        put(PREPROCESSING, preprocessing);
        return this;
    }

    public boolean getMatching() {
        return optBoolean(MATCHING);
    }

    public JsonRepConfig setMatching(boolean matching) {
        put(MATCHING, matching);
        return this;
    }

    public boolean getWriterBackwardCompatible() {
        return optBoolean(WRITER_BACKWARD_COMPATIBLE);
    }

    public JsonRepConfig setWriterBackwardCompatible(boolean writerBackwardCompatible) {
        put(WRITER_BACKWARD_COMPATIBLE, writerBackwardCompatible);
        return this;
    }

    public boolean getWriterDisableArrayWrapping() {
        return optBoolean(WRITER_DISABLE_ARRAY_WRAPPING);
    }

    public JsonRepConfig setWriterDisableArrayWrapping(boolean writerDisableArrayWrapping) {
        put(WRITER_DISABLE_ARRAY_WRAPPING, writerDisableArrayWrapping);
        return this;
    }

    public boolean getWriterForceArrayWrapping() {
        return optBoolean(WRITER_FORCE_ARRAY_WRAPPING);
    }

    /**
     * Stored independently of the disable flag; nothing here stops both being true, so how that
     * combination is handled rests with whatever reads these settings.
     */
    public JsonRepConfig setWriterForceArrayWrapping(boolean writerForceArrayWrapping) {
        put(WRITER_FORCE_ARRAY_WRAPPING, writerForceArrayWrapping);
        return this;
    }

    public boolean getWriterNewlineDelimitedJson() {
        return optBoolean(WRITER_NEWLINE_DELIMITED_JSON);
    }

    public JsonRepConfig setWriterNewlineDelimitedJson(boolean newlineDelimitedJson) {
        put(WRITER_NEWLINE_DELIMITED_JSON, newlineDelimitedJson);
        return this;
    }

    public boolean getWriterPrettyPrint() {
        return optBoolean(WRITER_PRETTY_PRINT);
    }

    public JsonRepConfig setWriterPrettyPrint(boolean writerPrettyPrint) {
        put(WRITER_PRETTY_PRINT, writerPrettyPrint);
        return this;
    }

    /**
     * Returns the stored indent, or 4 when none was set; no range check is made, so a zero or
     * negative value set earlier comes back unchanged.
     */
    public int getWriterIndentCount() {
        return optInt(WRITER_INDENT_COUNT, DEFAULT_WRITER_INDENT_COUNT);
    }

    public JsonRepConfig setWriterIndentCount(int writerIndentCount) {
        put(WRITER_INDENT_COUNT, writerIndentCount);
        return this;
    }

    /**
     * Returns 65536 while unset; setWriterBufferCapacity accepts any int without checking it.
     */
    public int getWriterBufferCapacity() {
        return optInt(WRITER_BUFFER_CAPACITY, DEFAULT_WRITER_BUFFER_CAPACITY);
    }

    public JsonRepConfig setWriterBufferCapacity(int writerBufferCapacity) {
        put(WRITER_BUFFER_CAPACITY, writerBufferCapacity);
        return this;
    }

    /**
     * The omission flags use is-style getters while the other flags use get-style ones; all of
     * them read through the same optBoolean call.
     */
    public boolean isWriterOmitNullValues() {
        return optBoolean(WRITER_OMIT_NULL_VALUES);
    }

    public JsonRepConfig setWriterOmitNullValues(boolean writerOmitNullValues) {
        put(WRITER_OMIT_NULL_VALUES, writerOmitNullValues);
        return this;
    }

    public boolean isWriterOmitEmptyValues() {
        return optBoolean(WRITER_OMIT_EMPTY_VALUES);
    }

    public JsonRepConfig setWriterOmitEmptyValues(boolean writerOmitEmptyValues) {
        put(WRITER_OMIT_EMPTY_VALUES, writerOmitEmptyValues);
        return this;
    }

    public boolean isWriterOmitEmptyArrays() {
        return optBoolean(WRITER_OMIT_EMPTY_ARRAYS);
    }

    public JsonRepConfig setWriterOmitEmptyArrays(boolean writerOmitEmptyArrays) {
        put(WRITER_OMIT_EMPTY_ARRAYS, writerOmitEmptyArrays);
        return this;
    }

    public boolean isWriterOmitEmptyObjects() {
        return optBoolean(WRITER_OMIT_EMPTY_OBJECTS);
    }

    public JsonRepConfig setWriterOmitEmptyObjects(boolean writerOmitEmptyObjects) {
        put(WRITER_OMIT_EMPTY_OBJECTS, writerOmitEmptyObjects);
        return this;
    }

    public boolean isWriterOmitEmptyOptionalElems() {
        return optBoolean(WRITER_OMIT_EMPTY_OPTIONAL_ELEMS);
    }

    public JsonRepConfig setWriterOmitEmptyOptionalElems(boolean writerOmitEmptyOptionalElems) {
        put(WRITER_OMIT_EMPTY_OPTIONAL_ELEMS, writerOmitEmptyOptionalElems);
        return this;
    }

    public boolean getReaderRequiresLocationTracking() {
        return optBoolean(READER_REQUIRES_LOCATION_TRACKING);
    }

    public JsonRepConfig setReaderRequiresLocationTracking(boolean readerRequiresLocationTracking) {
        put(READER_REQUIRES_LOCATION_TRACKING, readerRequiresLocationTracking);
        return this;
    }

    /**
     * Starts a fluent chain, e.g.
     * newBuilder().setWriterPrettyPrint(true).setWriterIndentCount(2).build() yields one object
     * holding name Json, writerPrettyPrint true and writerIndentCount 2.
     */
    public static JsonRepConfig newBuilder() {
        return new JsonRepConfig();
    }

    /**
     * Returns this very instance rather than a copy, so setter calls made after build still change
     * the built object.
     */
    public JsonRepConfig build() {
        return this;
    }

    /**
     * Supplies the typed receiver that the RepConfigBase setters return.
     */
    @Override
    public JsonRepConfig self() {
        return this;
    }
    
    /**
     * Ties this configuration to Representation.JSON, independent of the stored name and class
     * name strings.
     */
    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.JSON;
    }
}
