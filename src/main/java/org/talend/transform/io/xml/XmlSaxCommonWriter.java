/*
 * Combines SaxWriter and SaxWriterContextStatus into one XML writer type.
 */
package org.talend.transform.io.xml;

import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterContextStatus;

public interface XmlSaxCommonWriter extends SaxWriter, SaxWriterContextStatus {

}
