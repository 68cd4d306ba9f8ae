package org.talend.maplang.mql.interpreter.schema;

/**
 * The path of the values of a schema from the root of the input (e.g. "input.rows.age"). The items
 * of an array have the path of the array.
 */
public class SchemaPath {

    private final String path;

    public SchemaPath(String path) {
        this.path = path;
    }

    /**
     * @return true when the given path is this path
     */
    public boolean matches(String otherPath) {
        // A null other path never matches.
        return path.equals(otherPath);
    }

    /**
     * @return true when the given path goes below this path (e.g. "input.rows.age" or
     *         "input.rows[0]" below "input.rows")
     */
    public boolean isRootOf(String otherPath) {
        // A prefix match alone is not enough: "input.rowsX" starts with "input.rows" but is not
        // below it, so the next character must be '.' or '['. A path is never below itself.
        if (otherPath.length() <= path.length() || !otherPath.startsWith(path)) {
            return false;
        }
        char next = otherPath.charAt(path.length());
        return next == '.' || next == '[';
    }

    /**
     * @return the part of a path below this path: "age" for "input.rows.age", "[0]" for
     *         "input.rows[0]" (see {@link #isRootOf(String)})
     */
    public String getRelativePath(String otherPath) {
        // Expects a path for which isRootOf is true. A leading '.' is dropped but a '[' is kept,
        // so "input.rows[0]" gives "[0]".
        String relativePath = otherPath.substring(path.length());
        return relativePath.startsWith(".") ? relativePath.substring(1) : relativePath;
    }

    @Override
    public String toString() {
        return path;
    }
}
