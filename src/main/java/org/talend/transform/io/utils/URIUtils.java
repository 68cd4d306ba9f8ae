package org.talend.transform.io.utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class URIUtils {

    /**
     * Gives the absolute file of a "file:" URL or of a path, such as "out.csv", "dir/out.csv" or
     * "C:\dir\out.csv". A URL of another scheme fails.
     */
    public static File toFile(String url) throws IOException {
        URI uri = null;
        try {
            // A Windows path such as "C:\dir\out.csv" fails to parse because of the backslash and
            // is handled as a path.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            // not a URI, so a path
        }
        // A one-letter scheme is a drive letter.
        if (uri == null || uri.getScheme() == null || uri.getScheme().length() == 1) {
            return new File(url).getAbsoluteFile();
        }
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("Not a file URL: " + url);
        }
        if (uri.isOpaque()) {
            // "file:out.csv" names a path relative to the working directory.
            return new File(uri.getSchemeSpecificPart()).getAbsoluteFile();
        }
        try {
            // new File(URI) rejects a URI with an authority, query or fragment; that becomes an
            // IOException.
            return new File(uri);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid file URL: " + url, e);
        }
    }
}
