/*
 * Writer that drops SAX events through DefaultHandler's empty methods, keeps no error handler and
 * reports no configuration.
 */
package org.talend.transform.io;

import org.xml.sax.helpers.DefaultHandler;

public class DummyWriter extends DefaultHandler implements SaxWriter {
	@Override
	public void setErrorHandler(SaxWriterErrorHandler e) {

	}

	@Override
	public SaxWriterErrorHandler getErrorHandler() {
		return null;
	}

	@Override
	public RepConfiguration getRepConfiguration() {
		return null;
	}
}
