package org.talend.transform.runtime.base.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.common.SeverityLevel;

class ExecutionStatusTest {

    @Test
    void infoAndErrorItemsAreNotOkAndBothReported() throws Exception {
        ExecutionStatus status = new ExecutionStatus();
        // An INFO item alone leaves the status OK; the ERROR item below ends that.
        status.addItem(SeverityLevel.INFO, 328).addDescription(201, "Map: Demo/Maps/Upper");
        assertTrue(status.isOK());

        status.addItem(SeverityLevel.ERROR, 336).addDescription(202, "2020-13-45");

        assertFalse(status.isOK());
        assertEquals(SeverityLevel.ERROR, status.getHighestSeverityLevel());
        String text = status.toString();
        assertTrue(text.contains("INFO RUNTIME_EXECUTING_MAP (328)"), text);
        assertTrue(text.contains("Map: Demo/Maps/Upper"), text);
        assertTrue(text.contains("ERROR RUNTIME_INVALID_DATE (336)"), text);
        assertTrue(text.contains("2020-13-45"), text);

        StringWriter xml = new StringWriter();
        status.exportToXml(xml);
        // Items are exported with their numeric code, and description 202 is exported as reason
        // VALUE.
        assertTrue(xml.toString().contains("code=\"328\""), xml.toString());
        assertTrue(xml.toString().contains("<description reason=\"VALUE\">2020-13-45</description>"), xml.toString());
    }
}
