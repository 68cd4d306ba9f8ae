package org.talend.maplang.mql.interpreter.impl;

import java.util.Objects;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.ScriptNode;

/**
 * Base of the interpreters: keeps the script and the context, compiles the script into a tree of
 * functions (once, until the script or the input name changes) and applies it to the input datum.
 * Subclasses give the input datum, the context and the function builder of their data model.
 *
 * @param <T> the concrete interpreter type
 */
public abstract class AbstractMqlInterpreterImpl<T extends AbstractMqlInterpreterImpl<T>> implements MqlInterpreter<T> {

    private ExprLangContext exprLangContext;

    private MqlInterpreterContext interpreterContext;

    private String script;

    private String inputName;

    private String outputName;

    private MqlSingleFunction mainFunction;

    private String compiledInputName;

    private DslContent compiledDslContent;

    /**
     * @param exprLangContext the expression language context the interpreter context is created with
     *            on first use
     */
    protected AbstractMqlInterpreterImpl(ExprLangContext exprLangContext) {
        this.exprLangContext = exprLangContext;
    }

    protected AbstractMqlInterpreterImpl(MqlInterpreterContext interpreterContext) {
        // With a context given here, createMqlInterpreterContext is not called while that context
        // is not null.
        this.interpreterContext = interpreterContext;
    }

    protected abstract T self();

    /**
     * @return the datum of the input the script is applied to
     */
    protected abstract MqlDatum createInputDatum();

    protected abstract MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext);

    protected abstract MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext);

    protected abstract boolean hasInput();

    protected MqlInterpreterContext getOrCreateMqlInterpreterContext() {
        // Created lazily on first use from the expression language context of the constructor.
        if (interpreterContext == null) {
            interpreterContext = createMqlInterpreterContext(exprLangContext);
        }
        return interpreterContext;
    }

    @Override
    public MqlInterpreterContext getContext() {
        return getOrCreateMqlInterpreterContext();
    }

    public String getInputName() {
        return inputName;
    }

    /**
     * @param inputName the name of the input, the first segment of its paths in the script
     */
    public T setInputName(String inputName) {
        // The compiled function is kept, and the next run compiles again because the name differs
        // from the one it was compiled with.
        this.inputName = inputName;
        return self();
    }

    /**
     * @param outputName the name of the output, the first segment of the output element paths
     */
    public T setOutputName(String outputName) {
        this.outputName = outputName;
        return self();
    }

    @Override
    public T setScript(String script) {
        this.script = script;
        // Dropping the compiled function makes the next run parse and compile the new script.
        this.mainFunction = null;
        return self();
    }

    @Override
    public T setGlobalVariable(String varName, Object value) {
        getOrCreateMqlInterpreterContext().setGlobalVariable(varName, value);
        return self();
    }

    protected void clearInput() {
        // A function compiled with a name is compiled again on the next run, since null differs
        // from that name.
        this.inputName = null;
    }

    /**
     * @throws MqlInterpreterException when there is no script or no input
     */
    protected void checkForEval() {
        // A script of only whitespace counts as empty.
        if (script == null || script.trim().isEmpty()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlFunction.emptyScript"));
        }
        if (!hasInput()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noInput"));
        }
    }

    /**
     * Compiles the script when needed, then applies it to the input. The status of the context is
     * cleared first, so it holds the items of this run (and of the compilation when it ran).
     *
     * @return the value of the result, null when the result is missing, or when the run is canceled or
     *         stopped by a fatal error that does not throw
     */
    protected Object compileAndEvalAsPayload(ProgressMonitor progressMonitor) {
        MqlInterpreterContext context = getOrCreateMqlInterpreterContext();
        context.setProgressMonitor(progressMonitor);
        context.setOutputName(outputName);
        // Without this clearing, a fatal error of an earlier run would make the check below return
        // null for this run.
        context.clearExecutionStatus();
        try {
            // The input datum is created before the function builder: a subclass can then give the
            // builder the schema of the datum, so that the script and the datum share it.
            MqlDatum input = createInputDatum();
            // Objects.equals also treats two null input names as equal.
            if (mainFunction == null || !Objects.equals(compiledInputName, inputName)) {
                mainFunction = compile(context, progressMonitor);
                // A failed parse leaves mainFunction null, so the next run parses again.
                compiledInputName = inputName;
            }
            if (mainFunction == null || progressMonitor.isCanceled()
                    || context.getExecutionStatus().getHighestSeverityLevel().isFatal()) {
                return null;
            }
            context.getCoreVariableManager().clear(false);
            // The content of the last parsed script, used while the function runs; it is reset in
            // finally so no later code sees it.
            context.setDslContent(compiledDslContent);
            MqlDatum output = mainFunction.apply(input);
            // A missing result and a null output both give null, so callers cannot tell them
            // apart.
            return output == null || MissingDatum.isMissingDatum(output) ? null : output.getValue();
        } catch (MqlInterpreterCanceledException e) {
            return null;
        } finally {
            context.setDslContent(null);
        }
    }

    private MqlSingleFunction compile(MqlInterpreterContext context, ProgressMonitor progressMonitor) {
        ScriptNode scriptNode;
        try {
            scriptNode = context.getParser().parse(script);
        } catch (DSLException e) {
            // Parse errors are recorded as fatal in the context rather than thrown, and the caller
            // then returns null.
            context.fatal(e);
            return null;
        }
        // Updated only when the parse succeeds.
        compiledDslContent = scriptNode.getDslContent();
        MqlFunctionBuilder builder = createMqlFunctionBuilder(context);
        // The compilation uses one unit of the progress monitor's work.
        return builder.build(scriptNode, progressMonitor.newChild(1));
    }
}
