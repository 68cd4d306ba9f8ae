/*
 * Connects a SingleSaxReader to a SingleSaxWriter for tests. The reader parses the input with the
 * factory of its element configuration and sends each SAX event straight to the writer. The writer
 * writes the document into an in-memory byte array. The byte-array and string overloads wrap their
 * input and call the Source overload, which builds both ends, runs the parse and returns the
 * written bytes. Each call uses new property maps and its own IOConfigCache.
 */
package org.talend.transform.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCache;
import org.talend.transform.io.config.RepConfigBase;
import org.xml.sax.ErrorHandler;

/**
 * Test helper: a document read through one factory and written through another, joined as a map
 * joins its SingleSaxReader and SingleSaxWriter.
 */
public final class SaxPipe {

    /**
     * Holds only static helpers and is not instantiated.
     */
    private SaxPipe() {
    }

    /**
     * Builds one element configuration from a schema given as JSON text, the factory's class name
     * and its representation settings.
     */
    public static ElementIOConfig element(String schema, String factoryClass, RepConfigBase<?> repConfig) {
        return ElementIOConfig.newBuilder().setSchemaAsString(schema).setFactoryClass(factoryClass).setRepConfig(repConfig)
                .build();
    }

    public static byte[] run(byte[] input, ElementIOConfig in, ElementIOConfig out, ErrorHandler errorHandler)
            throws Exception {
        // Wraps the bytes in a stream source so the Source overload can read them.
        return run(new StreamSource(new ByteArrayInputStream(input)), in, out, errorHandler);
    }

    public static byte[] run(Source input, ElementIOConfig in, ElementIOConfig out, ErrorHandler errorHandler)
            throws Exception {
        // Factories are loaded through this class's own class loader.
        ClassLoader cl = SaxPipe.class.getClassLoader();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The writer is built first so it can be set as the reader's content handler. Its
        // configuration is registered under the path out$, and the reader's under in$.
        SingleSaxWriter writer = new SingleSaxWriter(new IOConfig(Direction.OUTPUT).addElementIOConfig("out$", out),
                new HashMap<>(), new IOConfigCache(cl), cl, new StreamResult(output), null);
        SingleSaxReader reader = new SingleSaxReader(new IOConfig(Direction.INPUT).addElementIOConfig("in$", in),
                new HashMap<>(), new IOConfigCache(cl), cl, input);
        reader.setContentHandler(writer);
        reader.setErrorHandler(errorHandler);
        // parse drives the whole transfer; output holds the written document once it returns.
        reader.parse();
        return output.toByteArray();
    }

    /** The input and the output in UTF-8. */
    public static String run(String input, ElementIOConfig in, ElementIOConfig out) throws Exception {
        // No error handler is passed to the Source overload here.
        return new String(run(input.getBytes(StandardCharsets.UTF_8), in, out, null), StandardCharsets.UTF_8);
    }
}
