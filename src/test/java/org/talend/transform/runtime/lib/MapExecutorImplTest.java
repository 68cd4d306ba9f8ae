package org.talend.transform.runtime.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorCommandLine;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

/**
 * Maps of project Demo (test resources) run by the standard runtime found through the service file.
 */
class MapExecutorImplTest {

    /**
     * The values carry surrounding spaces, which the maps' outputs show trimmed.
     */
    private static final String IN = "<in><a> x </a><a>y </a></in>";

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    @TempDir
    Path _dir;

    /**
     * The map is read and checked here, so a broken map fails at setUp, before any source is set.
     */
    private static MapExecutor setUp(String map) {
        MapExecutor executor = MapExecutorFactory.forStandard().createNew();
        executor.setUp(map, new MapLocation("Demo", map));
        return executor;
    }

    private static String execute(MapExecutor executor, String map, String in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        executor.setSource(map, new StreamSource(new StringReader(in))).setResult(map, new StreamResult(out));
        MapExecutionStatus status = executor.execute(map);
        // Warnings are allowed; only items above WARN fail the test.
        assertFalse(status.getHighestSeverityLevel().isGreaterThan(SeverityLevel.WARN), status.toString());
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void commandFileRunsEachLineAndTimingCountsThem() throws Exception {
        Path in = Files.writeString(_dir.resolve("in.xml"), IN);
        File out1 = _dir.resolve("o1.xml").toFile();
        File out2 = _dir.resolve("o2.xml").toFile();
        Path commands = Files.writeString(_dir.resolve("cmds.txt"), "-project Demo -map Upper -in " + in + " -out " + out1
                + "\n-project Demo -map Upper -in " + in + " -out " + out2 + "\n");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stdErr = System.err;
        // The timing report goes to standard error. It is captured here, and the stream is
        // restored even if main throws.
        System.setErr(new PrintStream(err, true));
        try {
            MapExecutorCommandLine.main(new String[] { "-commandfile", commands.toString(), "-timing" });
        } finally {
            System.setErr(stdErr);
        }

        assertEquals(XML + "<out><b>x</b><b>y</b></out>", Files.readString(out1.toPath()));
        assertEquals(XML + "<out><b>x</b><b>y</b></out>", Files.readString(out2.toPath()));
        // One count covering both lines of the command file.
        assertTrue(err.toString().contains("Times executed:    2"), err.toString());
    }

    @Test
    void csvRowsAreWrittenAsXmlWithoutTheirRepresentationNamespace() {
        // The header row names the fields. Values are trimmed, and age becomes a child of b.
        assertEquals(XML + "<out><b>x<age>1</age></b><b>y<age>2</age></b></out>",
                execute(setUp("Csv"), "Csv", "name,age\n x ,1\ny ,2\n"));
    }

    @Test
    void syntaxErrorFailsAtSetUpWithLineAndColumn() {
        MapConfigurationException e = assertThrows(MapConfigurationException.class, () -> setUp("Bad"));

        assertTrue(e.getMessage().contains("TRANSFORM_COMPILE_ERROR (201)"), e.getMessage());
        assertTrue(e.getMessage().contains("line 2, column 23"), e.getMessage());
    }

    @Test
    void runtimeSupportKeepsVariablesSavedValuesAndFileSequence() {
        MapExecutor executor = setUp("Support");
        String seq = _dir.resolve("seq").toString();
        // The sequence file sits in the fresh temp directory, so the first run starts at 1.
        executor.setExecutionProperties("Support", Collections.singletonMap("seq", seq));
        String run = "<out><b>x</b><b>y</b><c>one x</c><c>one y</c><n>%d</n>"
                + "<d>15/03/2024 day 2024-03-15T00:00:00</d><f></f></out>";

        // The same executor runs twice, and the file sequence goes from 1 to 2 between runs.
        assertEquals(XML + String.format(run, 1), execute(executor, "Support", IN));
        assertEquals(XML + String.format(run, 2), execute(executor, "Support", IN));
    }

    @Test
    void executeToStreamGivesTheBytesOfExecute() throws Exception {
        MapExecutor executor = setUp("Upper");
        String executed = execute(executor, "Upper", IN);
        // The first execute read the StringReader to its end, so a new source is needed.
        executor.setSource("Upper", new StreamSource(new StringReader(IN)));
        try (InputStream is = executor.executeToStream("Upper")) {
            assertEquals(executed, new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void textBuiltOfPiecesIsWrittenWholeAsCsvFlatAndJavaMaps() {
        String orders = "<orders><o><qty>3</qty><name>Ada</name></o><o><qty>1</qty><name>Ann</name></o></orders>";
        // Each label is built from quantity and name. CSV writes the header label first, and flat
        // output follows each label with a space.
        assertEquals("label\n3 x Ada\n1 x Ann\n", execute(setUp("ConcatCsv"), "ConcatCsv", orders));
        assertEquals("3 x Ada 1 x Ann ", execute(setUp("ConcatFlat"), "ConcatFlat", orders));

        MapExecutor executor = setUp("ConcatMap");
        ObjectResult result = new ObjectResult();
        executor.setSource("ConcatMap", new StreamSource(new StringReader(orders))).setObjectResult("ConcatMap", result);
        executor.execute("ConcatMap");
        // An object result gets one map per record.
        assertEquals(List.of(Map.of("label", "3 x Ada"), Map.of("label", "1 x Ann")), result.getObject());

        String items = "<items><i n='5' l='en'>x</i><i n='7' l='fr'>y</i></items>";
        // Attribute n fills id and is appended to the text. Attribute l appears nowhere in the
        // output.
        assertEquals("id,value\n5,x-5\n7,y-7\n", execute(setUp("WrappedCsv"), "WrappedCsv", items));
        executor = setUp("WrappedMap");
        result = new ObjectResult();
        executor.setSource("WrappedMap", new StreamSource(new StringReader(items))).setObjectResult("WrappedMap", result);
        executor.execute("WrappedMap");
        assertEquals(List.of(Map.of("value", "x-5"), Map.of("value", "y-7")), result.getObject());
    }

    @Test
    void nextMapRunsOnTheOutputOfTheFirst() {
        assertEquals(XML + "<out><b>X</b><b>Y</b></out>", execute(setUp("Chain"), "Chain", IN));
    }

    @Test
    void validationReportNestsElementsAndMarksTheContainerInvalid() {
        MapExecutor executor = setUp("Valid");
        // The map writes false for validity. The status holds the validation report as a WARN
        // container, whose first contained item has its own code.
        assertEquals(XML + "<out><v>false</v></out>", execute(executor, "Valid", IN));

        StatusItem container = executor.getLastExecutionStatus("Valid").getFirstNonInfo();
        assertEquals(SeverityLevel.WARN, container.getSeverityLevel());
        assertEquals(330, container.getCode());
        assertEquals(505, container.getContainedItems().get(0).getCode());
    }
}
