/*
 * Splits IDoc type resource names into IDOCTYP and CIMTYP, builds structure names made only of
 * letters, digits and underscores, and strips an IDoc prefix from descriptions. All members are
 * static and keep no state. The dot separator links toIDocId and toIDocStructName: the first
 * splits at the last dot, and the second joins with it.
 */
package org.talend.transform.io.idocs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.transform.common.utils.StringUtils;

public class SapIDocsNamingUtils {

    private static final String IDOC_EXTENSION_NAME_SEP = ".";

    private static final Pattern STRUCTURE_NAME_INVALID_CHARS_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");

    /**
     * Used with matches(), so the whole description must fit. The prefix is case-insensitive with
     * an optional colon or hyphen, and the lazy group still runs to the end of the string. Since
     * the dot does not cross line breaks, a multiline description does not match.
     */
    private static final Pattern IDOC_DESCRIPTION_PATTERN = Pattern.compile("\\s*IDoc\\s*[:\\-]?\\s*(.*?)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Split an IDoc type resource name into its IDOCTYP and CIMTYP parts.
     * 
     * @param idocTypeResourceName
     * @return an array holding the IDOCTYP and the CIMTYP (the latter may be null)
     */
    public static String[] toIDocId(String idocTypeResourceName) {
        String[] idocId = new String[2];
        if (idocTypeResourceName == null) {
            return idocId;
        }

        // Splits at the last dot, so A.B.C yields A.B and C.
        int pos = idocTypeResourceName.lastIndexOf(IDOC_EXTENSION_NAME_SEP);
        if (pos < 0) {
            idocId[0] = idocTypeResourceName;
            return idocId;
        }

        // A leading dot yields only an IDOCTYP, e.g. .ZEXT gives ZEXT and a null CIMTYP; a
        // trailing dot gives an empty CIMTYP.
        if (pos == 0) {
            idocId[0] = idocTypeResourceName.substring(1);
            return idocId;
        }

        idocId[0] = idocTypeResourceName.substring(0, pos);
        idocId[1] = idocTypeResourceName.substring(pos + 1);
        return idocId;
    }

    public static String toIDocStructName(String name, String extensionName) {
        // A null extension adds no separator; e.g. ORDERS05 and Z-EXT give ORDERS05.Z_EXT.
        return toValidStructName(name) + ((extensionName == null) ? "" : (IDOC_EXTENSION_NAME_SEP + toValidStructName(extensionName)));
    }

    public static String toIDocStructName(String name, String sapRelease, String extensionName) {
        // The release is put in square brackets unchanged, before the dot and the extension.
        return toValidStructName(name) + ((sapRelease == null) ? "" : "[" + sapRelease + "]")
                + ((extensionName == null) ? "" : (IDOC_EXTENSION_NAME_SEP + toValidStructName(extensionName)));
    }

    public static String toValidStructName(String hint) {
        if (hint == null) {
            return null;
        }
        // Each disallowed character becomes one underscore, e.g. A B-C gives A_B_C.
        return STRUCTURE_NAME_INVALID_CHARS_PATTERN.matcher(hint).replaceAll("_");
    }

    /**
     * Strip a leading "IDoc" prefix from the description and capitalize it.
     */
    public static String normalizeDescription(String description) {
        if (description == null) {
            return "";
        }

        Matcher m = IDOC_DESCRIPTION_PATTERN.matcher(description);

        // Example: "IDoc - purchase order" matches and becomes "purchase order" before
        // capitalizing; text without the prefix is capitalized as it stands.
        return StringUtils.capitalize(m.matches() ? m.group(1) : description);
    }
}
