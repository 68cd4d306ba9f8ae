package org.talend.transform.runtime.base.executor;

import org.talend.transform.io.ElementParseException;
import org.talend.transform.io.SaxWriterError;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.ModelType;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reports the problems of a command's writer (and of its reader) as items of the command's
 * execution status. The handler is made before the run creates that status, so the status is taken
 * from the command each time a problem is reported.
 */
public class ExecutorWriterErrorHandler implements SaxWriterErrorHandler, ErrorHandler {

    private final MapExecutionCommand _command;

    public ExecutorWriterErrorHandler(MapExecutionCommand command) {
        _command = command;
    }

    @Override
    public void warning(SaxWriterError warning) {
        report(SeverityLevel.WARN, warning);
    }

    @Override
    public void error(SaxWriterError error) {
        report(SeverityLevel.ERROR, error);
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        report(SeverityLevel.WARN, exception);
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        report(SeverityLevel.ERROR, exception);
    }

    /**
     * A fatal error stops the parse; the executor reports the exception when it comes out of the run.
     */
    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }

    private void report(SeverityLevel severityLevel, SaxWriterError e) {
        // The status is read at report time, not when the handler is built, because the run
        // creates it later.
        StatusItem si = _command.getExecutionStatus().addItem(severityLevel, e.getNumber(), e);
        if (e.getMessage() != null) {
            // Descriptions use code 201 and the map element node uses code 102, for writer and
            // reader problems alike.
            si.addDescription(201, e.getMessage());
        }
        if (e.getElementPath() != null) {
            si.addNode(102, ModelType.MAP.getNumValue(), _command.getResourceLocation().getFilePath(),
                    ModelType.MAP_ELEMENT.getNumValue(), e.getElementPath());
        }
        // Writer problems are marked on the output side and carry no position.
        si.setSide(StatusItem.SIDE_OUTPUT);
    }

    private void report(SeverityLevel severityLevel, SAXParseException e) {
        // A reader exception without an element error number is reported under code 202.
        int code = e instanceof ElementParseException ? ((ElementParseException) e).getErrorNum() : 202;
        StatusItem si = _command.getExecutionStatus().addItem(severityLevel, code, e);
        if (e.getMessage() != null) {
            si.addDescription(201, e.getMessage());
        }
        if (e instanceof ElementParseException && ((ElementParseException) e).getIdentifyingPath() != null) {
            si.addNode(102, ModelType.MAP.getNumValue(), _command.getResourceLocation().getFilePath(),
                    ModelType.MAP_ELEMENT.getNumValue(), ((ElementParseException) e).getIdentifyingPath());
        }
        // Reader problems are marked on the input side, with the parser's line, column and system
        // id. SAX gives -1 for a position it does not know.
        si.setSide(StatusItem.SIDE_INPUT);
        si.setLineNumber(e.getLineNumber());
        si.setColumnNumber(e.getColumnNumber());
        si.setSystemId(e.getSystemId());
    }
}
