/*
 * Turns an element's COBOL representation settings into a CobolConfiguration, then builds COBOL
 * SAX readers from that configuration. getConfiguration must run first, because getReader only
 * accepts the configuration type it produces.
 */
package org.talend.transform.io.cobol;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.CobolRepConfig;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * Factory to create {@link CobolSaxReader}
 */
public class CobolSaxReaderFactory implements SaxReaderFactory {

    @Override
    public RepConfiguration getConfiguration(final ElementIOConfig elemIOConfig, final Schema schema) {
        // The cast fails with a ClassCastException unless the element's representation config is a
        // CobolRepConfig.
        CobolRepConfig repConfig = (CobolRepConfig) elemIOConfig.getRepConfig();

        // A null encoding falls back to the platform default charset, and an unknown encoding name
        // makes Charset.forName throw. Every other option is copied from the representation config
        // unchanged, including the decimal leniency flags, the large OCCURS threshold and the
        // input format flags.
        return new CobolConfiguration() //
                .setCharset(repConfig.getEncoding() == null ? Charset.defaultCharset() : Charset.forName(repConfig.getEncoding())) //
                .setByteOrder(repConfig.getByteOrder()) //
                .setTrimInput(repConfig.isTrimInput()) //
                .setAllowSpacesForPackedDecimals(repConfig.getAllowSpacesForPackedDecimals()) //
                .setPadDecimalsOnReadWithLeadingZeroes(repConfig.getPadDecimalsOnReadWithLeadingZeroes()) //
                .setAllowAnyCharForDisplayDecimals(repConfig.getAllowAnyCharForDisplayDecimals()) //
                .setAllowAnyCharForZonedDecimals(repConfig.getAllowAnyCharForZonedDecimals()) //
                .setAllowAnyCharForPackedDecimals(repConfig.getAllowAnyCharForPackedDecimals()) //
                .setLargeOccursErrorThreshold(repConfig.getLargeOccursErrorThreshold()) //
                .setInputVariableBlockedFormat(repConfig.getInputVariableBlockedFormat()) //
                .setInputReplaceAllCRLFWithLF(repConfig.getInputReplaceAllCRLFWithLF()) //
                .setInputAcceptEarlyEndOfFile(repConfig.getInputAcceptEarlyEndOfFile()) //
                .setInputApplyDefaultChoiceStrategyToAllAlternatives(repConfig.getInputApplyDefaultChoiceStrategyToAllAlternatives()) //
                .setUseDSELForExpressions(repConfig.useDSELForExpressions());
    }

    @Override
    public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
        // Requires a CobolConfiguration, normally the one returned by getConfiguration; any other
        // RepConfiguration fails the cast. Each reader gets the same fixed XML namespace with the
        // prefix "Cobol".
        return new CobolSaxReader(schema, (CobolConfiguration) config) //
                .setXmlNamespace("urn:valtano:rep:cobol") //
                .setXmlNamespacePrefix("Cobol");
    }

}
