package org.talend.transform.runtime.dsql;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.common.*;

class H25TmpRowsTest {
    @Test
    void rows() {
        String map = "DsqlTmp2";
        MapExecutor executor = MapExecutorFactory.forDSQL().createNew();
        executor.setUp(map, new MapLocation("Demo", map));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        executor.setSource(map, new StreamSource(new StringReader("<customers><customer><id>1</id><bal>12.50</bal></customer><customer><id>2</id><bal>1</bal></customer></customers>"))).setResult(map, new StreamResult(out));
        MapExecutionStatus status = executor.execute(map);
        System.out.println("STATUS " + status);
        System.out.println("OUT[" + out + "]");
    }
}
