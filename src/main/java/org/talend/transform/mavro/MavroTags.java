package org.talend.transform.mavro;

/**
 * Marks set on Mavro containers. A tag is a number from 0 to 31; tag 1 marks a container opened
 * for a nil element.
 */
public final class MavroTags {

    private MavroTags() {
    }

    public static void appendTag(MavroContainer container, int tag) {
        // Java uses only the low five bits of a shift, so tag 32 would set the same bit as tag 0.
        container.setTags(container.getTags() | (1 << tag));
    }

    public static boolean hasTag(MavroContainer container, int tag) {
        return (container.getTags() & (1 << tag)) != 0;
    }
}
