/*
 * A content handler that can also report the representation configuration currently in effect.
 */
package org.talend.transform.io;

import org.xml.sax.ContentHandler;

public interface RepProviderContentHandler extends ContentHandler {

    RepConfiguration getCurrentRepConfiguration();

}
