/*
 * Models an IDoc data segment. Its native name comes from the initiator attached to its schema's
 * first field, SEGNAM. reset stores the document number plus the segnum, psgnum and hlevel values.
 * write copies any of these, and the environment's client, into header fields still blank, then
 * delegates to the base write. A schema matches the segment when its initiator equals the start of
 * the segment buffer.
 */
package org.talend.transform.io.idocs;

import java.io.IOException;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaFlatUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.utils.StringUtils;

public class SapIDocsDataSegment extends SapIDocsSegment {

	public static final String SEGNAM_NAME="SEGNAM"; //$NON-NLS-1$
	public static final String MANDT_NAME="MANDT"; //$NON-NLS-1$
	public static final String DOCNUM_NAME="DOCNUM"; //$NON-NLS-1$
	public static final String SEGNUM_NAME="SEGNUM"; //$NON-NLS-1$
	public static final String PSGNUM_NAME="PSGNUM"; //$NON-NLS-1$
	public static final String HLEVEL_NAME="HLEVEL"; //$NON-NLS-1$

	private String _nativeName;
	private int _segnum;
	private int _psgnum;
	private int _hlevel;

	public SapIDocsDataSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
		super(idoc, environment);
	}

	/**
	 * The values stored here are what write later uses for blank SEGNUM, PSGNUM and HLEVEL fields.
	 */
	public void reset(String segElemName, String segNativeName, int docnum, int segnum, int psgnum, int hlevel) {
		super.reset(segElemName, docnum);
		_nativeName = segNativeName;
		_segnum = segnum;
		_psgnum = psgnum;
		_hlevel = hlevel;
	}

	@Override
	public void write(SapIDocsOutputHandler writer) throws IOException {
		// Only blank fields are filled, so values the caller already placed take precedence.
		if(StringUtils.isBlank(getCHAR(SEGNAM_NAME))) {
			setValue(SEGNAM_NAME, getNativeName());
		}
		if(StringUtils.isBlank(getCHAR(MANDT_NAME))) {
			setValue(MANDT_NAME, getEnvironment().getSapClient());
		}
		if(StringUtils.isBlank(getCHAR(DOCNUM_NAME))) {
			setValue(DOCNUM_NAME, getDocnum());
		}
		if(StringUtils.isBlank(getCHAR(SEGNUM_NAME))) {
			setValue(SEGNUM_NAME, getSegnum());
		}
		if(StringUtils.isBlank(getCHAR(PSGNUM_NAME))) {
			setValue(PSGNUM_NAME, getPsgnum());
		}
		if (StringUtils.isBlank(getCHAR(HLEVEL_NAME))) {
			setValue(HLEVEL_NAME, getHlevel());
		}

		super.write(writer);
	}

	/**
	 * Derives the name from schema metadata rather than the buffer. The record must have fields,
	 * the first must originally be named SEGNAM, and that field's schema must carry a non-blank
	 * initiator. The initiator is returned trimmed; each failed check throws
	 * SapIDocsSyntaxException.
	 */
	public String getNativeName(Schema elemSchema) {
		if (!AvroSchemaUtils.isRecord(elemSchema) || elemSchema.getFields().size() == 0) {
			throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.SegmentWithNoChildren", elemSchema));//$NON-NLS-1$ // first child doesn't exist
		}
		Schema.Field segNameField = elemSchema.getFields().get(0);
		String segName = AvroSchemaUtils.getOriginalName(segNameField);
		if (!SEGNAM_NAME.equals(segName)) {  // first child is not referenced to SEGNAM
			throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.FirstSegmentChildNotSegmentName", elemSchema));//$NON-NLS-1$
		}
		String initiator = AvroSchemaFlatUtils.getInitiator(segNameField.schema());
		if(StringUtils.isBlank(initiator)) {
			throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.SegNameWithoutInitiator", elemSchema));//$NON-NLS-1$
		}
		return initiator.trim();
	}

	public void setNativeNameFromBuffer() {
		// Takes the first 30 buffer characters as the name, so the buffer must hold at least 30 or
		// the String constructor throws.
		_nativeName = new String(getBuffer(), 0, 30).trim();//Trim white characters and non printed characters
	}

	public String getNativeName() {
		return _nativeName;
	}

	public boolean is(Schema elemSchema) {
		return initiatorEquals(getNativeName(elemSchema));
	}

	/**
	 * A blank initiator never matches, and one longer than the buffer is a syntax error. Otherwise
	 * this is a prefix test: "SEG1" matches a buffer starting "SEG1  ...".
	 */
	private boolean initiatorEquals(String initiator) {
		if(StringUtils.isBlank(initiator)) {
			return false;
		}
		if(initiator.length() > getBuffer().length) {
			//should have been done at compile time
			throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.InitiatorTooLarge"));//$NON-NLS-1$
		}
		return initiator.equals(new String(getBuffer(), 0, initiator.length()));
	}

	public int getSegnum() {
		return _segnum;
	}

	public int getPsgnum() {
		return _psgnum;
	}

	public int getHlevel() {
		return _hlevel;
	}

	/**
	 * Returns true here, whereas the control segment returns false.
	 */
	public boolean isTrimmableSegment() {
		return true;
	}
}
