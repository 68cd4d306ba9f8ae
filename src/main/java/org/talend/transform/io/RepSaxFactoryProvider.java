package org.talend.transform.io;

/**
 * Supplies the names of the SAX reader and writer factory classes for a representation.
 */
public interface RepSaxFactoryProvider {

    /**
     * Name of the representation whose factories are given by class name.
     */
    String getRepName();

    String getReaderFactoryClassName();

    String getWriterFactoryClassName();
}
