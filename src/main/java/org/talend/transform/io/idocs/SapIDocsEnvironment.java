package org.talend.transform.io.idocs;

import java.util.Collections;
import java.util.Map;

/**
 * SAP system values taken from the execution properties; they fill the control and data record
 * fields that a written IDoc leaves blank.
 */
public class SapIDocsEnvironment {

    /**
     * Keys looked up in the execution properties; a value of any type is read through its toString
     * text.
     */
    public static final String SAP_CLIENT = "sap.client"; //$NON-NLS-1$
    public static final String SAP_RELEASE = "sap.release"; //$NON-NLS-1$
    public static final String SAP_SNDPOR = "sap.sndpor"; //$NON-NLS-1$
    public static final String SAP_SNDPRT = "sap.sndprt"; //$NON-NLS-1$
    public static final String SAP_SNDPRN = "sap.sndprn"; //$NON-NLS-1$
    public static final String SAP_RCVPOR = "sap.rcvpor"; //$NON-NLS-1$
    public static final String SAP_RCVPRT = "sap.rcvprt"; //$NON-NLS-1$
    public static final String SAP_RCVPRN = "sap.rcvprn"; //$NON-NLS-1$
    public static final String SAP_CREDAT = "sap.credat"; //$NON-NLS-1$
    public static final String SAP_CRETIM = "sap.cretim"; //$NON-NLS-1$

    private final Map<String, Object> _props;

    /**
     * The map is kept as given, so later changes to it are seen by the getters.
     */
    public SapIDocsEnvironment(Map<String, Object> props) {
        // A null map counts as empty, so every getter then returns null.
        _props = props == null ? Collections.<String, Object> emptyMap() : props;
    }

    /**
     * @return the property as text, null when it is not set
     */
    private String get(String name) {
        Object value = _props.get(name);
        // A non-String value such as a number gives its toString text; only a missing key or a
        // null value gives null.
        return value == null ? null : value.toString();
    }

    public String getSapClient() {
        return get(SAP_CLIENT);
    }

    public String getSapRelease() {
        return get(SAP_RELEASE);
    }

    public String getSapSndpor() {
        return get(SAP_SNDPOR);
    }

    public String getSapSndprt() {
        return get(SAP_SNDPRT);
    }

    public String getSapSndprn() {
        return get(SAP_SNDPRN);
    }

    public String getSapRcvpor() {
        return get(SAP_RCVPOR);
    }

    public String getSapRcvprt() {
        return get(SAP_RCVPRT);
    }

    public String getSapRcvprn() {
        return get(SAP_RCVPRN);
    }

    public String getSapCredat() {
        return get(SAP_CREDAT);
    }

    public String getSapCretim() {
        return get(SAP_CRETIM);
    }
}
