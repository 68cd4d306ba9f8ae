package org.talend.transform.runtime.base.map.executor;

import java.io.OutputStream;

import org.talend.transform.runtime.common.MapExecutionException;
import org.xml.sax.ContentHandler;

/**
 * Steps of a run whose output is read as a stream: the runtime calls starting() before the run,
 * writes through getWriter, hands any failure to setException and calls done() at the end.
 */
public interface OutputStreamCallback {

    void starting();

    /**
     * The returned handler takes the run's output events for out.
     */
    ContentHandler getWriter(OutputStream out);

    void setException(Exception e);

    /**
     * Last step of a run; it can fail the run with a MapExecutionException.
     */
    void done() throws MapExecutionException;
}
