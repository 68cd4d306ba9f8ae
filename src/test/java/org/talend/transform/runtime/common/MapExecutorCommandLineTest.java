package org.talend.transform.runtime.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtano.util.AbstractCommandLine;

class MapExecutorCommandLineTest {

    @Test
    void missingMapOptionIsRejected() {
        // With this static flag set, the error message is kept instead of printed. The finally
        // block resets it for other tests.
        AbstractCommandLine._testSuppressErrors = true;
        try {
            MapExecutorCommandLine.main(new String[] { "-project", "Demo" });
            assertEquals("Missing required option: map", AbstractCommandLine._testErrorMessage);
        } finally {
            AbstractCommandLine._testSuppressErrors = false;
        }
    }

    @Test
    void chainedMapGetsTheExecutionProperties(@TempDir Path dir) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        // The property tag reaches both the first map and the map it chains to.
        assertEquals(xml + "<out><b>x</b><b>T1</b><c>T1</c></out>", run(dir, "", "TagFirst", "<in><a>x</a></in>"));
        assertEquals(xml + "<customers><customer><id>1</id><name>annT1/T1</name></customer></customers>", run(dir, "-dsql ",
                "DsqlTagFirst", "<customers><customer><id>1</id><name>ann</name></customer></customers>"));
    }

    private static String run(Path dir, String runtime, String map, String in) throws Exception {
        Path out = dir.resolve(map + ".xml");
        // The arguments are split on single spaces, so the temp paths must contain none. A
        // non-empty runtime option ends with its own space.
        MapExecutorCommandLine.main((runtime + "-project Demo -prop tag=T1 -map " + map + " -in "
                + Files.writeString(dir.resolve("in.xml"), in) + " -out " + out).split(" "));
        return Files.readString(out);
    }
}
