package org.talend.transform.io.json.input;

import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;

/**
 * Builds the JSON model of a schema. Element names are the original names of the schema and its
 * fields; member names are their external names, or else their original names. Avro locations are
 * "/root/field/…", with the index of an alternative as a step.
 */
public class JsonModelBuilder {

  /**
   * The root is wrapped and gets no mandatory flag. Its avroloc is "/" plus the schema name, so a
   * record Order gets "/Order".
   */
  public JsonModel<?> build(Schema schema) {
    String name = AvroSchemaUtils.getOriginalName(schema);
    String externalName = AvroSchemaUtils.getExternalName(schema);
    return build(schema, name, externalName == null ? name : externalName, "/" + schema.getName(), true);
  }

  /**
   * The avroloc extends the parent's avroloc, so field id of Order gets "/Order/id". A field array
   * is not wrapped, so its items stand directly as the field's elements.
   */
  private JsonModel<?> buildField(Schema.Field field, String parentAvroloc) {
    String name = AvroSchemaUtils.getOriginalName(field);
    String externalName = AvroSchemaUtils.getExternalName(field);
    JsonModel<?> model = build(field.schema(), name, externalName == null ? name : externalName,
                               parentAvroloc + "/" + field.name(), false);
    return model.setMandatory(isMandatory(field.schema()));
  }

  /**
   * @param wrapped for an array, whether it is an element of its own around its items
   */
  private JsonModel<?> build(Schema schema, String saxName, String jsonName, String avroloc, boolean wrapped) {
    Schema effectiveSchema = AvroSchemaUtils.getEffectiveSchema(schema);
    JsonModel<?> model;
    switch (effectiveSchema.getType()) {
    case RECORD:
      JsonObjectModel objectModel = new JsonObjectModel(saxName, jsonName, avroloc);
      for (Schema.Field field : effectiveSchema.getFields()) {
        objectModel.addMember(buildField(field, avroloc));
      }
      model = objectModel;
      break;
    case ARRAY:
      // The items have the name of the array; an array of arrays holds its inner arrays as elements.
      JsonModel<?> itemModel = build(effectiveSchema.getElementType(), saxName, jsonName, avroloc, true);
      model = new JsonArrayModel(saxName, jsonName, avroloc, itemModel, wrapped);
      break;
    case UNION:
      JsonChoiceModel choiceModel = new JsonChoiceModel(saxName, jsonName, avroloc);
      List<Schema> alternatives = effectiveSchema.getTypes();
      // The index also counts null alternatives. For ["null","A","B"], A gets "…/1" and B gets
      // "…/2", and there is no "…/0".
      for (int i = 0; i < alternatives.size(); i++) {
        Schema alternative = alternatives.get(i);
        // A JSON null is read as a nil element, not as an alternative.
        if (alternative.getType() != Schema.Type.NULL) {
          // An alternative is named by its own schema rather than by the field, and it is always
          // wrapped.
          String alternativeName = AvroSchemaUtils.getOriginalName(alternative);
          choiceModel.addAlternative(build(alternative, alternativeName, alternativeName, avroloc + "/" + i, true));
        }
      }
      model = choiceModel;
      break;
    // A map anywhere in the schema makes the whole build fail.
    case MAP:
      throw new IllegalArgumentException(Messages.getMessage("JsonModelBuilder.UnsupportedSchema", avroloc,
                                                             effectiveSchema.getType()));
    case BOOLEAN:
      model = primitive(Boolean.class, saxName, jsonName, avroloc, effectiveSchema);
      break;
    // Every other type becomes a Number model when it is numeric, and a String model otherwise.
    default:
      model = AvroSchemaUtils.isNumericType(effectiveSchema)
          ? primitive(Number.class, saxName, jsonName, avroloc, effectiveSchema)
          : primitive(String.class, saxName, jsonName, avroloc, effectiveSchema);
    }
    // The type above comes from the effective schema. The expressions come from getMandatorySchema
    // of the declared schema.
    Schema mandatorySchema = AvroSchemaUtils.getMandatorySchema(schema);
    return model.setIsPresentExprAsText(AvroSchemaUtils.getExpressionProperty(mandatorySchema,
                                                                              ExpressionProperty.IS_PRESENT))
                .setUtilExprAsText(AvroSchemaUtils.getExpressionProperty(mandatorySchema, ExpressionProperty.UTIL));
  }

  /**
   * Only primitive models can be marked as expression operands.
   */
  private static <V> JsonPrimitiveModel<V> primitive(Class<V> valueClass, String saxName, String jsonName,
                                                     String avroloc, Schema schema) {
    return new JsonPrimitiveModel<>(valueClass, saxName, jsonName, avroloc)
        .setOperand(AvroSchemaUtils.isExpressionOperandLocation(schema));
  }

  /**
   * A member is mandatory unless its schema allows null, or it is an array that may be empty.
   */
  private static boolean isMandatory(Schema schema) {
    if (AvroSchemaUtils.hasNullAlternative(schema)) {
      return false;
    }
    Schema effectiveSchema = AvroSchemaUtils.getEffectiveSchema(schema);
    // An array with minOccurs 0 is optional, and one with minOccurs 1 is mandatory. Every other
    // type without a null alternative is mandatory.
    return !AvroSchemaUtils.isArray(effectiveSchema) || AvroSchemaUtils.getMinOccurs(effectiveSchema) > 0;
  }
}
