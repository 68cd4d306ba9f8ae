/*
 * Translates diagnostics from the DSQL interpreter, the SAX writer and the parser into items on
 * one map execution status. Each item is created with a severity and number, then optionally gets
 * a message description and a node linking the map resource to the dotted DSQL element path.
 * Interpreter items all use number 328, and they also get the script line and column when a range
 * is known.
 */
package org.talend.transform.runtime.dsql;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlStatusItem;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.ModelType;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

public class DSQLMapStatusHandler {

    private final MapLocation _mapLocation;
    private final MapExecutionStatus _mapExecutionStatus;

    public DSQLMapStatusHandler(MapLocation mapLocation, MapExecutionStatus mapExecutionStatus) {
        _mapLocation = mapLocation;
        _mapExecutionStatus = mapExecutionStatus;
    }

    public void setStatus(MqlExecutionStatus dsqlExecutionStatus) {
        // A null item list means there is nothing to report, and an empty list adds nothing
        // through forEach.
        if (dsqlExecutionStatus.getStatusItems() == null) return;

        dsqlExecutionStatus.getStatusItems().forEach(this::addStatusItem);
    }

    private void addStatusItem(MqlStatusItem dsqlStatusItem) {
        SeverityLevel sl = toSeverityLevel(dsqlStatusItem.getSeverityLevel());
        // Interpreter items get a fixed number whatever their content, and their severity is
        // mapped one-to-one.
        StatusItem si = addItem(sl, 328, dsqlStatusItem.getException());
        setItem(si, dsqlStatusItem.getElementPath(), dsqlStatusItem.getMessage(), dsqlStatusItem.getException());
        if (dsqlStatusItem.getRange() != null) {
            // Only the start of the range is reported, as line and column.
            Location loc = dsqlStatusItem.getRange().getBeginLocation();
            si.addDescription(
                    201,
                    Messages.getMessage("DSQLMapStatusHandler.ScriptLocation", loc.getLine(), loc.getColumn()));
        }
    }

    /**
     * These overloads pass a null message, so only the exception and element path describe the
     * item.
     */
    public void addError(int number, String elementPath, Throwable e) {
        addError(number, elementPath, null, e);
    }

    public void addWarning(int number, String elementPath, Throwable e) {
        addWarning(number, elementPath, null, e);
    }

    public void addError(int number, String elementPath, String message, Throwable e) {
        StatusItem si = addItem(SeverityLevel.ERROR, number, e);
        setItem(si, elementPath, message, e);
    }

    public void addWarning(int number, String elementPath, String message, Throwable e) {
        StatusItem si = addItem(SeverityLevel.WARN, number, e);
        setItem(si, elementPath, message, e);
    }

    private StatusItem addItem(SeverityLevel sl, int number, Throwable e) {
        // The exception is attached only when present, which selects the matching status overload.
        return e == null ?
                _mapExecutionStatus.addItem(sl, number) :
                _mapExecutionStatus.addItem(sl, number, e);
    }

    private void setItem(StatusItem si, String elementPath, String message, Throwable e) {
        // The message is added only if it adds something. It is skipped when null or equal to the
        // exception's message, so "bad value" with an exception whose message is also "bad value"
        // gives no extra description.
        if (message != null && (e == null || !message.equals(e.getMessage()))) {
            si.addDescription(201, message);
        }
        if (elementPath != null) {
            // The node links the map resource, prefixed with "/", to the element in DSQL notation.
            si.addNode(
                    102,
                    ModelType.MAP_ELEMENT.getNumValue(), "/" + _mapLocation.getResourcePath(),
                    ModelType.MAP_ELEMENT.getNumValue(), toDsqlElementPath(elementPath));
        }
    }

    public void addError(Exception e) {
        // Parse exceptions carry no path or message here, and only the exception is stored.
        _mapExecutionStatus.addItem(SeverityLevel.ERROR, 328, e);
    }

    public void addWarning(Exception e) {
        _mapExecutionStatus.addItem(SeverityLevel.WARN, 328, e);
    }

    private SeverityLevel toSeverityLevel(org.talend.maplang.el.parser.SeverityLevel dsqlSeverityLevel) {
        switch (dsqlSeverityLevel) {
            case OK: return SeverityLevel.OK;
            case INFO: return SeverityLevel.INFO;
            case WARN: return SeverityLevel.WARN;
            case ERROR: return SeverityLevel.ERROR;
            case FATAL: return SeverityLevel.FATAL;
            // Any level outside the five listed raises IllegalArgumentException.
            default: throw new IllegalArgumentException();
        }
    }

    // Turns a slash-separated element path into the dotted DSQL form
    private String toDsqlElementPath(String elementPath) {
        // Null or empty paths are returned as they are. For example, "/root/item/name" loses its
        // single leading slash and becomes "root.item.name", and only one leading slash is
        // stripped.
        if (elementPath == null || elementPath.isEmpty()) return elementPath;

        if (elementPath.startsWith("/"))
            elementPath = elementPath.substring(1);

        return elementPath.replace("/", ".");
    }
}
