/*
 * Provides the shared flow for command-line tools: process parses the arguments with a commons-cli
 * GNU parser, handles help, version and license, lets the subclass build its runtime, then runs
 * one command or replays each line of a command file through the same processCommandLine hook.
 * Subclasses supply the product and command names, createRuntime and processCommandLine, and may
 * use the two pre-processing hooks. Parsed options live in _cl and the current arguments in _args,
 * both replaced for each file line. Reporting goes through error, which logs, prints to stderr
 * unless suppressed, and may throw IllegalArgumentException, which process catches as an abort.
 */
package com.valtano.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Common functions for command line tools
 */
@SuppressWarnings({ "unchecked" })
public abstract class AbstractCommandLine {
    protected static final Logger _log = LoggerFactory.getLogger(AbstractCommandLine.class);

    public static final String OPT_VERSION = "version";

    public static final String OPT_HELP = "help";

    public static final String OPT_COMMANDFILE = "commandfile";

    public static final String OPT_TIMING = "timing";

    public static final String OPT_LICENSE = "license";

    protected String _version;

    // Filled by setupOptions on each process call; parsing and printHelp both read it.
    protected Options _options = new Options();

    // Replaced by every parse, so during a command file processCommandLine sees the options of the
    // line being run.
    protected CommandLine _cl;

    // Most recent set of args, used for error reporting
    protected String[] _args;

    // Last reported message and error output suppression, for tests
    public static String _testErrorMessage = null;

    // When true, error skips stderr and help output but still logs, records _testErrorMessage and
    // throws if asked.
    public static boolean _testSuppressErrors = false;

    // Set from the license option; process aborts through error when the file does not exist.
    protected File _licenseFile;

    protected boolean _timing;

    protected long _startTime;

    // Read only by the timing report, as the divisor of the elapsed time.
    protected int _timesExecuted;

    // These three flags name the boolean arguments of the five-argument error, so calls read as
    // SHOW_HELP or !SHOW_HELP.
    protected static final boolean SHOW_HELP = true;

    protected static final boolean DO_THROW = true;

    protected static final boolean WARNING = true;

    public AbstractCommandLine() {
        // The field is static, so this clears any message left by an earlier instance.
        _testErrorMessage = null;
    }

    /**
     * Dispose any resources
     */
    public void dispose() {
    }

    /**
     * Should return the product name to be used in the version message
     * 
     */
    protected abstract String getProductName();

    /**
     * Should return the command used to invoke this command line
     */
    protected abstract String getCommandName();

    protected abstract void createRuntime() throws Exception;

    protected abstract void processCommandLine(String[] args) throws Exception;

    // Returns one String[] per line in file order, tokenized by CommandLineTokenizer; skipping
    // empty and # lines is left to processFile.
    public static List readArgsFromFile(File file) throws IOException {

        List lines = new ArrayList();
        LineNumberReader rd = new LineNumberReader(new BufferedReader(new FileReader(file)));
        while (true) {
            String line = rd.readLine();
            if (line == null) {
                break;
            }
            String[] args = CommandLineTokenizer.tokenize(line);
            lines.add(args);
        }
        rd.close();

        return lines;
    }

    protected void warning(String message) {
        error(message, null, !SHOW_HELP, !DO_THROW, WARNING);
    }

    protected void warning(String message, Throwable ex) {
        error(message, ex, !SHOW_HELP, !DO_THROW, WARNING);
    }

    protected void error(String message) {
        error(message, null, !SHOW_HELP, DO_THROW, !WARNING);
    }

    protected void errorNoThrow(String message) {
        error(message, null, !SHOW_HELP, !DO_THROW, !WARNING);
    }

    protected void error(String message, boolean showHelp) {
        error(message, null, showHelp, DO_THROW, !WARNING);
    }

    protected void error(String message, Throwable ex) {
        error(message, ex, !SHOW_HELP, !DO_THROW, !WARNING);
    }

    // A warning gets a "Warning: " prefix; the message and the current command are logged at warn
    // or error level and, unless suppressed, also printed with the stack trace and optional help.
    // With doThrow it throws an empty IllegalArgumentException that process catches. Of the
    // wrappers above, only error(message) and error(message, showHelp) throw; warning,
    // errorNoThrow and error(message, ex) return.
    protected void error(String message, Throwable ex, boolean showHelp, boolean doThrow,
                         boolean warning) {
        if (warning) {
            message = "Warning: " + message;
        } 
        // Stored after prefixing, so warning("x") leaves "Warning: x" for tests.
        _testErrorMessage = message;

        if (warning) {
            _log.warn("Current command: " + Util.arrayToString(_args));
            _log.warn(message, ex);
        } else {
            _log.error("Current command: " + Util.arrayToString(_args));
            _log.error(message, ex);
        }
        if (!_testSuppressErrors) {
            System.err.println("Current command: " + Util.arrayToString(_args));
            System.err.println(message);
            if (ex != null) {
                ex.printStackTrace(System.err);
            }
            if (showHelp) {
                printHelp();
            }
        }
        if (doThrow) {
            // The error has already been reported above, we throw this
            // exception so the code can abort.
            throw new IllegalArgumentException();
        }
    }

    protected void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(getCommandName(), _options);
    }

    protected void printVersion() {
        String version = "Example Vendor " + getProductName() + "\nVersion " + _version
                         + "\nCopyright 2003-2010, Example Vendor Incorporated";
        _log.info(version);
        System.out.println(version);

    }

    // True only for -h or -help in any letter case, e.g. "-HELP"; null and "--help" give false.
    protected boolean isHelp(String text) {
        if (text == null) {
            return false;
        }
        if ((!text.equalsIgnoreCase("-h")) && (!text.equalsIgnoreCase("-help"))) {
            return false;
        }
        return true;
    }

    // Returns null when the option is absent; an unparsable value goes to error, which throws and
    // aborts the command. DateFormat.parse reads from the start of the string, so text after a
    // valid date is accepted.
    protected Date processDateArg(String argName, String dateFormat) {
        String str = _cl.getOptionValue(argName);

        if (str == null) {
            return null;
        }

        DateFormat df = new SimpleDateFormat(dateFormat);

        Date date = null;
        try {
            date = df.parse(str);
        } catch (ParseException e) {
            error("Invalid date format: " + str);
            return null;
        }

        return date;
    }

    // Each option is registered under a single name such as version, with no separate long name;
    // only commandfile and license take a value, shown as filePath in help.
    protected void setupOptions() {
        // define the command line options

        _options.addOption(OPT_VERSION, null, false, "show version information");
        _options.addOption(OPT_HELP, null, false, "print help");
        Option option = new Option(OPT_COMMANDFILE, null, true, "run commands from a file");
        option.setArgName("filePath");
        _options.addOption(option);
        _options.addOption(OPT_TIMING, null, false, "print timing statistics");
        option = new Option(OPT_LICENSE, null, true, "license file");
        option.setArgName("filePath");
        _options.addOption(option);
    }

    /**
     * Implement the command file by essentially recursively calling the
     * processCommandLine logic used for every command line
     */
    protected void processFile() throws Exception {
        // If the file is specified, open it and process each
        // line as if it were input and parse the command line
        File file = new File(_cl.getOptionValue(OPT_COMMANDFILE));
        // A missing file aborts through the throwing error before any line is read.
        if (!file.exists()) {
            error("The specified file: " + file + " does not exist");
        }

        List argsList = AbstractCommandLine.readArgsFromFile(file);
        Iterator it = argsList.iterator();

        while (it.hasNext()) {
            _args = (String[])it.next();
            // Empty lines and lines whose first token starts with #, e.g. "  #run -x", are
            // skipped.
            if (_args.length == 0) {
                continue;
            }
            if ((_args[0].trim()).startsWith("#")) {
                continue;
            }
            substituteAndLog("Processing from file: ");

            // Each line is parsed against the same options, replacing _cl; a parse failure reports
            // with help and throws, so the remaining lines do not run.
            CommandLineParser parser = new GnuParser();
            try {
                // parse the command line arguments
                _cl = parser.parse(_options, _args);
            } catch (Exception exp) {
                error(exp.getMessage(), SHOW_HELP);
                return;
            }
            callProcessCommandLine(_args);
        }
    }

    // Because _args is the array given to process, substitution also changes the caller's array
    // and the args passed to the hooks.
    private void substituteAndLog(String source) {
        for (int i = 0; i < _args.length; i++) {
            _args[i] = Util.substituteProperties(_args[i]);
        }
        // Avoid arrayToString if possible
        if (_log.isInfoEnabled()) {
            _log.info(source + Util.arrayToString(_args));
        }
    }

    /**
     * This is the delegate to confirm that we get called by processCommandLine
     * always.
     */
    protected void callProcessCommandLine(String[] args) throws Exception {

        processCommandLine(args);
    }

    /**
     * This function is called after processing the options but before the file
     * is processed.
     */
    protected void initialProcessCommandLine(String[] args) throws Exception {
    }

    /**
     * This function is called after the options are processed but before the
     * createRuntime is called
     */
    protected void preRuntimeProcessCommandLine(String[] args) throws Exception {
    }

    // Order matters: options, substitution, parse, help or version exit, license check,
    // pre-runtime hook, createRuntime, timing start, initial hook, then the file or the single
    // command, then the timing report. Help and version return before any runtime is built.
    protected void process(String[] args) {

        try {
            _args = args;
            setupOptions();
            // Substitution runs before parsing, so option values already hold the substituted
            // text.
            substituteAndLog("Processing command: ");

            CommandLineParser parser = new GnuParser();
            try {
                // parse the command line arguments
                _cl = parser.parse(_options, _args);
            } catch (MissingOptionException mi) {
                // Caught before ParseException because it is a subclass of it; both paths report
                // with help and abort through the thrown exception.
                error("Missing required option: " + mi.getMessage(), SHOW_HELP);
                return;
            } catch (org.apache.commons.cli.ParseException exp) {
                error(exp.getMessage(), SHOW_HELP);
                return;
            }

            if (_cl.hasOption(OPT_HELP)) {
                printHelp();
                return;
            }

            if (_cl.hasOption(OPT_VERSION)) {
                printVersion();
                return;
            }

            if (_cl.hasOption(OPT_LICENSE)) {
                String str = _cl.getOptionValue(OPT_LICENSE);
                _licenseFile = new File(str);
                if (!_licenseFile.exists()) {
                    error("The specified license file: '" + _licenseFile
                          + "' does not exist");
                }
            }
            preRuntimeProcessCommandLine(args);
            try {
                // A runtime failure is reported without throwing, each nested cause message goes
                // to stderr, and no command is run.
                createRuntime();
            } catch (Exception ex) {
                errorNoThrow(ex.getMessage());
                Throwable cause = Util.getExceptionCause(ex);
                while (cause != null) {
                    System.err.println("Caused by: " + cause.getMessage());
                    cause = Util.getExceptionCause(cause);
                }
                return;
            }
            // Timing starts after createRuntime, so runtime setup is excluded from the elapsed
            // time.
            if (_cl.hasOption(OPT_TIMING)) {
                _timing = true;
                _startTime = System.currentTimeMillis();
            }

            initialProcessCommandLine(args);

            if (_cl.hasOption(OPT_COMMANDFILE)) {
                processFile();
            } else {
                callProcessCommandLine(_args);
            }

            if (_timing) {
                long elapsedTime = System.currentTimeMillis() - _startTime;
                System.err.println("Elapsed time (ms): " + elapsedTime);
                System.err.println("Times executed:    " + _timesExecuted);
                // Elapsed milliseconds are divided as float, e.g. 500 ms over 4 runs prints 125.0.
                System.err.println("Time/iteration:    " + (elapsedTime / (float)_timesExecuted));
            }

        } catch (IllegalArgumentException iaex) {
            // Thrown inside error, which has already reported the details
            System.out.println(iaex);
            return;
        } catch (Exception ex) {
            // Other exceptions only have their stack trace printed; process never rethrows.
            ex.printStackTrace();
        } finally {
            // Runs on every path, including the help and version exits.
            dispose();
        }
    }

}
