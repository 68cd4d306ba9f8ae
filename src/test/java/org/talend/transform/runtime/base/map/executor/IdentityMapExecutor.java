package org.talend.transform.runtime.base.map.executor;

import java.io.IOException;
import java.io.InputStream;

import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.ResourceLocation;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Test-only executor: the map copies what the reader reads to the writer, and counts the documents
 * it is given.
 */
class IdentityMapExecutor extends MapExecutorBase<IdentityMapExecutor, MapExecutorConfigBase> {

    int _documents;

    @Override
    public MapExecutorConfigBase createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation,
            MapExecutionStatus status) {
        return new MapExecutorConfigBase(cl, resourceLocation.getResourcePath());
    }

    @Override
    public void execute(MapExecutionCommand command, SourceXMLReader reader, ContentHandler writer) {
        WrapperContentHandler counter = new WrapperContentHandler() {
            @Override
            public void startDocument() throws SAXException {
                _documents++;
                super.startDocument();
            }
        };
        counter.setContentHandler(writer);
        reader.setContentHandler(counter);
        try {
            reader.parse();
        } catch (IOException | SAXException e) {
            throw new MapExecutionException(e.getMessage(), e);
        }
    }

    @Override
    public InputStream executeToStream(MapExecutionCommand command, SourceXMLReader reader, OutputStreamCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void executionProlog(MapExecutionCommand command, MapExecutionStatus status) {
    }

    @Override
    public void executionEpilog(MapExecutionCommand command, MapExecutionStatus status) {
    }

    @Override
    public void freeExecutionResources(MapExecutionCommand command) {
    }

    @Override
    public MapExecutor createNew() {
        return new IdentityMapExecutor();
    }

    @Override
    protected IdentityMapExecutor self() {
        return this;
    }

    @Override
    public boolean isStandardRuntime() {
        return false;
    }

    @Override
    public boolean isDSQLRuntime() {
        return false;
    }
}
