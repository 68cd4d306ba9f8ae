/*
 * Builds EDI configurations and readers. getConfiguration reads the EdiRepConfig, builds an X12 or
 * EDIFACT configuration with per-delimiter defaults, and attaches the main loop model derived from
 * the Avro schema, which the reader's parseEpilog later reads as its main loop. getReader picks
 * the reader class from the configuration's runtime type and sets the EDI namespace and prefix on
 * it. Both create methods return null for a type they do not handle.
 */
package org.talend.transform.io.edi;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.EdiRepConfig;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.edi.edifact.EdifactConfiguration;
import org.talend.transform.io.edi.edifact.EdifactSaxReader;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.x12.X12Configuration;
import org.talend.transform.io.edi.x12.X12SaxReader;

public class EdiSaxReaderFactory implements SaxReaderFactory {

    public EdiSaxReaderFactory() {
    }

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        return createRepConfiguration(elemIOConfig, schema);
    }

    public static RepConfiguration createRepConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        // The element config must hold an EdiRepConfig; the cast fails otherwise.
        EdiRepConfig repConfig = (EdiRepConfig) elemIOConfig.getRepConfig();
        EdiConfiguration ediConfig = create(repConfig);
        ediConfig.setLoop(new EdiSchemaToModel().asLoop(schema));
        return ediConfig;
    }

    public static EdiConfiguration create(EdiRepConfig repConfig) {
        // Each delimiter falls back to its default only when the configured value is null. Any
        // other value must unescape to exactly one character.
        switch (repConfig.getEdiType()) {
        case X12:
            return new X12Configuration().setEncoding(repConfig.getEncoding())
                    .setTrimInput(repConfig.isTrimInput())
                    .setPadOutput(repConfig.isPadOutput())
                    .setSegmentTerminator(unescape("SegmentTerminator", repConfig.getSegmentDelimiter(), '~'))
                    .setElementSeparator(unescape("ElementSeparator", repConfig.getElementDelimiter(), '*'))
                    .setComponentSeparator(unescape("ComponentSeparator", repConfig.getSubElementDelimiter(), ':'))
                    .setRepetitionSeparator(unescape("RepetitionSeparator", repConfig.getRepetitionDelimiter(), '+'))
                    .setTrackSections(repConfig.getTrackSections());
        case EDIFACT:
            return new EdifactConfiguration()
                    .setEncoding(repConfig.getEncoding()).setTrimInput(repConfig.isTrimInput()).setPadOutput(repConfig.isPadOutput())
                    .setSegmentTerminator(unescape("SegmentTerminator", repConfig.getSegmentDelimiter(), '\''))
                    .setElementSeparator(unescape("ElementSeparator", repConfig.getElementDelimiter(), '+'))
                    .setComponentSeparator(unescape("ComponentSeparator", repConfig.getSubElementDelimiter(), ':'))
                    .setRepetitionSeparator(unescape("RepetitionSeparator", repConfig.getRepetitionDelimiter(), '^'))
                    .setDecimalPoint(unescape("DecimalPoint", repConfig.getDecimalChar(), '.'))
                    .setReleaseChar(unescape("ReleaseChar", repConfig.getReleaseChar(), '?'))
                    .setEmitUnaSegment(repConfig.getEdifactIncludeUna());

        default:
            return null;
        }
    }

    /**
     * Worked case: null gives defaultDelim. After unescapeNewline, "" or "ab" throws
     * IllegalArgumentException rather than falling back, while a single character such as "|" is
     * returned as '|'.
     */
    private static char unescape(String delimName, String delim, char defaultDelim) {
        if (delim == null) {
            return defaultDelim;
        }
        delim = StringUtils.unescapeNewline(delim);
        if (delim.isEmpty() || delim.length() > 1) {
            throw new IllegalArgumentException("Invalid delimiter " + delim + "for " + delimName);
        }
        return delim.charAt(0);
    }

    @Override
    public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
        EdiConfiguration ediConfig = (EdiConfiguration) config;
        // The reader class follows the configuration's runtime type, so the configuration must
        // come from create(EdiRepConfig) or be of the same types.
        return create(schema, ediConfig).setXmlNamespace("urn:valtano:rep:edi").setXmlNamespacePrefix("EDI");
    }

    public static EdiSaxReader create(Schema schema, EdiConfiguration config) {
        if (config instanceof X12Configuration) {
            return new X12SaxReader(schema, (X12Configuration) config);
        } else if (config instanceof EdifactConfiguration) {
            return new EdifactSaxReader(schema, (EdifactConfiguration) config);
        }
        return null;
    }

}
