/*
 * Reads and holds a map's input, output and next-map configurations from class path resources in
 * one folder. The class-loader constructor reads all three at once, so a built object holds input
 * and output configurations; a missing next-map file leaves that part null. Read failures surface
 * as the unchecked ExecutorConfigException.
 */
package org.talend.transform.runtime.base.map.executor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.talend.transform.io.config.CommonConfigConstants;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.runtime.base.executor.ExecutorConfigException;

/**
 * Input, output and next-map configuration of a map, read from the class path in the map's folder
 * ({@code <folder>/inprops.json}, {@code outprops.json} and the optional {@code nextmapprops.json}).
 */
public class MapExecutorConfigBase {

    /**
     * Class path resource names always use a forward slash, whatever the platform's file
     * separator.
     */
    private static final String SEPARATOR = "/";

    private final IOConfig _inConfig;
    private final IOConfig _outConfig;
    private final NextMapConfig _nextMapConfig;

    public MapExecutorConfigBase(IOConfig inConfig, IOConfig outConfig, NextMapConfig nextMapConfig) {
        _inConfig = inConfig;
        _outConfig = outConfig;
        _nextMapConfig = nextMapConfig;
    }

    public MapExecutorConfigBase(ClassLoader cl, String folderName) {
        // Reads input, then output, then next-map; the first failure throws out of the
        // constructor, so no half-filled object is made.
        this(getIOProps(cl, folderName, true), getIOProps(cl, folderName, false), getNextMapConfig(cl, folderName));
    }

    public static String getConfigResourcePath(String folderName, String fileName) {
        // No separator is trimmed or added, so folder "a/b" and file "inprops.json" give
        // "a/b/inprops.json", while a folder ending in "/" gives a double slash.
        return folderName + SEPARATOR + fileName;
    }

    /**
     * Reads the input (in true) or output configuration; it must exist.
     */
    public static IOConfig getIOProps(ClassLoader cl, String folderName, boolean in) {
        String name = in ? CommonConfigConstants.IN_CONFIG_FILE_NAME : CommonConfigConstants.OUTPUT_CONFIG_FILE_NAME;
        String path = getConfigResourcePath(folderName, name + '.' + CommonConfigConstants.CONFIG_FILE_EXTENSION);
        try (InputStream is = cl.getResourceAsStream(path)) {
            if (is == null) {
                // Thrown inside the try so the catch below wraps a missing file in
                // ExecutorConfigException, just like a read failure.
                throw new FileNotFoundException(Messages.getMessage("MapExecutorConfigBase.ConfigNotFound", path));
            }
            return IOConfig.deserialize(is);
        } catch (IOException e) {
            throw new ExecutorConfigException(e);
        }
    }

    /**
     * Reads the configuration of the map to run after this one; null when the map has none.
     */
    public static NextMapConfig getNextMapConfig(ClassLoader cl, String folderName) {
        String path = getConfigResourcePath(folderName,
                CommonConfigConstants.NEXTMAPPROPS + '.' + CommonConfigConstants.CONFIG_FILE_EXTENSION);
        try (InputStream is = cl.getResourceAsStream(path)) {
            // Unlike getIOProps, a missing resource is not an error here.
            return is == null ? null : NextMapConfig.deserialize(is);
        } catch (IOException e) {
            throw new ExecutorConfigException(e);
        }
    }

    public IOConfig getInConfig() {
        return _inConfig;
    }

    public IOConfig getOutConfig() {
        return _outConfig;
    }

    public NextMapConfig getNextMapConfig() {
        return _nextMapConfig;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists only the input and output configurations, each between dashed rules.
        sb.append("Input configuration\n");
        sb.append("--------------------------------\n");
        sb.append(_inConfig);
        sb.append("\n--------------------------------\n");
        sb.append("Output configuration\n");
        sb.append("--------------------------------\n");
        sb.append(_outConfig);
        sb.append("\n--------------------------------\n");
        return sb.toString();
    }
}
