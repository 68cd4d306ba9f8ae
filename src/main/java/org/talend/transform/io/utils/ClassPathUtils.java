/*
 * Loads a class path resource through the given class loader and decodes all of its bytes with the
 * named encoding into one string.
 */
package org.talend.transform.io.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ClassPathUtils {

    /**
     * Reads a whole class path resource as text.
     */
    public static String getAsString(ClassLoader cl, String path, String encoding) throws IOException {
        try (InputStream is = cl.getResourceAsStream(path)) {
            // A missing resource becomes a FileNotFoundException that names the path.
            if (is == null) {
                throw new FileNotFoundException(path);
            }
            return new String(is.readAllBytes(), encoding);
        }
    }
}
