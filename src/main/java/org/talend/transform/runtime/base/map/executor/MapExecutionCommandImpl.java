package org.talend.transform.runtime.base.map.executor;

import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionCommandBase;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutorCallback;
import org.talend.transform.runtime.common.MapLocation;

/**
 * A map run bound to the executor that runs it.
 */
public class MapExecutionCommandImpl extends MapExecutionCommandBase {

    private final MapExecutorBase<?, ?> _executor;

    /**
     * The executor is fixed for the life of the command; every run and every free goes through it.
     */
    public MapExecutionCommandImpl(MapExecutorBase<?, ?> executor, MapLocation mapLocation) {
        super(mapLocation);
        _executor = executor;
    }

    @Override
    public MapExecutionStatus execute() throws MapConfigurationException, MapExecutionException {
        // The executor decides from the config of the command's location whether the map runs
        // alone or chained.
        return _executor.execute(this);
    }

    @Override
    public InputStream executeToStream() throws MapConfigurationException {
        return _executor.executeToStream(this);
    }

    @Override
    public MapExecutionCommand freeExecutionResources() {
        _executor.freeExecutionResources(this);
        return self();
    }

    /**
     * A Source is used as is; any other object is read through an ObjectSource.
     */
    @Override
    public MapExecutionCommand setObjectSource(Object source) {
        return setSource(source instanceof Source ? (Source) source : new ObjectSource(source));
    }

    /**
     * A Result is used as is; any other object (a List, a Writer, an OutputStream) is written to
     * through an ObjectResult.
     */
    @Override
    public MapExecutionCommand setObjectResult(Object resultObject) {
        if (resultObject instanceof Result) {
            return setResult((Result) resultObject);
        }
        ObjectResult result = new ObjectResult();
        result.setObject(resultObject);
        return setResult(result);
    }

    /**
     * The callback receives the object the map builds in an ObjectResult.
     */
    @Override
    public MapExecutionCommand setObjectResult(MapExecutorCallback resultCallback) {
        // Any earlier result is replaced by an empty ObjectResult, so requiresJavaOutput then
        // returns true.
        setResult(new ObjectResult());
        return setResultCallback(resultCallback);
    }

    @Override
    public boolean requiresJavaOutput() {
        // Both setObjectResult overloads install an ObjectResult for anything that is not already
        // a Result, so this is true after them in that case.
        return getResult() instanceof ObjectResult;
    }

    @Override
    public MapExecutionCommand self() {
        return this;
    }
}
