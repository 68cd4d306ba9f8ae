package org.talend.maplang.el.parser.model;

import java.lang.reflect.InvocationTargetException;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Messages;

/**
 * Creates plain {@link ELNode}s; the class form builds the requested class by reflection.
 */
public class DefaultELNodeFactory implements ELNodeFactory {

    @Override
    public ELNode create() {
        return new ELNode();
    }

    @Override
    public ELNode create(DslContent content) {
        return new ELNode(content);
    }

    @Override
    public ELNode create(ELNodeType type) {
        return new ELNode(type);
    }

    @Override
    public ELNode create(ELNodeType type, String image) {
        return new ELNode(type, image);
    }

    /**
     * Uses the public constructor (ELNodeType, String) of the class, or else its constructor
     * (String), for classes whose type is fixed.
     */
    @Override
    public <T extends ELNode> T create(ELNodeType type, String image, Class<T> nodeClass) {
        try {
            // The two-argument constructor is tried first. Only when it does not exist is the
            // one-argument constructor used, and the type is then not passed on.
            try {
                return nodeClass.getConstructor(ELNodeType.class, String.class).newInstance(type, image);
            } catch (NoSuchMethodException e) {
                return nodeClass.getConstructor(String.class).newInstance(image);
            }
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            // Every reflective failure, including an exception thrown by the constructor itself,
            // becomes an IllegalArgumentException that keeps the cause.
            throw new IllegalArgumentException(Messages.getMessage("ELNodeFactory.cannotCreateNode", nodeClass.getName()), e);
        }
    }
}
