/*
 * Writes Avro data as a COBOL byte stream: each primitive value arrives as characters, is
 * converted by a CobolConverter into the encoding its schema names, and is appended to the output
 * stream. Record, dimension and map events write nothing, so the output is the field encodings one
 * after another. If a primitive ends without a value, a default is written instead. Conversion
 * errors throw SaxWriterException, conversion warnings become writer warnings, and endWriter
 * closes the stream.
 */
package org.talend.transform.io.cobol;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaCobolUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.cobol.CobolConverter;
import org.talend.transform.cobol.ConversionErrorListener;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.schema.SchemaCobolConstants;

/**
 * SAX like writer for Cobol Representation
 */
public class CobolSaxWriter extends AbstractSaxWriter {

    private static final Logger _log = LoggerFactory.getLogger(CobolSaxWriter.class);

    /**
     * Encodes values as COBOL bytes; its listener turns conversion errors into exceptions and
     * warnings into writer warnings.
     */
    private final CobolConverter _converter;
    private final OutputStream _outputStream;
    /**
     * Set when a primitive starts and cleared when its value is written, so endPrimitive can tell
     * a primitive that got no value.
     */
    private boolean _defaultValueRequired;

    /**
     * Start time of the write, used only for the duration in the debug log.
     */
    private long _startTime;

    /**
     * Creates a COBOL writer from a schema and configuration
     *
     * @param schema
     *            describing the Avro data
     * @param outputStream
     *            the destination stream
     * @param config
     *            user configuration determining COBOL representation options
     */
    public CobolSaxWriter(Schema schema, final OutputStream outputStream, CobolConfiguration config) {
        super(schema, config);

        // A null stream is rejected before the converter is built.
        if (outputStream == null) {
            throw new IllegalArgumentException(Messages.getMessage("CobolSaxWriter.NoOutputStream"));
        }

        this._outputStream = outputStream;

        this._converter = new CobolConverter(config, new ConversionWarningErrorConsumer());
    }

    @Override
    public void startWriter() {
        if (_log.isDebugEnabled()) {
            _log.debug("Writing " + getRootSchema().getName() + " started");
        }

        _startTime = System.currentTimeMillis();
    }

    @Override
    public void endWriter() {
        long endTime = System.currentTimeMillis();
        if (_log.isDebugEnabled()) {
            _log.debug("Writing " + getRootSchema().getName() + " end. Duration " + (endTime - _startTime) + "ms");
        }

        try {
            // endWriter closes the stream it was given, so the caller cannot write to it
            // afterwards.
            _outputStream.close();
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("CobolSaxWriter.IOException"), this, e);
        }
    }

    /**
     * Structure events produce no bytes, since only primitive fields are written to the output.
     */
    @Override
    public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo arg1) {
        // NO OP
    }

    @Override
    public void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo arg1) {
        // NO OP
    }

    @Override
    public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo arg1) {
        // NO OP
    }

    @Override
    public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo arg1) {
        // NO OP
    }

    @Override
    public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo arg1) {
        // NO OP
    }

    @Override
    public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo arg1) {
        // NO OP
    }

    @Override
    public void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        _defaultValueRequired = true;
    }

    @Override
    public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // A primitive that received no value is still written, as zero or an empty string, so the
        // fields after it are not shifted.
        if (_defaultValueRequired) {
            writePrimitiveDefault(schema);
        }
    }

    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len, SaxWriterEventInfo.ParentInfo parentInfo) {
        // The first matching type wins; anything not matched is written as a PIC X string.
        if (AvroSchemaUtils.isDecimal(schema)) {
            writeDecimal(schema, chars, start, len);
        } else if (AvroSchemaCobolUtils.isCobolBinary(schema)) {
            writeBinary(schema, chars, start, len);
        } else if (AvroSchemaUtils.isFloat(schema) || AvroSchemaUtils.isDouble(schema)) {
            writeFloat(schema, chars, start, len);
        } else if (AvroSchemaUtils.isFixed(schema)) {
            writeFixed(schema, chars, start, len);
        } else {
            writeString(schema, chars, start, len);
        }

        _defaultValueRequired = false;
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        // Fields carry no markers in the output, so they must arrive in schema order.
        return false;
    }

    private void writePrimitiveDefault(Schema schema) {
        if (AvroSchemaUtils.isDecimal(schema)) {
            writeDecimal(schema, "0".toCharArray(), 0, 1);
        } else if (AvroSchemaCobolUtils.isCobolBinary(schema)) {
            writeBinary(schema, "0".toCharArray(), 0, 1);
        } else if (AvroSchemaUtils.isFloat(schema) || AvroSchemaUtils.isDouble(schema)) {
            writeFloat(schema, "0".toCharArray(), 0, 1);
        } else if (AvroSchemaUtils.isFixed(schema)) {
            writeFixed(schema, "0".toCharArray(), 0, 1);
        } else {
            // Strings default to an empty value, which the converter receives together with the
            // field size.
            writeString(schema, "".toCharArray(), 0, 0);
        }
    }

    private void writeDecimal(Schema schema, char[] chars, int start, int len) {
        int size = getCobolSize(schema);
        boolean signed = AvroSchemaCobolUtils.getCobolSigned(schema);
        boolean bwz = AvroSchemaCobolUtils.isCobolBlankWhenZero(schema);

        int scale = AvroSchemaUtils.getDecimalScale(schema);

        byte[] decb = null;

        BigDecimal dec;
        try {
            // The text must be a BigDecimal literal such as "-12.50"; anything else becomes a
            // SaxWriterException.
            dec = new BigDecimal(chars, start, len);
        } catch (NumberFormatException e) {
            throw new SaxWriterException(Messages.getMessage("CobolSaxWriter.NotABigDecimal"), this, e);
        }

        switch (AvroSchemaCobolUtils.getCobolDecimalType(schema)) {
        case DISPLAY:
            decb = _converter.getDisplayDec().asDisplay(dec, size, scale, bwz);
            break;

        case ZONED: {
            // A separate sign location takes precedence. Without one, the overpunch location is
            // used. The sign is leading only when the location is LEADING, and trailing otherwise,
            // including when no location is set.
            SchemaCobolConstants.CobolDecimalSignLocation sloc = AvroSchemaCobolUtils.getCobolSeparateDecimalSignLocation(schema);
            if (sloc != null) {
                decb = _converter.getZonedDec().asZoned(dec, size, scale, signed, true,
                        sloc == SchemaCobolConstants.CobolDecimalSignLocation.LEADING);
            } else {
                sloc = AvroSchemaCobolUtils.getCobolOverpunchDecimalSignLocation(schema);
                decb = _converter.getZonedDec().asZoned(dec, size, scale, signed, false,
                        sloc == SchemaCobolConstants.CobolDecimalSignLocation.LEADING);
            }
            break;
        }

        case PACKED:
            decb = _converter.getPackedDec().asPacked(dec, size, scale, signed);
            break;

        default:
            break;
        }

        write(decb);
    }

    private void writeBinary(Schema schema, char[] chars, int start, int len) {
        int size = getCobolSize(schema);

        byte[] binb = null;
        // INT schemas parse as int and every other type here as long; both go to the same binary
        // encoder with the field size.
        if (schema.getType() == Schema.Type.INT) {
            int value = Integer.parseInt(new String(chars, start, len));
            binb = _converter.getBinaryInt().asBinary(value, size);
        } else { // LONG
            long value = Long.parseLong(new String(chars, start, len));
            binb = _converter.getBinaryInt().asBinary(value, size);
        }

        write(binb);
    }

    private void writeString(Schema schema, char[] chars, int start, int len) {
        int size = getCobolSize(schema);

        byte[] strb = _converter.getString().asPicX(new String(chars, start, len), size);

        write(strb);
    }

    private void writeFixed(Schema schema, char[] chars, int start, int len) {
        int size = getCobolSize(schema);

        byte[] fixed = _converter.getBytes().asBytes(size, chars, start, len);

        write(fixed);
    }

    private void writeFloat(Schema schema, char[] chars, int start, int len) {
        byte[] flb = null;
        // FLOAT becomes COMP-1 and any other type becomes COMP-2; neither uses the COBOL field
        // size.
        switch (schema.getType()) {
        case FLOAT: {
            float fValue = Float.parseFloat(new String(chars, start, len));
            flb = _converter.getFloat().asComp1(fValue);
            break;
        }
        default: {
            double dValue = Double.parseDouble(new String(chars, start, len));
            flb = _converter.getFloat().asComp2(dValue);
            break;
        }
        }

        write(flb);
    }

    private void write(byte[] data) {
        try {
            _outputStream.write(data);
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("CobolSaxWriter.IOException"), this, e);
        }
    }

    private int getCobolSize(Schema schema) {
        int size = AvroSchemaCobolUtils.getCobolSize(schema);
        // A zero or negative size means the schema gives no usable COBOL length, so the write
        // stops with the schema text in the message.
        if (size <= 0) {
            throw new SaxWriterException(Messages.getMessage("CobolSaxWriter.InvalidMinLength", schema.toString()), this);
        }
        return size;
    }

    public class ConversionWarningErrorConsumer implements ConversionErrorListener {

        @Override
        public void warning(String msg) {
            // Converter warnings are signalled as writer warnings with code 307 and writing goes
            // on.
            CobolSaxWriter.this.signalWarning(307, msg);
        }

        @Override
        public void error(String msg) {
            // Converter errors throw, which aborts the write of the current value.
            throw new SaxWriterException(Messages.getMessage("CobolSaxWriter.UnableToConvertToCobol", msg), CobolSaxWriter.this);
        }

    }

}
