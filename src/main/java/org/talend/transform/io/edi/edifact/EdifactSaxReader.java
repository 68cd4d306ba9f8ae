package org.talend.transform.io.edi.edifact;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiSaxReaderBase;
import org.talend.transform.io.edi.parser.EdiParser;

/**
 * Reads EDIFACT interchanges; a UNA segment at the start gives the delimiters and the release
 * character.
 */
public class EdifactSaxReader extends EdiSaxReaderBase {

	private final EdifactConfiguration _config;

	public EdifactSaxReader(Schema avroSchema, EdifactConfiguration config) {
		super(avroSchema, config);
		// Kept as the EDIFACT type, so createParser can hand the same configuration object to
		// every parser.
		_config = config;
	}

	@Override
	public EdiParser createParser() {
		// A new parser on each call, all sharing this configuration.
		return new EdiParser(_config);
	}
}
