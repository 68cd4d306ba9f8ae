/*
 * Holds the settings for Avro data in a config built on RepConfigBase's key/value store, which can
 * also be loaded from a JSONObject. The settings are a namespace string, a flag for data
 * serialized without a schema, and a count of leading bytes to skip. Each setter writes one key
 * through put and returns this so calls chain, and each getter reads the same key back with
 * optString, optBoolean or optInt. The class is its own builder, and getRepresentation ties it to
 * AVRO.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

public class AvroRepConfig extends RepConfigBase<AvroRepConfig> {

    public static final String REP_NAME = "Avro"; //$NON-NLS-1$

    public static final String CLASSNAME = "org.talend.transform.io.config.AvroRepConfig"; //$NON-NLS-1$

    private static final String NUMBER_OF_BYTES_TO_SKIP = "numberOfBytesToSkip"; //$NON-NLS-1$

    private static final String SERIALIZED_WITHOUT_SCHEMA = "serializedWithoutSchema"; //$NON-NLS-1$

    private static final String AVRO_NAMESPACE = "avroNamespace"; //$NON-NLS-1$

    public AvroRepConfig() {
        super(REP_NAME);
    }

    public AvroRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    public String getAvroNamespace() {
        return optString(AVRO_NAMESPACE);
    }

    public AvroRepConfig setAvroNamespace(String avroNamespace) {
        put(AVRO_NAMESPACE, avroNamespace);
        return this;
    }

    public boolean getSerializedWithoutSchema() {
        return optBoolean(SERIALIZED_WITHOUT_SCHEMA);
    }

    public AvroRepConfig setSerializedWithoutSchema(boolean serializedWithoutSchema) {
        put(SERIALIZED_WITHOUT_SCHEMA, serializedWithoutSchema);
        return this;
    }

    public int getNumberOfBytesToSkip() {
        return optInt(NUMBER_OF_BYTES_TO_SKIP);
    }

    public AvroRepConfig setNumberOfBytesToSkip(int numberOfBytesToSkip) {
        put(NUMBER_OF_BYTES_TO_SKIP, numberOfBytesToSkip);
        return this;
    }

    /**
     * newBuilder and build make a builder in name only. build returns the same mutable instance
     * the setters changed, so no copy is taken and later setter calls still change it.
     */
    public static AvroRepConfig newBuilder() {
        return new AvroRepConfig();
    }

    public AvroRepConfig build() {
        return this;
    }

    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.AVRO;
    }

    @Override
    public AvroRepConfig self() {
        return this;
    }
}
