/*
 * Reads flat text through FlatSaxReaderFactory and writes it as XML, or back as flat text, through
 * SaxPipe, then compares the output. Schemas are written with single quotes and become JSON when
 * these are swapped for double quotes. FlatRepConfig settings come from a JSON object that flat
 * builds. The tests cover delimited and positional rows, skipped rows, a byte-buffer window, and
 * packed, zoned and blank-when-zero decimals. They also cover date and time formats, error numbers
 * on bad input, and a record made optional by an expression.
 */
package org.talend.transform.io.flat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.talend.transform.io.SaxPipe.element;
import static org.talend.transform.io.SaxPipe.run;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.config.FlatRepConfig;
import org.talend.transform.io.config.XmlRepConfig;

/**
 * Flat files read through the reader factory named in the input configuration.
 */
class FlatSaxReaderTest {

    private static final String READER = "org.talend.transform.io.flat.FlatSaxReaderFactory";

    /** people: rows of person {id, name}; filled with the max occurs of the rows, then the properties of person, id and name */
    private static final String PEOPLE = "{'type':'record','name':'people','fields':[{'name':'person','type':{'type':'array',"
            + "'talend.max.occurs':'%s','items':{'type':'record','name':'person','talend.row.element':'true'%s,'fields':["
            + "{'name':'id','type':{'type':'string'%s}},{'name':'name','type':{'type':'string'%s}}]}}}]}";

    /**
     * Rows end at a newline and id ends at a comma; name has no terminator of its own.
     */
    private static final String DELIMITED = schema("-1", ",'talend.flat.terminator':'\\\\n'", ",'talend.flat.terminator':','", "");

    /**
     * Positional rows: id is exactly 5 characters and name exactly 3, with no terminators.
     */
    private static final String POSITIONAL = schema("-1", "", ",'talend.min.len':'5','talend.max.len':'5'",
            ",'talend.min.len':'3','talend.max.len':'3'");

    /**
     * Expected persons Ann and Bob; the two %s take their ids.
     */
    private static final String TREE = "<FLAT:person><FLAT:id>%s</FLAT:id><FLAT:name>Ann</FLAT:name></FLAT:person>"
            + "<FLAT:person><FLAT:id>%s</FLAT:id><FLAT:name>Bob</FLAT:name></FLAT:person>";

    /**
     * Fills PEOPLE in this order: max occurs, row properties, id properties, name properties. Each
     * non-empty property text must begin with a comma.
     */
    private static String schema(String maxOccurs, String row, String id, String name) {
        return String.format(PEOPLE, maxOccurs, row, id, name).replace('\'', '"');
    }

    private static FlatRepConfig flat(String more) {
        // more is appended inside the JSON object, so it must be empty or start with a comma.
        return new FlatRepConfig(new JSONObject("{\"name\":\"Flat\",\"encoding\":\"UTF-8\",\"newLineType\":\"UNIX\"" + more + "}"));
    }

    private static String toXml(String input, String schema, FlatRepConfig repConfig) throws Exception {
        return run(input, element(schema, READER, repConfig),
                element(schema, "org.talend.transform.io.xml.XmlSaxWriterFactory", new XmlRepConfig()));
    }

    /**
     * Expected XML: the declaration plus the named root with the FLAT namespace prefix.
     */
    private static String root(String name, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FLAT:" + name + " xmlns:FLAT=\"urn:valtano:rep:flat\">" + content
                + "</FLAT:" + name + ">";
    }

    /**
     * Runs with default settings and returns the error number of the FlatSaxReaderException; the
     * test fails if none is thrown.
     */
    private static int errorOf(String input, String schema) {
        return assertThrows(FlatSaxReaderException.class, () -> toXml(input, schema, flat(""))).getErrorNum();
    }

    @Test
    void delimitedRowsGiveOnePersonEach() throws Exception {
        assertEquals(root("people", String.format(TREE, "1", "2")), toXml("1,Ann\n2,Bob\n", DELIMITED, flat("")));
    }

    @Test
    void skippedRowIsNotReported() throws Exception {
        String bob = "<FLAT:person><FLAT:id>2</FLAT:id><FLAT:name>Bob</FLAT:name></FLAT:person>";
        // numRowsSkip 1 drops the first row, Ann, so only Bob is written.
        assertEquals(root("people", bob), toXml("1,Ann\n2,Bob\n", DELIMITED, flat(",\"numRowsSkip\":1")));
    }

    @Test
    void byteBufferIsReadBetweenItsPositionAndLimit() throws Exception {
        // wrap(bytes, 2, 12) sets position 2 and limit 14, so only 1,Ann\n2,Bob\n is read and the
        // xx and yy around it are ignored.
        ObjectSource window = new ObjectSource(ByteBuffer.wrap("xx1,Ann\n2,Bob\nyy".getBytes(StandardCharsets.UTF_8), 2, 12));
        byte[] xml = run(window, element(DELIMITED, READER, flat("")),
                element(DELIMITED, "org.talend.transform.io.xml.XmlSaxWriterFactory", new XmlRepConfig()), null);
        assertEquals(root("people", String.format(TREE, "1", "2")), new String(xml, StandardCharsets.UTF_8));
    }

    @Test
    void positionalFieldsAreCutBySize() throws Exception {
        // 16 characters, cut as 5 + 3 per row, give ids 00001 and 00002, kept as read.
        assertEquals(root("people", String.format(TREE, "00001", "00002")), toXml("00001Ann00002Bob", POSITIONAL, flat("")));
    }

    @Test
    void flatWriterFedTheReaderEventsGivesBackTheInput() throws Exception {
        String input = "1,Ann\n2,Bob\n";
        // The flat writer, with the same schema and settings, rebuilds the input text exactly.
        assertEquals(input, run(input, element(DELIMITED, READER, flat("")),
                element(DELIMITED, "org.talend.transform.io.flat.FlatSaxWriterFactory", flat(""))));
    }

    @Test
    void packedAndZonedDecimalsOfAScaleReadAndWriteBack() throws Exception {
        // p: packed 12345.67 in 4 bytes, z: zoned -12.50 in 5, both of scale 2
        String decimals = ("{'type':'record','name':'rec','fields':[{'name':'p','type':{'type':'string',"
                + "'talend.data.type':'decimal','talend.data.format':'PACKED','talend.decimal.scale':2,'talend.min.len':'4',"
                + "'talend.max.len':'4'}},"
                + "{'name':'z','type':{'type':'string','talend.data.type':'decimal','talend.data.format':'ZONED',"
                + "'talend.decimal.scale':2,'talend.min.len':'5','talend.max.len':'5'}}]}").replace('\'', '"');
        String input = "\u00124V|0125p";
        // Both fields are cut by fixed lengths, 4 and 5, with binary physical encoding on for the
        // packed and zoned formats.
        FlatRepConfig binary = flat(",\"positional\":true,\"binaryPhysicalEncoding\":true");

        // The zoned value comes out with a leading zero, as -012.50.
        assertEquals(root("rec", "<FLAT:p>12345.67</FLAT:p><FLAT:z>-012.50</FLAT:z>"), toXml(input, decimals, binary));
        // Writing the read events back gives the original input.
        assertEquals(input, run(input, element(decimals, READER, binary),
                element(decimals, "org.talend.transform.io.flat.FlatSaxWriterFactory", binary)));
    }

    @Test
    void zonedZeroOfABlankWhenZeroFormatIsReadBlank() throws Exception {
        String zoned = ("{'type':'record','name':'rec','fields':[{'name':'z','type':{'type':'string','talend.data.type':'decimal',"
                + "'talend.data.format':'ZONED_BLANK_WHEN_ZERO','talend.min.len':'4','talend.max.len':'4'}},"
                + "{'name':'y','type':{'type':'string','talend.data.type':'decimal',"
                + "'talend.data.format':'ZONED_BLANK_WHEN_ZERO','talend.min.len':'4','talend.max.len':'4'}}]}").replace('\'', '"');
        // Cut by size, z is 0000 and y is 0012. The all-zero field reads empty, while the other
        // keeps its digits as written.
        assertEquals(root("rec", "<FLAT:z></FLAT:z><FLAT:y>0012</FLAT:y>"),
                toXml("00000012", zoned, flat(",\"positional\":true,\"binaryPhysicalEncoding\":true")));
    }

    @Test
    void positionalDateOfAWeekOfTheMonthAndPaddedTimeAreRead() throws Exception {
        String fields = ("{'type':'record','name':'rec','fields':[{'name':'on','type':{'type':'string',"
                + "'talend.data.type':'date','talend.data.format':'CCYYMMW','talend.min.len':'7','talend.max.len':'7'}},"
                + "{'name':'at','type':{'type':'string','talend.data.type':'time','talend.data.format':'HHMM',"
                + "'talend.min.len':'6','talend.max.len':'6'}}]}").replace('\'', '"');
        // The first 7 characters, 2024032, form the CCYYMMW date, and the next 6, 1030 followed by
        // two spaces, form the HHMM time. The date reads as 2024-03-08 and the padded time as
        // 10:30:00.
        assertEquals(root("rec", "<FLAT:on>2024-03-08</FLAT:on><FLAT:at>10:30:00</FLAT:at>"),
                toXml("20240321030  ", fields, flat("")));
    }

    @Test
    void cutShortInputAndExtraRowFail() {
        // The second row stops after 4 of its 5 id characters.
        assertEquals(802, errorOf("00001Ann0000", POSITIONAL)); // UnexpectedEndOfFile
        // Same as DELIMITED but with max occurs 1, so the second row goes over the limit.
        String oneRow = schema("1", ",'talend.flat.terminator':'\\\\n'", ",'talend.flat.terminator':','", "");
        assertEquals(811, errorOf("1,Ann\n2,Bob\n", oneRow)); // MaxOccursExceeded
    }

    @Test
    void recordSaidAbsentByItsExpressionIsSkipped() throws Exception {
        // doc {kind, extra {value} present when kind is Y, last}, each field ending a line
        String doc = ("{'type':'record','name':'doc','fields':["
                + "{'name':'kind','type':{'type':'string','talend.flat.terminator':'\\\\n','talend.expr.operand':'true'}},"
                + "{'name':'extra','type':{'type':'record','name':'extra','talend.expr.present':'IS_Y','fields':["
                + "{'name':'value','type':{'type':'string','talend.flat.terminator':'\\\\n'}}]}},"
                + "{'name':'last','type':{'type':'string','talend.flat.terminator':'\\\\n'}}]}").replace('\'', '"')
                .replace("IS_Y", "/doc/kind = 'Y'");
        // kind is N, so the expression is false, extra is skipped and end is read as last.
        assertEquals(root("doc", "<FLAT:kind>N</FLAT:kind><FLAT:last>end</FLAT:last>"), toXml("N\nend\n", doc, flat("")));
        // With kind Y, mid is read into extra before last.
        assertEquals(root("doc", "<FLAT:kind>Y</FLAT:kind><FLAT:extra><FLAT:value>mid</FLAT:value></FLAT:extra>"
                + "<FLAT:last>end</FLAT:last>"), toXml("Y\nmid\nend\n", doc, flat("")));
    }
}
