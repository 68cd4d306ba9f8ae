package org.talend.transform.runtime.base.map.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigUtils;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.lib.MapExecutorImpl;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MapExecutorBaseTest {

    private static final String PROJECT = "ExecBase";

    @Test
    void configOfMapFolderIsReadFromClassPath() {
        ClassLoader cl = getClass().getClassLoader();
        // The path is the class-path resource path of the map folder. Its configuration gives the
        // input and output settings.
        MapExecutorConfigBase config = new MapExecutorConfigBase(cl, new MapLocation(PROJECT, "Stream").getResourcePath());

        assertEquals(Direction.INPUT, config.getInConfig().getDirection());
        assertEquals("/root/rec", IOConfigUtils.getStreamElemPath(config.getInConfig()));
        assertEquals(Direction.OUTPUT, config.getOutConfig().getDirection());
        // A map with no next map gives null. First chains to Second, which is named by its
        // relative path.
        assertNull(config.getNextMapConfig());
        assertEquals("Second", new MapExecutorConfigBase(cl, PROJECT + "/Maps/First").getNextMapConfig().getRelativePath());
    }

    @Test
    void streamedRunPassesOneDocumentPerRecordAndWritesOneDocument() {
        // the map keeps the last record of each document: all come out only if each is a document
        String out = run(new MapExecutorImpl(), "Stream", "<root><rec>1</rec><h/><rec>2<x></x></rec><rec>3</rec></root>");

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><rec>1</rec><rec>2<x></x></rec><rec>3</rec></root>", out);
    }

    @Test
    void chainedMapReadsTheWholeOutputOfTheFirstMap() {
        // The writer leaves its stream unflushed, as a writer may when the stream is not its own.
        MapExecutorImpl executor = new MapExecutorImpl() {
            @Override
            public ContentHandler getGenericWriter(MapExecutionCommand command, IOConfig outConfig) {
                return new TagWriter(((StreamResult) command.getResult()).getOutputStream());
            }
        };
        String in = "<root><rec>1</rec></root>";
        // Counted before the run, so the test can check that the intermediary file between the two
        // maps is gone afterwards.
        long tempFiles = intermediaryFiles();

        // The result equals the input with no XML declaration, because TagWriter writes none. An
        // unflushed tail would show as a shorter result.
        assertEquals(in, run(executor, "First", in));
        assertEquals(tempFiles, intermediaryFiles());
    }

    private static long intermediaryFiles() {
        // File.list gives null when the temp directory cannot be listed, and that counts as zero
        // files.
        String[] names = new File(System.getProperty("java.io.tmpdir")).list();
        return names == null ? 0
                : Arrays.stream(names).filter(n -> n.startsWith("org.talend.transform.runtime.map.executor")).count();
    }

    private static String run(MapExecutorImpl executor, String map, String in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        executor.setUp("m", new MapLocation(PROJECT, map));
        executor.setSource("m", new StreamSource(new StringReader(in))).setResult("m", new StreamResult(out));
        MapExecutionStatus status = executor.execute("m");
        // Any status that is not OK fails the test, with the status text as the message.
        assertTrue(status.isOK(), status.toString());
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes elements and text as tags without flushing. */
    private static final class TagWriter extends DefaultHandler {

        private final OutputStream _out;

        TagWriter(OutputStream out) {
            _out = out;
        }

        @Override
        public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) throws SAXException {
            write("<" + qName + ">");
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            write("</" + qName + ">");
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            write(new String(ch, start, length));
        }

        /**
         * The IOException is wrapped because SAX callbacks may throw only SAXException.
         */
        private void write(String s) throws SAXException {
            try {
                _out.write(s.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
    }
}
