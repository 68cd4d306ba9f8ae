package org.talend.transform.common.utils;

import java.util.Base64;
import java.util.HexFormat;

public class BinUtils {

    private static final HexFormat HEX_FORMAT = HexFormat.of().withUpperCase();

    private BinUtils() {
    }

    public static String printBase64Binary(byte[] bytes) {
        // The basic encoder writes one line with no line breaks, unlike the MIME decoder used for
        // parsing.
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are ignored.
     */
    public static byte[] parseBase64Binary(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    /**
     * Upper-case hexadecimal, two digits per byte.
     */
    public static String printHexBinary(byte[] bytes) {
        return HEX_FORMAT.formatHex(bytes);
    }
}
