/*
 * Checks how Java call references are rewritten when a project is renamed.
 */
package org.talend.transform.runtime.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MigrationUtilsTest {

    @Test
    void javaCallsOfARenamedProjectNameItsPackage() {
        // Project name OldP matches package segment oldp, both as a leading package and after
        // com., and each becomes newp.
        assertEquals("Java([className=\"newp.Call\",methodName=\"run\"]) Java([className=\"com.newp.Call\",methodName=\"run\"])",
                MigrationUtils.migrateMapJavaCalls("Java([className=\"oldp.Call\",methodName=\"run\"]) "
                        + "Java([className=\"com.oldp.Call\",methodName=\"run\"])", "OldP", "NewP"));
    }
}
