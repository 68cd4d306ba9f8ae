package org.talend.transform.io.edi.x12;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiSaxReaderBase;
import org.talend.transform.io.edi.model.EdiElement;
import org.talend.transform.io.edi.model.EdiModel;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.parser.EdiParser;

/**
 * Reads X12 interchanges; the ISA segment gives the delimiters. A date/time period (element 1251)
 * is read in the format named by the element 1250 of its segment and given in ISO form, a range
 * as "start/end".
 */
public class X12SaxReader extends EdiSaxReaderBase {

	private static final String FORMAT_QUALIFIER_REF = "1250";

	private static final String DATE_TIME_PERIOD_REF = "1251";

	private final X12Configuration _config;

	public X12SaxReader(Schema avroSchema, X12Configuration config) {
		super(avroSchema, config);
		_config = config;
	}

	@Override
	public EdiParser createParser() {
		return new EdiParser(_config);
	}

	@Override
	public void setSimpleElementValue(EdiSimpleElement element, String value) {
		// Only the 1251 element depends on another element of its segment.
		if (DATE_TIME_PERIOD_REF.equals(element.getRef())) {
			String format = getFormatQualifier(element.getParent());
			// Without a format value the text is set as read.
			if (format != null) {
				try {
					value = X12DateConverter.c1251Datefrom(value, format).toString();
				} catch (Exception e) {
					convertionWarning(element, value, e);
					return;
				}
			}
		}
		super.setSimpleElementValue(element, value);
	}

	/**
	 * The value of the 1250 element of the segment, null when there is none.
	 */
	private String getFormatQualifier(EdiModel parent) {
		// A 1251 element whose parent is not a segment gets no format.
		if (!(parent instanceof EdiSegment)) {
			return null;
		}
		// 1-based position of the sibling, used when it has no sequence number of its own.
		int position = 1;
		for (EdiElement sibling : ((EdiSegment) parent).getElements()) {
			if (sibling instanceof EdiSimpleElement && FORMAT_QUALIFIER_REF.equals(((EdiSimpleElement) sibling).getRef())) {
				int sequenceNo = sibling.getSequenceNo();
				// A positive sequence number is mapped with sequenceIdToIndex; otherwise the
				// position in the element list is used.
				String format = getParsedSegment().getValue(sequenceNo > 0 ? sequenceIdToIndex(sequenceNo) : position);
				// An empty format counts as none; spaces around a format are removed.
				return format == null || format.isEmpty() ? null : format.trim();
			}
			position++;
		}
		return null;
	}
}
