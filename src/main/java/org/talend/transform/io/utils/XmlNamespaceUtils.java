/*
 * Parses a space-separated list of prefix:uri pairs into a prefix-to-URI map that keeps input
 * order.
 */
package org.talend.transform.io.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class XmlNamespaceUtils {

    public static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    public static Map<String, String> getXmlNamespaces(String nsString) {
        if (nsString == null || nsString.isEmpty()) {
            // Null or empty input yields null rather than an empty map, so callers must check for
            // it.
            return null;
        }

        Map<String, String> nsMap = new LinkedHashMap<>();
        for (String ns : nsString.split(" ")) {
            int l = ns.indexOf(":");
            if (l > -1) {
                String prefix = ns.substring(0, l);
                String uri = ns.substring(l + 1);
                // Skip the XML schema namespace
                if (!XML_SCHEMA_NAMESPACE.equals(uri)) {
                    nsMap.put(prefix, uri);
                }
            }
        }
        return nsMap;
    }

}
