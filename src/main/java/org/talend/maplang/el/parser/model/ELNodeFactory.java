package org.talend.maplang.el.parser.model;

import org.talend.maplang.el.parser.DslContent;

/**
 * Creates the nodes of the expression trees, so that a host language can use its own node
 * classes.
 */
public interface ELNodeFactory {

    /**
     * @return an empty ROOT node
     */
    ELNode create();

    /**
     * @return a ROOT node for the given text
     */
    ELNode create(DslContent content);

    ELNode create(ELNodeType type);

    ELNode create(ELNodeType type, String image);

    /**
     * @return a node of the given class (or of a subclass the factory chooses)
     */
    <T extends ELNode> T create(ELNodeType type, String image, Class<T> nodeClass);
}
