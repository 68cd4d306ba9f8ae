/*
 * Reads XML text with the XML reader factory and writes its events with the HL7 v2 writer factory
 * through SaxPipe.run, with the same schema on both sides, then compares the HL7 text. field and
 * record build schema JSON in which sequence numbers place each field, so gaps in numbering become
 * empty fields.
 */
package org.talend.transform.io.hl7v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.talend.transform.io.SaxPipe.element;
import static org.talend.transform.io.SaxPipe.run;

import org.junit.jupiter.api.Test;
import org.talend.transform.io.config.Hl7V2RepConfig;
import org.talend.transform.io.config.XmlRepConfig;

/**
 * Message events written through the HL7 v2 writer factory named in the IO configuration.
 */
class Hl7v2SaxWriterTest {

    private static String field(String name, int seqNo, String type) {
        return "{\"name\":\"" + name + "\",\"talend.field.seqno\":\"" + seqNo + "\",\"type\":" + type + "}";
    }

    private static String record(String name, String... fields) {
        return "{\"type\":\"record\",\"name\":\"" + name + "\",\"fields\":[" + String.join(",", fields) + "]}";
    }

    /**
     * MSH defines fields 1, 2, 3 and 9, and PID defines 1, 3 and 5. PID_3 repeats, and MSH_9 and
     * PID_5 are components.
     */
    private static final String SCHEMA = record("ADT_A01",
            "{\"name\":\"MSH\",\"type\":" + record("MSH", field("MSH_1", 1, "\"string\""), field("MSH_2", 2, "\"string\""),
                    field("MSH_3", 3, "\"string\""),
                    field("MSH_9", 9, record("MSG", field("MSG_1", 1, "\"string\""), field("MSG_2", 2, "\"string\"")))) + "}",
            "{\"name\":\"PID\",\"type\":" + record("PID", field("PID_1", 1, "\"string\""),
                    field("PID_3", 3, "{\"type\":\"array\",\"items\":\"string\"}"),
                    field("PID_5", 5, record("XPN", field("XPN_1", 1, "\"string\""), field("XPN_2", 2, "\"string\"")))) + "}");

    private static String write(String xml) throws Exception {
        return run(xml, element(SCHEMA, "org.talend.transform.io.xml.XmlSaxReaderFactory", new XmlRepConfig()),
                element(SCHEMA, "org.talend.transform.io.hl7v2.Hl7v2SaxWriterFactory", new Hl7V2RepConfig()));
    }

    @Test
    void admitMessageIsWrittenWithDelimitersAndEscapes() throws Exception {
        String hl7 = write("<ADT_A01><MSH><MSH_1>|</MSH_1><MSH_2>^~\\&amp;</MSH_2><MSH_3>A&amp;B</MSH_3>"
                + "<MSH_9><MSG_1>ADT</MSG_1><MSG_2>A01</MSG_2></MSH_9></MSH>"
                + "<PID><PID_1>1</PID_1><PID_3>12345</PID_3><PID_5><XPN_1>DOE</XPN_1><XPN_2>JOHN</XPN_2></PID_5></PID></ADT_A01>");

        // MSH_1 '|' becomes the separator right after "MSH", so MSH_2 follows it directly and
        // unescaped. The '&' in MSH_3 is the subcomponent separator, so it becomes \T\. Six bars
        // leave fields 4 to 8 empty before ADT^A01, and each segment ends with a carriage return.
        assertEquals("MSH|^~\\&|A\\T\\B||||||ADT^A01\rPID|1||12345||DOE^JOHN\r", hl7);
    }

    @Test
    void repeatedFieldIsSeparatedByTilde() throws Exception {
        String hl7 = write("<ADT_A01><PID><PID_3>1</PID_3><PID_3>2</PID_3><PID_5><XPN_2>JOHN</XPN_2></PID_5></PID></ADT_A01>");

        // Repeats join with '~', and the missing XPN_1 leaves a leading '^'. No MSH is required
        // for output.
        assertEquals("PID|||1~2||^JOHN\r", hl7);
    }
}
