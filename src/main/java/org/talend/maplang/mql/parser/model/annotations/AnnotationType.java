package org.talend.maplang.mql.parser.model.annotations;

/**
 * Kinds of elements an annotation may stand on.
 */
public enum AnnotationType {
    /** an assignment of a block */
    BLOCK_ASSIGN
}
