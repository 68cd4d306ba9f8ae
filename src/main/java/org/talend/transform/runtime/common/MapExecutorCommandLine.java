/*
 * Runs one map from command-line options: the project and the map path, an input file, an output
 * file, repeatable name=value execution properties, and a flag choosing the DSQL executor instead
 * of the standard one. createRuntime builds the executor from the parsed options.
 * processCommandLine sets the map up under the id project/map, binds the files and properties,
 * executes it and prints a status that is not OK to standard error. dispose cleans up the
 * executor.
 */
package org.talend.transform.runtime.common;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.Option;

import com.valtano.util.AbstractCommandLine;

/**
 * Runs a map from files: the map's resources are found on the class path from its project name and path.
 */
public class MapExecutorCommandLine extends AbstractCommandLine {

    public static final String OPT_PROJECT = "project";

    public static final String OPT_MAP = "map";

    public static final String OPT_IN = "in";

    public static final String OPT_OUT = "out";

    public static final String OPT_PROP = "prop";

    public static final String OPT_DSQL = "dsql";

    private MapExecutor _executor;

    /**
     * processCommandLine may run more than once (it counts runs in _timesExecuted), so setUp is
     * called only the first time an id is added here.
     */
    private final Set<String> _setUpMaps = new HashSet<>();

    public MapExecutorCommandLine() {
        _version = MapExecutorCommandLine.class.getPackage().getImplementationVersion();
    }

    public static void main(String[] args) {
        new MapExecutorCommandLine().process(args);
    }

    @Override
    protected String getProductName() {
        return "Map Executor";
    }

    @Override
    protected String getCommandName() {
        return "MapExecutorCommandLine";
    }

    @Override
    protected void setupOptions() {
        super.setupOptions();
        addOption(OPT_PROJECT, "name", "project of the map");
        addOption(OPT_MAP, "path", "path of the map in its project");
        addOption(OPT_IN, "filePath", "input file");
        addOption(OPT_OUT, "filePath", "output file");
        addOption(OPT_PROP, "name=value", "execution property (repeatable)");
        // The dsql option takes no argument, so it is added directly; addOption always creates an
        // option that has one.
        _options.addOption(OPT_DSQL, null, false, "use the DSQL runtime");
    }

    private void addOption(String name, String argName, String description) {
        Option option = new Option(name, null, true, description);
        option.setArgName(argName);
        _options.addOption(option);
    }

    @Override
    protected void createRuntime() throws Exception {
        _executor = _cl.hasOption(OPT_DSQL) ? MapExecutorFactory.forDSQL() : MapExecutorFactory.forStandard();
    }

    @Override
    protected void processCommandLine(String[] args) throws Exception {
        String project = _cl.getOptionValue(OPT_PROJECT);
        String map = _cl.getOptionValue(OPT_MAP);
        if (project == null || map == null) {
            // Both values are needed to build the id; when both are missing, the message names the
            // project option.
            error("Missing required option: " + (project == null ? OPT_PROJECT : OPT_MAP), SHOW_HELP);
        }
        // For example, project "P" and map "in/m" give the id "P/in/m".
        String id = project + '/' + map;
        if (_setUpMaps.add(id)) {
            _executor.setUp(id, new MapLocation(project, map));
        }
        if (_cl.hasOption(OPT_IN)) {
            _executor.setSource(id, new StreamSource(new File(_cl.getOptionValue(OPT_IN))));
        }
        if (_cl.hasOption(OPT_OUT)) {
            _executor.setResult(id, new StreamResult(new File(_cl.getOptionValue(OPT_OUT))));
        }
        Map<String, Object> props = new HashMap<>();
        String[] values = _cl.getOptionValues(OPT_PROP);
        // getOptionValues gives null when no prop option was given, which the loop condition
        // handles.
        for (int i = 0; values != null && i < values.length; i++) {
            int eq = values[i].indexOf('=');
            if (eq < 0) {
                error("Invalid property, expected name=value: " + values[i], SHOW_HELP);
            }
            // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c", and "a="
            // gives an empty value.
            props.put(values[i].substring(0, eq), values[i].substring(eq + 1));
        }
        // When no prop option was given, an empty map is passed.
        _executor.setExecutionProperties(id, props);
        MapExecutionStatus status = _executor.execute(id);
        if (!status.isOK()) {
            System.err.println(status);
        }
        _timesExecuted++;
    }

    @Override
    public void dispose() {
        // _executor is still null if dispose runs before createRuntime.
        if (_executor != null) {
            _executor.cleanUp();
        }
    }
}
