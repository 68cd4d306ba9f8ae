package org.talend.transform.io;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;

import org.talend.transform.io.utils.XmlNamespaceUtils;

/**
 * Prefix bindings in scopes: each start adds the bindings of a "prefix:uri prefix:uri" list, and
 * each end removes the last ones added. Inner bindings hide outer ones.
 */
public class XmlNamespaceContext {

    private final Deque<Map<String, String>> _scopes = new ArrayDeque<>();

    public void start(String nsList) {
        Map<String, String> namespaces = XmlNamespaceUtils.getXmlNamespaces(nsList);
        // A null list still pushes an empty scope, so every start has one scope for its end to
        // remove.
        _scopes.push(namespaces == null ? Collections.emptyMap() : namespaces);
    }

    public void end() {
        // An end with no matching start throws NoSuchElementException from ArrayDeque.pop.
        _scopes.pop();
    }

    /**
     * Returns the innermost prefix bound to the URI and not hidden by an inner binding of the same
     * prefix, or null.
     */
    public String getPrefix(String uri) {
        // ArrayDeque iterates from the last pushed scope, so inner scopes are checked first.
        for (Map<String, String> scope : _scopes) {
            for (Map.Entry<String, String> binding : scope.entrySet()) {
                // The second test rejects hidden prefixes. With outer p:u1 and inner p:u2,
                // getPrefix("u1") returns null.
                if (binding.getValue().equals(uri) && uri.equals(getNamespaceURI(binding.getKey()))) {
                    return binding.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Returns the innermost URI bound to the prefix, or null when it is unbound.
     */
    private String getNamespaceURI(String prefix) {
        for (Map<String, String> scope : _scopes) {
            String uri = scope.get(prefix);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }
}
