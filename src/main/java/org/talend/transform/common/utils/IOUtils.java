/*
 * Static helpers for whole-file and stream I/O: reading a file into a string, byte array or line
 * list, filling a buffer, copying streams, writing a string to a file and deleting recursively.
 * Methods that open a file close it themselves, while methods handed a stream leave it open for
 * the caller. Charsets are given by name, defaulting to UTF-8.
 */
package org.talend.transform.common.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class IOUtils {

    private IOUtils() {
    }

    private static final String DEFAULT_CHARSET = "UTF-8"; //$NON-NLS-1$

    private static final int BUFFER_SIZE = 4096;

    private static final int EOF = -1;

    public static String readFileToString(final File input) throws IOException {
        return IOUtils.readFileToString(input, DEFAULT_CHARSET);
    }

    /**
     * Reads in 4096-char chunks through the named charset; an unknown name fails with an
     * IOException subtype before any data is read. Both streams are closed on every exit.
     */
    public static String readFileToString(final File file, final String charsetName) throws IOException {
        final char[] buffer = new char[BUFFER_SIZE];
        StringWriter writer = new StringWriter();
        int n = 0;
        try (InputStream input = new FileInputStream(file); Reader reader = new InputStreamReader(input, charsetName);) {
            while (EOF != (n = reader.read(buffer))) {
                writer.write(buffer, 0, n);
            }
        }
        return writer.toString();
    }

    public static byte[] readFileToByteArray(final File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return IOUtils.readInputStreamToByteArray(input);
        }
    }

    /**
     * Reads until end of stream without closing it; readFileToByteArray closes its own stream.
     */
    public static byte[] readInputStreamToByteArray(final InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n = 0;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    public static int read(final InputStream input, final byte[] buffer) throws IOException {
        return read(input, buffer, 0, buffer.length);
    }

    /**
     * Unlike a single InputStream.read, keeps reading until length bytes arrive or the stream
     * ends, so a short count means end of stream. Example: with length 10, a first read of 4
     * leaves remaining 6, and the next read starts at offset + 4. A length of 0 returns 0 without
     * reading.
     */
    public static int read(final InputStream input, final byte[] buffer, final int offset, final int length) throws IOException {
        int remaining = length;
        while (remaining > 0) {
            final int location = length - remaining;
            final int count = input.read(buffer, offset + location, remaining);
            if (EOF == count) { // EOF
                break;
            }
            remaining -= count;
        }
        return length - remaining;
    }

    /**
     * readLine strips line terminators; an empty file gives an empty list.
     */
    public static List<String> readLines(final File file, final String charsetName) throws IOException {
        List<String> list = new ArrayList<>();
        try (Reader r = new InputStreamReader(new FileInputStream(file), charsetName);
                BufferedReader br = new BufferedReader(r)) {
            String line = br.readLine();
            while (line != null) {
                list.add(line);
                line = br.readLine();
            }
        }
        return list;
    }

    /**
     * The total is a long so that counts past the int range stay correct; neither stream is
     * flushed or closed.
     */
    public static long copy(final InputStream input, final OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void writeStringToFile(final File file, final String s) throws IOException {
        IOUtils.writeStringToFile(file, s, DEFAULT_CHARSET);
    }

    /**
     * FileOutputStream replaces any existing content, and the whole string is encoded in memory
     * first.
     */
    public static void writeStringToFile(final File file, final String s, String charsetName) throws IOException {
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(s.getBytes(charsetName));
        }
    }

    /**
     * Deletes children before their directory, since a non-empty directory cannot be deleted. Any
     * exception, including one from a null listing, is swallowed at that level, and delete results
     * are ignored, so callers get no sign of failure.
     */
    public static void deleteQuietly(File file) {
        try {
            if (file.isDirectory()) {
                for (File infile : file.listFiles()) {
                    deleteQuietly(infile);
                }
            }
            file.delete();
        } catch (Exception e) {
            // ignored
        } 
    }

}
