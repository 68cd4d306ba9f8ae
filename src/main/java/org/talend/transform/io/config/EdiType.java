package org.talend.transform.io.config;

/**
 * EDI standards; each name is also a SchemaExternalConstants.Representation constant.
 */
public enum EdiType {
    /**
     * Stored by name and upper-cased into a Representation, so renaming a constant breaks both.
     */
    X12,
    EDIFACT
}
