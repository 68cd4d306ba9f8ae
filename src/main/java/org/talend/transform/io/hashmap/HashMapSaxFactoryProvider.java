/*
 * Registers the "Map" representation by returning the fully qualified class names of its reader
 * and writer factories rather than instances.
 */
package org.talend.transform.io.hashmap;

import org.talend.transform.io.RepSaxFactoryProvider;

public class HashMapSaxFactoryProvider implements RepSaxFactoryProvider {

    @Override
    public String getRepName() {
        return "Map";
    }

    @Override
    public String getReaderFactoryClassName() {
        return HashMapSaxReaderFactory.class.getName();
    }

    @Override
    public String getWriterFactoryClassName() {
        return HashMapSaxWriterFactory.class.getName();
    }

}
