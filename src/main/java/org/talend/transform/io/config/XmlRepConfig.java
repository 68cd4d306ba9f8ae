/*
 * Holds the XML representation settings: whether to omit the XML declaration, whether map entry
 * keys and values are omitted on input and on output, and whether the xsi namespace is generated
 * on output. The declaration flag is stored as given, while the other three setters keep a key
 * only when the flag is true.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

public class XmlRepConfig extends CharRepConfigBase<XmlRepConfig> {

    public static final String REP_NAME = "Xml";
    public static final String CLASSNAME = "org.talend.transform.io.config.XmlRepConfig";

    /**
     * Keys of the stored JSON entries; changing one stops configurations saved under the old key
     * from being read back.
     */
    private static final String OMIT_XML_DECLARATION = "omitXMLDeclaration";
    private static final String OUTPUT_OMIT_MAP_ENTRY_KEY_VALUE = "outputOmitMapEntryKeyValue";
    private static final String INPUT_OMIT_MAP_ENTRY_KEY_VALUE = "inputOmitMapEntryKeyValue";
    private static final String OUTPUT_GENERATE_XSI_NAMESPACE = "outputGenerateXsiNamespace";

    public XmlRepConfig() {
        super(REP_NAME);
    }

    public XmlRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    public boolean getOmitXMLDeclaration() {
        return optBoolean(OMIT_XML_DECLARATION);
    }

    /**
     * Stores false as well as true, so the key stays present after being turned off, unlike the
     * three setters below.
     */
    public XmlRepConfig setOmitXMLDeclaration(boolean omitXMLDeclaration) {
        put(OMIT_XML_DECLARATION, omitXMLDeclaration);
        return this;
    }

    public boolean isOutputOmitMapEntryKeyValue() {
        return optBoolean(OUTPUT_OMIT_MAP_ENTRY_KEY_VALUE);
    }

    /**
     * Keeps a false entry out of the stored JSON, so a disabled flag and a never-set flag give the
     * same JSON and read back alike; the two setters below work the same way.
     */
    public XmlRepConfig setOutputOmitMapEntryKeyValue(boolean outputOmitMapEntryKeyValue) {
        // Remove property when disabled
        put(OUTPUT_OMIT_MAP_ENTRY_KEY_VALUE, outputOmitMapEntryKeyValue ? outputOmitMapEntryKeyValue : null);
        return this;
    }

    public boolean isInputOmitMapEntryKeyValue() {
        return optBoolean(INPUT_OMIT_MAP_ENTRY_KEY_VALUE);
    }

    public XmlRepConfig setInputOmitMapEntryKeyValue(boolean inputOmitMapEntryKeyValue) {
        // Remove property when disabled
        put(INPUT_OMIT_MAP_ENTRY_KEY_VALUE, inputOmitMapEntryKeyValue ? inputOmitMapEntryKeyValue : null);
        return this;
    }

    public boolean isOutputGenerateXsiNamespace() {
        return optBoolean(OUTPUT_GENERATE_XSI_NAMESPACE);
    }

    public XmlRepConfig setOutputGenerateXsiNamespace(boolean outputGenerateXsiNamespace) {
        // Remove property when disabled
        put(OUTPUT_GENERATE_XSI_NAMESPACE, outputGenerateXsiNamespace ? outputGenerateXsiNamespace : null);
        return this;
    }
    
    /**
     * Begins a chain, e.g. newBuilder().setOmitXMLDeclaration(true).build() holds name Xml and
     * omitXMLDeclaration true.
     */
    public static XmlRepConfig newBuilder() {
        return new XmlRepConfig();
    }
    
    /**
     * Returns this same instance rather than a copy.
     */
    public XmlRepConfig build() {
        return this;
    }

    @Override
    public XmlRepConfig self() {
        return this;
    }

    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.XML;
    }
}
