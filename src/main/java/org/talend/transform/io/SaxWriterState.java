/*
 * Drives a SAX-to-Avro writer as a state machine. Each constant handles startElement, characters
 * and endElement for one kind of schema node, and returns the state that should receive the next
 * event. Opening an element finds its schema through the SaxWriterContext, registers it with a
 * setCurrent call that also passes the state it was opened from, and moves to the state for that
 * schema's type. Closing an element calls the matching unset method, and the state it returns is
 * used next. Unexpected elements throw SaxWriterException, and text is dropped except where a
 * state overrides characters.
 */
package org.talend.transform.io;

import java.util.AbstractMap;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * defines the possible states of SaxWriter .
 *
 */
public enum SaxWriterState
{
  /**
   * Waits for the root element. Any element whose name does not match the root schema is skipped,
   * because the state stays DOCUMENT_BEGIN.
   */
  DOCUMENT_BEGIN
  {
    @Override
    SaxWriterState startElement(String name,
        SaxWriterContext writer)
    {
      SaxWriterState s = SaxWriterState.DOCUMENT_BEGIN;

      if (AvroSchemaUtils.isSchemaName(name,
          writer.getRootSchema()))
      {
        Schema c = writer.getRootSchema();
        // A type wrapper around the root is peeled off so that the switch below dispatches on the
        // wrapped type, not the wrapper.
        if (AvroSchemaUtils.isTypeWrapper(c))
        {
          c = AvroSchemaUtils.unwrapSchema(c);
        }
        // For example, a root schema of type RECORD is registered and RECORD is returned, so the
        // root's child elements are then read as fields.
        switch (c.getType())
        {
          case RECORD:
            writer.setCurrentRecord(c,
                s);
            s = SaxWriterState.RECORD;
            break;
          case ARRAY:
            writer.setCurrentDimension(c,
                s);
            s = SaxWriterState.DIMENSION;
            break;
          case MAP:
            writer.setCurrentMap(c,
                s);
            s = SaxWriterState.MAP;
            break;
          case UNION:
            writer.setCurrentUnion(c,
                s);
            s = SaxWriterState.UNION;
            break;
          default:
            writer.setCurrentPrimitive(c,
                s);
            s = SaxWriterState.PRIMITIVE;
        }
      }

      return s;
    }

    @Override
    SaxWriterState endElement(String recordName,
        SaxWriterContext writer)
    {
      // Closing tags outside the root are tolerated and keep the machine here, instead of throwing
      // as the base endElement does.
      return SaxWriterState.DOCUMENT_BEGIN;
    }
  },

  RECORD
  {
    @Override
    SaxWriterState startElement(String fieldName,
        SaxWriterContext writer)
    {
      AbstractMap.SimpleEntry<Schema.Field, Schema> fieldSchema =
          writer.lookupFieldByName(fieldName);

      SaxWriterState s;
      // A known field is registered before its inner schema is opened, so the context knows which
      // field the nested value belongs to.
      if (fieldSchema != null)
      {
        writer.setCurrentField(fieldSchema.getKey(),
            fieldSchema.getValue());
        Schema c = AvroSchemaUtils.getInnerSchema(fieldSchema.getValue());
        switch (c.getType())
        {
          case RECORD:
            writer.setCurrentRecord(c,
                RECORD);
            s = SaxWriterState.RECORD;
            break;
          case ARRAY:
            writer.setCurrentDimension(c,
                SaxWriterState.RECORD);
            s = SaxWriterState.DIMENSION;
            break;
          case MAP:
            writer.setCurrentMap(c,
                RECORD);
            s = SaxWriterState.MAP;
            break;
          case UNION:
            writer.setCurrentUnion(c,
                RECORD);
            s = SaxWriterState.UNION;
            break;
          default:
            writer.setCurrentPrimitive(c,
                RECORD);
            s = SaxWriterState.PRIMITIVE;
        }
      }
      else if (writer.isRowWithSameNameAsRoot(fieldName))
      {
        // A child that the context reports as sharing the root's name is treated as another row
        // and handled in this same state, without registering anything.
        s = RECORD;
      }
      else
      {
        // The child is neither a field nor a row, so parsing stops with a message naming the child
        // and the current record schema.
        String msg = Messages.getMessage("SaxWriter.FieldNotFoundOrAtMaxOccurs",
            fieldName,
            writer.getCurrentRecordSchema().getName());
        throw new SaxWriterException(msg,
            writer);
      }
      return s;
    }

    @Override
    SaxWriterState characters(char[] chars,
        int start,
        int len,
        SaxWriterContext writer)
    {
      // Text inside a record is written only when the context marks the record as an XML
      // attributes wrapper; otherwise the base method drops it.
      if (writer.isXmlAttributesWrapper())
        writer.writeXmlAttributesWrappedPrimitive(chars,
            start,
            len);
      return super.characters(chars,
          start,
          len,
          writer);
    }

    @Override
    SaxWriterState endElement(String fieldName,
        SaxWriterContext writer)
    {
      // The next state comes from the context rather than being fixed here, because records are
      // opened from several states: DOCUMENT_BEGIN, RECORD, UNION, DIMENSION and ENTRY.
      return writer.unsetCurrentRecord();
    }
  },

  UNION
  {
    @Override
    SaxWriterState startElement(String alternativeName,
        SaxWriterContext writer)
    {
      // Preset to PRIMITIVE because the default case below registers a primitive without
      // reassigning s.
      SaxWriterState s = SaxWriterState.PRIMITIVE;
      Integer altIndex =
          writer.lookupAlternativeByName(alternativeName);

      if (altIndex != null)
      {
        // The index found by name picks the branch schema, and it is recorded with
        // setCurrentAlternative before the branch's inner schema is opened.
        Schema c = writer
            .getCurrentUnionSchema().getTypes().get(altIndex);
        writer.setCurrentAlternative(altIndex);
        c = AvroSchemaUtils.getInnerSchema(c);
        switch (c.getType())
        {
          case RECORD:
            writer.setCurrentRecord(c,
                UNION);
            s = SaxWriterState.RECORD;
            break;
          case ARRAY:
            writer.setCurrentDimension(c,
                UNION);
            s = SaxWriterState.DIMENSION;
            break;
          case MAP:
            writer.setCurrentMap(c,
                UNION);
            s = SaxWriterState.MAP;
            break;
          case UNION:
            writer.setCurrentUnion(c,
                UNION);
            s = SaxWriterState.UNION;
            break;
          default:
            writer.setCurrentPrimitive(c,
                UNION);
        }
      }
      else
      {
        String msg = Messages.getMessage("SaxWriter.AlternativeNotFound",
            alternativeName,
            writer.getCurrentUnionSchema().getName());
        throw new SaxWriterException(msg,
            writer);
      }

      return s;
    }

    @Override
    SaxWriterState endElement(String fieldName,
        SaxWriterContext writer)
    {
      return writer.unsetCurrentUnion();
    }
  },

  /**
   * Every child of an array element is one item. The child's name is not checked, and the item
   * schema is the array's element type used as is.
   */
  DIMENSION
  {
    @Override
    SaxWriterState startElement(String dimensionName,
        SaxWriterContext writer)
    {
      Schema arraySchema = writer.getCurrentDimensionSchema();
      Schema itemSchema = arraySchema.getElementType();
      SaxWriterState s;
      switch (itemSchema.getType())
      {
        case RECORD:
          writer.setCurrentRecord(itemSchema,
              DIMENSION);
          s = SaxWriterState.RECORD;
          break;
        case ARRAY:
          writer.setCurrentDimension(itemSchema,
              DIMENSION);
          s = SaxWriterState.DIMENSION;
          break;
        case MAP:
          writer.setCurrentMap(itemSchema,
              DIMENSION);
          s = SaxWriterState.MAP;
          break;
        case UNION:
          writer.setCurrentUnion(itemSchema,
              DIMENSION);
          s = SaxWriterState.UNION;
          break;
        default:
          writer.setCurrentPrimitive(itemSchema,
              DIMENSION);
          s = SaxWriterState.PRIMITIVE;
          break;
      }
      return s;
    }

    @Override
    SaxWriterState endElement(String fieldName,
        SaxWriterContext writer)
    {
      return writer.unsetCurrentDimension();
    }
  },

  MAP
  {
    @Override
    SaxWriterState startElement(String entryName,
        SaxWriterContext writer)
    {
      // A map accepts only children literally named entry. Each one registers the map's value type
      // and moves to ENTRY; any other name falls to the base method, which throws.
      if ("entry".equals(entryName))
      {
        writer.setCurrentEntry(writer
            .getCurrentMapSchema().getValueType(),
            MAP);
        return SaxWriterState.ENTRY;
      }
      else
      {
        return super.startElement(entryName,
            writer);
      }
    }

    @Override
    SaxWriterState endElement(String mapName,
        SaxWriterContext writer)
    {
      return writer.unsetCurrentMap();
    }
  },

  ENTRY
  {
    @Override
    SaxWriterState startElement(String keyOrValueName,
        SaxWriterContext writer)
    {
      // A key needs no schema lookup, because KEY writes its text as the map key. For example,
      // <entry><key>a</key><value>1</value></entry> in a map of ints goes ENTRY, KEY, back to
      // ENTRY, then PRIMITIVE for the value.
      if ("key".equals(keyOrValueName))
      {
        return SaxWriterState.KEY;
      }
      else if ("value".equals(keyOrValueName))
      {
        // The value schema is read from the context's current map value, then unwrapped with
        // getInnerSchema as record fields are.
        Schema c = writer
            .getCurrentMapValueSchema();
        SaxWriterState s;
        c = AvroSchemaUtils.getInnerSchema(c);
        switch (c.getType())
        {
          case RECORD:
            writer.setCurrentRecord(c,
                ENTRY);
            s = SaxWriterState.RECORD;
            break;
          case ARRAY:
            writer.setCurrentDimension(c,
                ENTRY);
            s = SaxWriterState.DIMENSION;
            break;
          case MAP:
            writer.setCurrentMap(c,
                ENTRY);
            s = SaxWriterState.MAP;
            break;
          case UNION:
            writer.setCurrentUnion(c,
                ENTRY);
            s = SaxWriterState.UNION;
            break;
          default:
            writer.setCurrentPrimitive(c,
                ENTRY);
            s = SaxWriterState.PRIMITIVE;
            break;
        }
        return s;
      }
      else
      {
        return super.startElement(keyOrValueName,
            writer);
      }
    }

    @Override
    SaxWriterState endElement(String entryName,
        SaxWriterContext writer)
    {
      // Closing the entry lets the context end it and choose the state to resume in.
      return writer.unsetCurrentEntry();
    }
  },

  KEY
  {
    @Override
    SaxWriterState characters(char[] chars,
        int start,
        int len,
        SaxWriterContext writer)
    {
      // Each chunk of key text is passed on as it arrives, so a key split across several SAX calls
      // reaches writeKey in pieces.
      writer.writeKey(chars,
          start,
          len);
      return SaxWriterState.KEY;
    }

    @Override
    SaxWriterState endElement(String fieldName,
        SaxWriterContext writer)
    {
      // Closing the key returns straight to ENTRY without a context call, since entering KEY
      // registered nothing.
      return SaxWriterState.ENTRY;
    }
  },

  PRIMITIVE
  {
    @Override
    SaxWriterState characters(char[] chars,
        int start,
        int len,
        SaxWriterContext writer)
    {
      // SAX may split one text value across several calls: the writer gathers the chunks and
      // writes the whole value when the primitive ends.
      writer.writePrimitive(chars,
          start,
          len);
      return SaxWriterState.PRIMITIVE;
    }

    @Override
    SaxWriterState endElement(String fieldName,
        SaxWriterContext writer)
    {
      // The context chooses the state to resume in, as with the other unset calls.
      return writer.unsetCurrentPrimitive();
    }
  };

  /**
   * Default for states that accept no children, which are KEY and PRIMITIVE. It is also the
   * fallback for unknown names in MAP and ENTRY.
   */
  SaxWriterState startElement(String localName,
      SaxWriterContext writer)
  {
    String msg = Messages.getMessage("SaxWriter.UnexpectedStartElement",
        localName);
    throw new SaxWriterException(msg,
        writer);
  }

  /**
   * Default text handling ignores the characters and keeps the current state. DOCUMENT_BEGIN,
   * UNION, DIMENSION, MAP and ENTRY rely on it, so whitespace between their elements is dropped.
   */
  SaxWriterState characters(char[] chars,
      int start,
      int len,
      SaxWriterContext writer)
  {
    return this;
  }

  /**
   * All eight constants override this method, so the states shown never reach it.
   */
  SaxWriterState endElement(String localName,
      SaxWriterContext writer)
  {
    String msg = Messages.getMessage("SaxWriter.UnexpectedEndElement",
        localName);
    throw new SaxWriterException(msg,
        writer);
  }
}
