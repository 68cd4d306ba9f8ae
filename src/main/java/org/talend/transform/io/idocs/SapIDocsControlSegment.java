/*
 * Models the fixed control record of an IDoc, whose native name is always the TABNAM constant.
 * Before writing, write fills each blank header field from one of three sources: the environment,
 * the owning IDoc, or fixed defaults. Creation date and time come from the current clock when
 * neither the field nor the environment supplies them. write then sets the segment's highest
 * position to the control record length and lets the base segment emit the buffer. Header values
 * that are already non-blank are never overwritten.
 */
package org.talend.transform.io.idocs;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.utils.StringUtils;

public class SapIDocsControlSegment extends SapIDocsSegment {

	public static final String TABNAM_VALUE = "EDI_DC40";//$NON-NLS-1$
	public static final int CONTROL_SEGMENT_LEN = 524;
	public static final String DIRECT_VALUE = "2";//$NON-NLS-1$

	public static final String TABNAM_NAME="TABNAM"; //$NON-NLS-1$
	public static final String MANDT_NAME="MANDT"; //$NON-NLS-1$
	public static final String DOCNUM_NAME="DOCNUM"; //$NON-NLS-1$
	public static final String DOCREL_NAME="DOCREL"; //$NON-NLS-1$
	public static final String DIRECT_NAME="DIRECT";  //$NON-NLS-1$
	public static final String IDOCTYP_NAME="IDOCTYP"; //$NON-NLS-1$
	public static final String CIMTYP_NAME="CIMTYP";//$NON-NLS-1$
	public static final String MESTYP_NAME="MESTYP";//$NON-NLS-1$
	public static final String SNDPOR_NAME="SNDPOR";//$NON-NLS-1$
	public static final String SNDPRT_NAME="SNDPRT";  //$NON-NLS-1$
	public static final String SNDPRN_NAME="SNDPRN";//$NON-NLS-1$
	public static final String RCVPOR_NAME="RCVPOR";//$NON-NLS-1$
	public static final String RCVPRT_NAME="RCVPRT";//$NON-NLS-1$
	public static final String RCVPRN_NAME="RCVPRN";//$NON-NLS-1$
	public static final String CREDAT_NAME="CREDAT";//$NON-NLS-1$
	public static final String CRETIM_NAME="CRETIM";//$NON-NLS-1$

	/**
	 * These produce an eight-digit year-month-day string and a six-digit hour-minute-second
	 * string, used as the CREDAT and CRETIM defaults in write.
	 */
	DateFormat _dateformat = new SimpleDateFormat("yyyyMMdd");//$NON-NLS-1$
	DateFormat _timeformat = new SimpleDateFormat("HHmmss");//$NON-NLS-1$

	public SapIDocsControlSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
		super(idoc, environment);
	}

	public void reset() {
		// Resets with -1 as the document number.
		reset(TABNAM_VALUE, -1);
	}

	public void reset(int docnum) {
		super.reset(TABNAM_VALUE, docnum);
	}

	@Override
	public void write(SapIDocsOutputHandler writer) throws IOException {
		// Read once, so the CREDAT and CRETIM defaults both come from the same instant.
		Date today = Calendar.getInstance().getTime();
		
		// Each field is set only when blank, so values already placed by the caller take
		// precedence over the defaults below.
		if (StringUtils.isBlank(getCHAR(TABNAM_NAME)))
			setValue(TABNAM_NAME, TABNAM_VALUE);
		if (StringUtils.isBlank(getCHAR(MANDT_NAME)))
			setValue(MANDT_NAME, getEnvironment().getSapClient());
		if (StringUtils.isBlank(getCHAR(DOCNUM_NAME)))
			setValue(DOCNUM_NAME, getDocnum());
		if (StringUtils.isBlank(getCHAR(DOCREL_NAME)))
			setValue(DOCREL_NAME, getEnvironment().getSapRelease());
		if (StringUtils.isBlank(getCHAR(DIRECT_NAME)))
			setValue(DIRECT_NAME, DIRECT_VALUE);
		if (StringUtils.isBlank(getCHAR(IDOCTYP_NAME)))
			setValue(IDOCTYP_NAME, getIDoc().getIdoctyp());
		if (StringUtils.isBlank(getCHAR(CIMTYP_NAME)))
			setValue(CIMTYP_NAME, getIDoc().getCimtyp());
		if (StringUtils.isBlank(getCHAR(MESTYP_NAME)))
			setValue(MESTYP_NAME, getIDoc().getMestyp());
		if (StringUtils.isBlank(getCHAR(SNDPOR_NAME)))
			setValue(SNDPOR_NAME, getEnvironment().getSapSndpor());
		if (StringUtils.isBlank(getCHAR(SNDPRT_NAME)))
			setValue(SNDPRT_NAME, getEnvironment().getSapSndprt());
		if (StringUtils.isBlank(getCHAR(SNDPRN_NAME)))
			setValue(SNDPRN_NAME, getEnvironment().getSapSndprn());
		if (StringUtils.isBlank(getCHAR(RCVPOR_NAME)))
			setValue(RCVPOR_NAME, getEnvironment().getSapRcvpor());
		if (StringUtils.isBlank(getCHAR(RCVPRT_NAME)))
			setValue(RCVPRT_NAME, getEnvironment().getSapRcvprt());
		if (StringUtils.isBlank(getCHAR(RCVPRN_NAME)))
			setValue(RCVPRN_NAME, getEnvironment().getSapRcvprn());
		// Precedence for the date is the existing field, then the environment value, then today
		// formatted as yyyyMMdd; CRETIM below follows the same order with HHmmss.
		if (StringUtils.isBlank(getCHAR(CREDAT_NAME))) {
			if(StringUtils.isBlank(getEnvironment().getSapCredat()))
				setValue(CREDAT_NAME, _dateformat.format(today));
			else
				setValue(CREDAT_NAME, getEnvironment().getSapCredat());
		}
		if (StringUtils.isBlank(getCHAR(CRETIM_NAME))) {
			if(StringUtils.isBlank(getEnvironment().getSapCretim()))
				setValue(CRETIM_NAME, _timeformat.format(today));
			else
				setValue(CRETIM_NAME, getEnvironment().getSapCretim());
		}

		// Sets the highest position to the fixed control length, 524, before the base write,
		// regardless of which fields were filled.
		setHighestPos(CONTROL_SEGMENT_LEN);

		super.write(writer);
	}

	/**
	 * The schema is ignored because the control segment's name is constant.
	 */
	public String getNativeName(Schema elemSchema) {
		return TABNAM_VALUE;
	}

	public void setNativeNameFromBuffer() {
		//Should be nothing to initialize
	}

	public String getNativeName() {
		return TABNAM_VALUE;
	}

	/**
	 * The schema is matched by its original name equalling EDI_DC40; no buffer content is
	 * compared.
	 */
	public boolean is(Schema elemSchema) {
		String name = AvroSchemaUtils.getOriginalName(elemSchema);
		return TABNAM_VALUE.equals(name);
	}

	/**
	 * Returns false here, whereas data segments return true.
	 */
	public boolean isTrimmableSegment() {
		return false;
	}

}
