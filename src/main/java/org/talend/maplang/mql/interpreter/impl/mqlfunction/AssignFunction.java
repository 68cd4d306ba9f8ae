/*
 * Computes one named field of a block by applying its single child to the input, after checking
 * the field's annotations when there are any. The annotation evaluator is built on the first apply
 * from the annotation nodes and reused by later applies. Each apply sets it up on the new input,
 * evaluates every annotation's parameters, and validates only the annotations whose parameters
 * evaluated. doCopy carries over the name, both ranges and the annotations.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * One field of a block (name = content): the content (the child) computed on the input. The
 * parameters of the annotations of the field are evaluated on the input and validated by the
 * handlers of the annotations.
 */
public class AssignFunction extends AbstractMqlFunction implements MqlSingleFunction {

    private String targetName;

    private Range range;

    private Range targetFieldRange;

    /**
     * Created lazily and then reused, so the annotation nodes are registered once per instance; a
     * copy starts with null and builds its own.
     */
    private AnnotationEvaluator<AnnotationHandler> annotationEvaluator;

    public AssignFunction(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setTargetFieldRange(Range targetFieldRange) {
        this.targetFieldRange = targetFieldRange;
    }

    public Range getTargetFieldRange() {
        return targetFieldRange;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        // Annotations are handled before the child runs, on the same input; their outcome does not
        // enter the returned datum.
        if (hasAnnotationNodes()) {
            applyAnnotations(input);
        }
        return getChildAsSingleFunction().apply(input);
    }

    protected void applyAnnotations(MqlDatum input) {
        if (annotationEvaluator == null) {
            annotationEvaluator = new AnnotationEvaluator<>(getContext(), AnnotationHandler.class);
            for (MqlAnnotationNode annotationNode : getAnnotationNodes()) {
                annotationEvaluator.register(annotationNode);
            }
        }
        // setup must come before evaluateParameters on each call, so the parameters are evaluated
        // on this input and not the previous one.
        annotationEvaluator.setup(input);
        for (MqlAnnotationNode annotationNode : getAnnotationNodes()) {
            // Validation happens only when evaluateParameters returns true.
            if (annotationEvaluator.evaluateParameters(annotationNode)) {
                annotationEvaluator.validateIfNeeded(annotationNode);
            }
        }
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitAssign(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("assign", buf, targetName);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        AssignFunction copy = new AssignFunction(targetName);
        copy.setRange(copy(range));
        copy.setTargetFieldRange(copy(targetFieldRange));
        if (hasAnnotationNodes()) {
            copyAnnotations(copy);
        }
        return copy;
    }
}
