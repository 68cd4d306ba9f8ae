package org.talend.transform.io.cobol;

/**
 * A conversion warning met while reading, kept with the locations where it happened until it is
 * reported.
 */
public class CobolSaxReaderWarning {

    private static final String MSG_ID = "CobolSaxReader.ConversionWarning"; //$NON-NLS-1$

    /**
     * The locations are strings taken when the warning was met, so later moves of the reader do
     * not change them.
     */
    private final String _msg;
    private final String _avroLocation;
    private final String _cobolLocation;

    public CobolSaxReaderWarning(String msg, String avroLocation, String cobolLocation) {
        _msg = msg;
        _avroLocation = avroLocation;
        _cobolLocation = cobolLocation;
    }

    /**
     * Key of the message in this package's bundle.
     */
    public String getMsgId() {
        return MSG_ID;
    }

    public String getCobolLocation() {
        return _cobolLocation;
    }

    /**
     * Arguments of the message, after the offset and COBOL location the reader puts first.
     */
    public String[] getArgs() {
        // A new array on each call, so callers may change it.
        return new String[] { _msg, _avroLocation };
    }
}
