package org.talend.transform.runtime.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.valtano.util.AbstractCommandLine;

class MapExecutorCommandLineTest {

    @Test
    void missingMapOptionIsRejected() {
        AbstractCommandLine._testSuppressErrors = true;
        try {
            MapExecutorCommandLine.main(new String[] { "-project", "Demo" });
            assertEquals("Missing required option: map", AbstractCommandLine._testErrorMessage);
        } finally {
            AbstractCommandLine._testSuppressErrors = false;
        }
    }
}
