/*
 * Turns the flat representation settings of an element IO config into a FlatConfiguration and
 * checks it by building the element tree against the Avro schema. The builder reports its problems
 * into a list rather than throwing, and those errors are joined into one message and raised as a
 * MapConfigurationException. Byte order names are mapped to ByteOrder constants along the way.
 */
package org.talend.transform.io.flat;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.FlatRepConfig;
import org.talend.transform.runtime.common.MapConfigurationException;

public abstract class FlatSaxFactoryBase {

    /**
     * Creates a Configuration that can be used with a Factory
     *
     * @param elemIOConfig
     * @param schema
     * @param forReading
     * @return the FlatConfiguration built from the representation settings
     */
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema, boolean forReading) {

        // The rep config must be a FlatRepConfig or the cast throws ClassCastException.
        FlatRepConfig repConfig = (FlatRepConfig) elemIOConfig.getRepConfig();
        // Each setting is copied as is, except the byte order name, which getByteOrder converts
        // and which throws before any build is attempted if it is not recognized.
        FlatConfiguration config = new FlatConfiguration().setEncoding(repConfig.getEncoding())
                .setBinaryEncodeDecimals(repConfig.getBinaryEncodeDecimals())
                .setBinaryPhysicalEncoding(repConfig.getBinaryPhysicalEncoding())
                .setIgnoreAmbiguousInitTerms(repConfig.getIgnoreAmbiguousInitTerms())
                .setNumRowsSkip(repConfig.getNumRowsSkip()).setTruncatable(repConfig.getTruncatable())
                .setNewLineType(repConfig.getNewLineType()).setUserSpecifiedNewLine(repConfig.getUserSpecifiedNewLine())
                .setPositional(repConfig.getPositional()).setPadOccurs(repConfig.getPadOccurs())
                .setTrimInput(repConfig.isTrimInput())
                .setOutputDelimitedHeaderUsePathNames(repConfig.getOutputDelimitedHeaderUsePathNames())
                .setOutputDelimitedHeader(repConfig.getOutputDelimitedHeader())
                .setPadOutputAsDelimited(repConfig.getPadOutputAsDelimited())
                .setOutputDelimiter(repConfig.getOutputDelimiter())
                .setOutputAsDelimited(repConfig.getOutputAsDelimited())
                .setByteOrder(getByteOrder(repConfig.getByteOrder()))
                .setUseDSELForExpressions(repConfig.useDSELForExpressions());

        // The builder appends errors here during build instead of stopping at the first one.
        List<FlatElemBuilderError> buildErrors = new ArrayList<>();

        FlatElemBuilder newBbuilder = new FlatElemBuilder(config, buildErrors, schema);

        newBbuilder.build(forReading);

        String errorMessage = null;
        for (FlatElemBuilderError ebError : buildErrors) {
            // The error texts are joined with single spaces, so errors "A" and "B" give "A B".
            errorMessage = (errorMessage == null) ? ebError.getErrorText() : errorMessage + " " + ebError.getErrorText();
        }

        // The configuration is returned only when the build reported no errors.
        if (errorMessage != null) {
            throw new MapConfigurationException(errorMessage);
        }

        return config;
    }

    /**
     * Returns the ByteOrder named by the given string
     *
     * @param order
     * @return
     */
    public ByteOrder getByteOrder(String order) {

        // Compares against the constants' names "BIG_ENDIAN" and "LITTLE_ENDIAN" exactly and
        // case-sensitively; any other value, null included, throws IllegalArgumentException.
        if (ByteOrder.BIG_ENDIAN.toString().equals(order)) {
            return ByteOrder.BIG_ENDIAN;
        } else if (ByteOrder.LITTLE_ENDIAN.toString().equals(order)) {
            return ByteOrder.LITTLE_ENDIAN;
        }
        throw new java.lang.IllegalArgumentException(String.format("'%s' is not a valid byte order", order));

    }

}
