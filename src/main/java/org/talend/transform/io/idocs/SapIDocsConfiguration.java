package org.talend.transform.io.idocs;

import org.talend.transform.io.RepConfiguration;

/**
 * Settings of the SAP IDoc representation: the encoding of the text and the IDoc type names that
 * override those derived from the schema.
 */
public class SapIDocsConfiguration implements RepConfiguration {

    /**
     * UTF-8 is used when no encoding is set; getEncodingOrDefault makes that choice, so the field
     * itself may stay null.
     */
    private static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

    private String _encoding;

    /**
     * A null or blank type name here lets SapIDocsIDoc use the name it derives from the schema's
     * root name.
     */
    private String _idoctyp;

    private String _cimtyp;

    private String _mestyp;

    public SapIDocsConfiguration setEncoding(String encoding) {
        _encoding = encoding;
        return this;
    }

    /**
     * UTF-8 when no encoding is set.
     */
    public String getEncodingOrDefault() {
        return _encoding == null ? DEFAULT_ENCODING : _encoding;
    }

    public String getIdoctyp() {
        return _idoctyp;
    }

    public SapIDocsConfiguration setIdoctyp(String idoctyp) {
        _idoctyp = idoctyp;
        return this;
    }

    public String getCimtyp() {
        return _cimtyp;
    }

    public SapIDocsConfiguration setCimtyp(String cimtyp) {
        _cimtyp = cimtyp;
        return this;
    }

    public String getMestyp() {
        return _mestyp;
    }

    public SapIDocsConfiguration setMestyp(String mestyp) {
        _mestyp = mestyp;
        return this;
    }
}
