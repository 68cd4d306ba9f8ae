package org.talend.transform.runtime.lib.xquery.saxon;

import com.saxonica.config.ProfessionalConfiguration;

/**
 * Stand-in: with the commercial edition this activates its licence on the configuration. The
 * configuration here is the stand-in built on Saxon-HE, which needs no licence, so this activates
 * nothing and supplies no key.
 */
public class ActivateSaxon {

    private ActivateSaxon() {
    }

    public static void activate(ProfessionalConfiguration config) {
    }
}
