/*
 * Records each event as a lambda over the parent producer and replays the list on emit, so the
 * events of a tried path can be committed or dropped.
 */
package org.talend.transform.io.cobol;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Holds the events back until {@link #emit()} passes them, in order, to the parent producer or
 * {@link #reset()} drops them.
 */
public class CachedEventsProducer implements EventsProducer {

    private interface Event {
        void sendTo(EventsProducer producer) throws SAXException;
    }

    private final EventsProducer _parent;
    private final List<Event> _events = new ArrayList<>();

    public CachedEventsProducer(EventsProducer parent) {
        _parent = parent;
    }

    @Override
    public void startElement(String name, long offset) {
        // The name and offset are captured now; the parent sees nothing until emit.
        _events.add(p -> p.startElement(name, offset));
    }

    @Override
    public void characters(String name, String value) {
        _events.add(p -> p.characters(name, value));
    }

    @Override
    public void endElement(String name, long offset) {
        _events.add(p -> p.endElement(name, offset));
    }

    @Override
    public void emit() throws SAXException {
        for (Event event : _events) {
            event.sendTo(_parent);
        }
        // The list is cleared only after every send succeeds; if one throws, all events stay held,
        // those already sent included.
        _events.clear();
    }

    @Override
    public void reset() {
        _events.clear();
    }
}
