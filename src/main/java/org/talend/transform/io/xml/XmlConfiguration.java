/*
 * Holds the settings for XML reading and writing. Most getters and setters delegate to a wrapped
 * XmlRepConfig, while declared namespaces and group-map paths are parsed from strings and kept in
 * this object. Setters return this, so calls can be chained. setNamespaces and setGroupMaps
 * replace earlier values instead of adding to them, and the matching getters return read-only
 * views that reflect later changes.
 */
package org.talend.transform.io.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.XmlRepConfig;
import org.talend.transform.io.utils.XmlNamespaceUtils;

public class XmlConfiguration implements RepConfiguration {

    public static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    public static final String XML_SCHEMA_INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String XML_SCHEMA_INSTANCE_PREFIX = "xsi";

    // Config delegation

    private final XmlRepConfig _repConfig;

    private final Map<String, String> _namespaces;

    private final List<String> _groupMapPaths;

    public XmlConfiguration() {
        // Wraps a freshly built XmlRepConfig that has the builder's defaults.
        this(XmlRepConfig.newBuilder().build());
    }

    /**
     * The given XmlRepConfig is stored as is, so the setters below change that same object, which
     * the caller also holds.
     */
    public XmlConfiguration(XmlRepConfig repConfig) {
        _namespaces = new LinkedHashMap<>();
        _groupMapPaths = new ArrayList<>();
        _repConfig = repConfig;
    }

    public String getName() {
        return _repConfig.getName();
    }

    public Boolean getOmitXMLDeclaration() {
        return _repConfig.getOmitXMLDeclaration();
    }

    public XmlConfiguration setOmitXMLDeclaration(boolean value) {
        _repConfig.setOmitXMLDeclaration(value);
        return this;
    }

    @Override
    public boolean isOutputOmitMapEntryKeyValue() {
        return _repConfig.isOutputOmitMapEntryKeyValue();
    }

    public XmlConfiguration setOutputOmitMapEntryKeyValue(boolean outputOmitMapEntryKeyValue) {
        _repConfig.setOutputOmitMapEntryKeyValue(outputOmitMapEntryKeyValue);
        return this;
    }

    @Override
    public boolean isInputOmitMapEntryKeyValue() {
        return _repConfig.isInputOmitMapEntryKeyValue();
    }

    public XmlConfiguration setInputOmitMapEntryKeyValue(boolean inputOmitMapEntryKeyValue) {
        _repConfig.setInputOmitMapEntryKeyValue(inputOmitMapEntryKeyValue);
        return this;
    }

    public boolean isOutputGenerateXsiNamespace() {
        return _repConfig.isOutputGenerateXsiNamespace();
    }

    public XmlConfiguration setOutputGenerateXsiNamespace(boolean outputGenerateXsiNamespace) {
        _repConfig.setOutputGenerateXsiNamespace(outputGenerateXsiNamespace);
        return this;
    }

    public String getEncoding() {
        return _repConfig.getEncoding();
    }

    public XmlConfiguration setEncoding(String value) {
        _repConfig.setEncoding(value);
        return this;
    }

    @Override
    public boolean isTrimInput() {
        return _repConfig.isTrimInput();
    }

    public XmlConfiguration setTrimInput(boolean trimInput) {
        _repConfig.setTrimInput(trimInput);
        return this;
    }

    public XmlConfiguration setNamespaces(String namespaces) {
        // Clearing first means null or empty input removes every namespace; the XML Schema
        // namespace is never stored because XmlNamespaceUtils skips it.
        _namespaces.clear();
        Map<String, String> nsMap = XmlNamespaceUtils.getXmlNamespaces(namespaces);
        if (nsMap != null) {
            _namespaces.putAll(nsMap);
        }
        return this;
    }

    /**
     * True only when the prefix is declared with exactly this URI; an unknown prefix gives false
     * even when uri is null.
     */
    public boolean isConfiguredPrefixNamespace(String prefix, String uri) {
        String storedUri = _namespaces.get(prefix);
        if (storedUri == null) {
            return false;
        }
        return storedUri.equals(uri);
    }

    public boolean isConfiguredNamespace(String uri) {
        // Matches the URI under any prefix.
        return _namespaces.containsValue(uri);
    }

    public Map<String, String> getNamespaces() {
        return Collections.unmodifiableMap(_namespaces);
    }

    public XmlConfiguration setGroupMaps(String groupMaps) {
        _groupMapPaths.clear();
        if (groupMaps != null && !groupMaps.isEmpty()) {
            // Splits on commas without trimming, so "/a, /b" keeps " /b" with its leading space;
            // trailing empty entries are dropped by split.
            String[] paths = groupMaps.split(",");
            _groupMapPaths.addAll(Arrays.asList(paths));
        }
        return this;
    }

    public List<String> getGroupMapPaths() {
        return Collections.unmodifiableList(_groupMapPaths);
    }

}
