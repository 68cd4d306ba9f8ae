/*
 * Builds a tree of Hl7v2ElemNode objects that mirrors an Avro schema. Records and non-optional
 * unions become group containers with one child per field or non-null alternative. Arrays and
 * optional unions configure the same node and set its occurrence bounds. Other types take a max
 * size. One shared AvroLocationBuilder tracks the path during recursion: each start call is paired
 * with an end call, so every node records its own location string.
 */
package org.talend.transform.io.hl7v2;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;

public class Hl7v2ElemBuilder {

	private static final Logger _log = LoggerFactory.getLogger(Hl7v2ElemBuilder.class);

	private Hl7v2ElemNode _rootElem;

	private Schema _schema;

	/**
	 * Created fresh by build(), so the protected build overloads depend on build() having run
	 * first.
	 */
	private AvroLocationBuilder _avroLocBuilder;

	public Hl7v2ElemBuilder(Schema schema) {
		_schema = schema;
	}

	public Hl7v2ElemNode build() {
		long startTime = System.currentTimeMillis();
		if (_schema == null) {
			// A null schema returns null before any location builder or timing log is set up.
			return null;
		}
		_avroLocBuilder = new AvroLocationBuilder();
		_rootElem = build(AvroSchemaUtils.getOriginalName(_schema));
		if (_log.isDebugEnabled()) {
			long endTime = System.currentTimeMillis();
			_log.debug(new StringBuilder("Building ").append(_schema.getName()).append(" ended. Duration ")
					.append(endTime - startTime).append("ms").toString());
		}
		return _rootElem;
	}

	private Hl7v2ElemNode build(String name) {
		AvroSchemaUtils.getStructureName(_schema);
		_avroLocBuilder.startRoot(_schema.getName());
		// The location is read after startRoot, so the root node stores the root path.
		Hl7v2ElemNode rootElem = new Hl7v2ElemNode(name, _avroLocBuilder.toString());
		setUpFromSchema(rootElem, _schema);
		_avroLocBuilder.endRoot();
		return rootElem;
	}

	protected Hl7v2ElemNode build(String name, Schema.Field field, Hl7v2ElemNode parent) {
		_avroLocBuilder.startField(field.name());
		Hl7v2ElemNode elem = createElemNode(name, field, parent);
		setUpFromSchema(elem, field.schema());
		_avroLocBuilder.endField();
		return elem;
	}

	private Hl7v2ElemNode createElemNode(String name, JsonProperties props, Hl7v2ElemNode parent) {
		int sequenceNo = getSequenceNo(props);
		// The location string is read after the caller's startField or startAlternative, so the
		// child gets its own path rather than its parent's.
		Hl7v2ElemNode elem = new Hl7v2ElemNode(sequenceNo, name, parent, _avroLocBuilder.toString());
		// Children are attached as they are built, so they follow field or alternative order.
		parent.addChild(elem);
		return elem;
	}

	/**
	 * Child elem for standard alternative
	 */
	protected Hl7v2ElemNode build(String name, Schema schema, int alternativeIndex, Hl7v2ElemNode parent) {
		_avroLocBuilder.startAlternative(alternativeIndex);
		Hl7v2ElemNode elem = createElemNode(name, schema, parent);
		setUpFromSchema(elem, schema);
		_avroLocBuilder.endAlternative();
		return elem;
	}

	private void setUpFromSchema(Hl7v2ElemNode elem, Schema schema) {
		switch (schema.getType()) {
		case RECORD:
			setUpRecord(elem, schema);
			break;
		case ARRAY:
			setUpArray(elem, schema);
			break;
		case UNION:
			setUpUnion(elem, schema);
			break;
		default:
			setUpPrimitive(elem, schema);
			break;
		}
	}

	private void setUpRecord(Hl7v2ElemNode elem, Schema schema) {
		elem.setGroupContainer(true);
		for (Schema.Field childField : schema.getFields()) {
			String name = AvroSchemaUtils.getOriginalName(childField);
			build(name, childField, elem);
		}
	}

	private void setUpArray(Hl7v2ElemNode elem, Schema schema) {
		// The element type is applied to this same node rather than to a child. An array of
		// records therefore becomes one repeating group container.
		setUpFromSchema(elem, schema.getElementType());
		elem.setCanIterNotRoot(true);
		elem.setOccurMinTimes(AvroSchemaUtils.getMinOccurs(schema));
		elem.setOccurMaxTimes(AvroSchemaUtils.getMaxOccurs(schema));
	}

	private void setUpUnion(Hl7v2ElemNode elem, Schema schema) {
		// For an optional union, the mandatory branch is set up first and then the bounds are
		// forced to 0..1. This overrides any bounds an inner array set.
		if (AvroSchemaUtils.isOptional(schema)) {
			setUpFromSchema(elem, AvroSchemaUtils.getMandatorySchema(schema));
			elem.setOccurMinTimes(0);
			elem.setOccurMaxTimes(1);
		} else {
			setUpChoice(elem, schema);
		}
	}

	private void setUpChoice(Hl7v2ElemNode elem, Schema schema) {
		elem.setGroupContainer(true);
		for (Schema altSchema : schema.getTypes()) {
			// Null branches create no child. Their effect is applied below by lowering the minimum
			// occurrence to 0.
			if (altSchema.getType() == Schema.Type.NULL) {
				continue;
			}
			if (AvroSchemaUtils.isTypeWrapper(altSchema)) {
				// normalize schema in typeWrapper record
				Schema unwrappedAltSchema = AvroSchemaUtils.unwrapSchema(altSchema);
				String name = AvroSchemaUtils.getOriginalName(unwrappedAltSchema);
				// The alternative index comes from the wrapper's full name, while the node is
				// built from the unwrapped schema.
				build(name, unwrappedAltSchema, schema.getIndexNamed(altSchema.getFullName()), elem);
			} else {
				String name = AvroSchemaUtils.getOriginalName(altSchema);
				build(name, altSchema, schema.getIndexNamed(altSchema.getFullName()), elem);
			}
		}
		if (AvroSchemaUtils.hasNullAlternative(schema)) {
			elem.setOccurMinTimes(0);
		}
	}

	private void setUpPrimitive(Hl7v2ElemNode elem, Schema schema) {
		setUpHl7v2PrimitiveProperties(elem, schema);
	}

	private int getSequenceNo(JsonProperties props) {
		// A missing or empty seqno gives 0. A non-numeric value throws NumberFormatException.
		String seqNoStr = props.getProp("talend.field.seqno");
		if (seqNoStr != null && !seqNoStr.isEmpty()) {
			return Integer.parseInt(seqNoStr);
		} else {
			return 0;
		}
	}

	private void setUpHl7v2PrimitiveProperties(Hl7v2ElemNode elem, JsonProperties props) {

		String maxLenStr = props.getProp("talend.max.len");
		// The node's max size is changed only when the property is present and non-empty.
		if (maxLenStr != null && !maxLenStr.isEmpty()) {
			elem.setMaxSize(Integer.parseInt(maxLenStr));
		}
	}
}
