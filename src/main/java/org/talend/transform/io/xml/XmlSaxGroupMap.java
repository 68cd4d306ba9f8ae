/*
 * Arranges group-map paths into a tree, where a path under another path's "/entry/value" becomes
 * that path's child, keyed by the remaining relative path. build sorts a copy of the paths so each
 * nested path follows its ancestor, then walks them once with a stack of open ancestors. It pops
 * entries until the top one's entry value path is a prefix of the current path. Paths without such
 * an ancestor become top-level nodes, and child maps are created lazily, so a leaf returns null
 * from getNestedGroupMaps.
 */
package org.talend.transform.io.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class XmlSaxGroupMap {

    private static final String ENTRY_VALUE_PATH = "/entry/value";

    private final String _path;

    /**
     * Stays null until the first nested group map is added.
     */
    private Map<String, XmlSaxGroupMap> _nestedGroupMaps;

    public XmlSaxGroupMap(String path) {
        _path = path;
    }

    public String getPath() {
        return _path;
    }

    public Map<String, XmlSaxGroupMap> getNestedGroupMaps() {
        return _nestedGroupMaps;
    }

    public void putNestedGroupMap(String rPath, XmlSaxGroupMap nestedGroupMap) {
        if(_nestedGroupMaps == null) {
            _nestedGroupMaps = new HashMap<>();
        }
        // A second child with the same relative path replaces the earlier one.
        _nestedGroupMaps.put(rPath, nestedGroupMap);
    }

    /**
     * Build the XmlGroupMaps based on given paths.
     */
    public static List<XmlSaxGroupMap> build(List<String> groupMapPaths) {
        List<XmlSaxGroupMap> topGroupMaps = new ArrayList<>();

        if (groupMapPaths == null || groupMapPaths.isEmpty()) {
            return topGroupMaps;
        }

        List<String> sortedGroupMapPaths = new ArrayList<>(groupMapPaths);
        // For "/a", "/a-b" and "/a/entry/value/c", plain string order puts "/a-b" in the middle
        // because '-' sorts below '/'; comparePaths ranks '/' lowest, so the order becomes "/a",
        // "/a/entry/value/c", "/a-b".
        Collections.sort(sortedGroupMapPaths, XmlSaxGroupMap::comparePaths);

        Stack<XmlSaxGroupMap> stack = new Stack<>();

        sortedGroupMapPaths.forEach(gmp -> addGroupMap(topGroupMaps, stack, gmp));

        return topGroupMaps;
    }

    /**
     * Orders paths like a lexical sort, except that '/' ranks below every other character,
     * so paths nested under a path come directly after it.
     */
    private static int comparePaths(String a, String b) {
        int n = Math.min(a.length(), b.length());
        for (int i = 0; i < n; i++) {
            char ca = a.charAt(i);
            char cb = b.charAt(i);
            if (ca != cb) {
                if (ca == '/') {
                    return -1;
                }
                if (cb == '/') {
                    return 1;
                }
                return Character.compare(ca, cb);
            }
        }
        // When one path is a prefix of the other, the shorter one comes first, so a parent
        // precedes its descendants.
        return Integer.compare(a.length(), b.length());
    }

    private static void addGroupMap(List<XmlSaxGroupMap> topGroupMaps, Stack<XmlSaxGroupMap> stack, String gmp) {
        if(stack.isEmpty()) {
            XmlSaxGroupMap gm = new XmlSaxGroupMap(gmp);
            topGroupMaps.add(gm);
            stack.push(gm);
        } else {
            XmlSaxGroupMap parent = stack.peek();
            String valuePath = parent._path + ENTRY_VALUE_PATH;
            if(gmp.startsWith(valuePath)) {
                // For parent "/a" and path "/a/entry/value/b", valuePath is "/a/entry/value" and
                // rPath is "b", since the '/' after valuePath is skipped; a path equal to
                // valuePath gives rPath "".
                String rPath = valuePath.length() < gmp.length() ? gmp.substring(valuePath.length() + 1) : "";
                XmlSaxGroupMap gm = new XmlSaxGroupMap(gmp);
                parent.putNestedGroupMap(rPath, gm);
                stack.push(gm);
            } else {
                // The top entry cannot contain this path, so it is popped and the path is tried
                // against the next ancestor; once the stack is empty, the path becomes top-level.
                stack.pop();
                addGroupMap(topGroupMaps, stack, gmp);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[path=");
        builder.append(_path);
        if (_nestedGroupMaps != null) {
            builder.append(", nestedGroupMaps=");
            // Child maps print through their own toString, giving nested output such as [path=/a,
            // nestedGroupMaps={b=[path=/a/entry/value/b]}].
            builder.append(_nestedGroupMaps);
        }
        builder.append("]");
        return builder.toString();
    }

}
