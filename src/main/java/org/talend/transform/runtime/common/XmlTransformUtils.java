package org.talend.transform.runtime.common;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

/**
 * XML transformations through JAXP.
 */
public class XmlTransformUtils {

	private XmlTransformUtils() {
	}

	/**
	 * Copies the source into the result unchanged.
	 */
	public static void transform(Source source, Result result) throws TransformerException {
		// A new factory and identity transformer are built on every call; nothing is cached
		// between calls.
		TransformerFactory.newInstance().newTransformer().transform(source, result);
	}
}
