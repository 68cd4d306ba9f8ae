/*
 * Translates slash-separated Avro locations into another notation by walking the schema one step
 * at a time. An AvroLocationConverter renders each resolved step into a shared StringBuilder, and
 * toXPathLocation plugs in the XPath renderer. Wrapper, array, map and optional-union levels are
 * passed through without consuming a token, so a location names only the root, record fields and
 * indices of non-optional unions. getXPathLocations works the other way: it walks a whole schema
 * depth-first and collects the XPath of every node a predicate accepts, using a stack of schemas
 * being visited to stop on recursive types.
 */
package org.talend.transform.avro;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import org.apache.avro.Schema;

/**
 * Utility methods to convert avro locations to other formats, such as XPath.
 */
public class AvroLocationUtils {

    public static String toXPathLocation(String avroLoc, Schema schema) {
        return convertLocation(avroLoc, schema, new AvroLocationXPathConverter());
    }

    /**
     * StringTokenizer drops empty tokens, so /Order/items and Order/items are read alike, and an
     * empty location returns an empty string. The first token must name the root schema; each
     * later token is resolved against the schema returned for the previous one.
     */
    public static String convertLocation(String avroLoc, Schema schema, AvroLocationConverter converter) {
        StringBuilder buf = new StringBuilder();
        StringTokenizer tokenizer = new StringTokenizer(avroLoc, "/");
        Schema currentSchema = null;
        while (tokenizer.hasMoreTokens()) {
            String avroName = tokenizer.nextToken();
            if(currentSchema == null) {
                // matches the root name
                if(matchRootName(avroName, schema)) {
                    currentSchema = schema;
                    converter.addRoot(buf, currentSchema);
                } else {
                    throw new IllegalArgumentException("First token '" + avroName + "' in " + avroLoc + " does not match the schema name " + schema.getName());
                }
            } else {
                // convert a step
                currentSchema = convertStep(currentSchema, avroName, buf, converter);
            }
        }
        return buf.toString();
    }

    /**
     * A wrapper root matches its original name, the wrapped schema's name, or its own name; any
     * other root matches only its own name.
     */
    private static boolean matchRootName(String avroName, Schema schema) {
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            // test with original name
            if (avroName.equals(AvroSchemaUtils.getOriginalName(schema))) {
                return true;
            }
            // test with the wrapped schema name
            if (avroName.equals(AvroSchemaUtils.unwrapSchema(schema).getName())) {
                return true;
            }
        }
        return avroName.equals(schema.getName());
    }

    /**
     * Recursion through a wrapper, array, map or optional union reuses the same token. For a field
     * items of type array of record Item, the step after items therefore names a field of Item
     * directly. Record steps call addField and return the field's schema; non-union types other
     * than record, array and map return null.
     */
    private static Schema convertStep(Schema schema, String avroName, StringBuilder buf, AvroLocationConverter converter) {
        if(AvroSchemaUtils.isTypeWrapper(schema)) {
            return convertStep(AvroSchemaUtils.unwrapSchema(schema), avroName, buf, converter);
        }
        switch (schema.getType()) {
        case RECORD:
            Schema.Field field = schema.getField(avroName);
            if(field==null) {
                throw new IllegalArgumentException("Current schema " + schema + " does not contain a field named " + avroName);
            }
            converter.addField(buf, field);
            return field.schema();
        case ARRAY:
            return convertStep(schema.getElementType(), avroName, buf, converter);
        case MAP:
            return convertStep(schema.getValueType(), avroName, buf, converter);
        case UNION:
            if(AvroSchemaUtils.isOptional(schema)) {
                return convertStep(AvroSchemaUtils.getMandatorySchema(schema), avroName, buf, converter);
            }
            // A non-optional union needs the alternative's position as the token: for a union of
            // int and string, step 1 selects string. A non-numeric token or an out-of-range index
            // becomes an IllegalArgumentException.
            try {
                int index = Integer.parseInt(avroName);
                Schema altSchema = schema.getTypes().get(index);
                converter.addAlternative(buf, index, altSchema);
                return altSchema;
            } catch(NumberFormatException e) {
                throw new IllegalArgumentException("Current schema " + schema + " is a union, but avro step " + avroName + " is not numeric");
            } catch(IndexOutOfBoundsException e) {
                throw new IllegalArgumentException("Current schema " + schema + " is a union, but avro step " + avroName + " is not one of the alternatives");
            }
        default:
            return null;
        }
    }

    /**
     * The result list is filled in visit order, starting from the root path "/" plus the root's
     * original name.
     */
    public static List<String> getXPathLocations(Schema schema, Predicate<Schema> filter) {
        List<String> res = new ArrayList<>();
        addXPathLocation(schema, "/" + AvroSchemaUtils.getOriginalName(schema), filter, res, new Stack<Schema>());
        return res;
    }

    /**
     * Returns the same res list it was given, so callers can ignore the return values of the
     * recursive calls. Wrappers, optional unions and arrays are stepped through without extending
     * the path or testing the filter, so only the schema beneath them can match.
     */
    private static List<String> addXPathLocation(Schema schema, String xpath,
            Predicate<Schema> filter, List<String> res, Stack<Schema> processing) {
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            return addXPathLocation(AvroSchemaUtils.unwrapSchema(schema), xpath, filter, res, processing);
        } else if (AvroSchemaUtils.isOptional(schema)) {
            return addXPathLocation(AvroSchemaUtils.getMandatorySchema(schema), xpath, filter, res,
                    processing);
        } else if (AvroSchemaUtils.isArray(schema)) {
            // we don't want to consider the array as part of the path
            return addXPathLocation(schema.getElementType(), xpath, filter, res, processing);
        } else {
            // if matches add it to result list
            if (filter.test(schema)) {
                res.add(xpath);
            }
        }
        // don't go further when in  recursion
        if(processing.contains(schema)) {
            return res;
        }
        processing.push(schema);
        switch (schema.getType()) {
        case RECORD:
            for (Schema.Field field : schema.getFields()) {
                String fieldPath = xpath + "/" + AvroSchemaUtils.getOriginalName(field);
                addXPathLocation(field.schema(), fieldPath, filter, res, processing);
            }
            break;
        case MAP:
            // Map values are reached through /entry/ followed by the value type's original name;
            // no token is kept for the map key.
            String valuePath = xpath + "/entry/" + AvroSchemaUtils.getOriginalName(schema.getValueType());
            addXPathLocation(schema.getValueType(), valuePath, filter, res, processing);
            break;
        case UNION:
            // Each union alternative is walked under the path extended by that alternative's
            // original name.
            for(Schema altSchema : schema.getTypes()) {
                valuePath = xpath + "/" + AvroSchemaUtils.getOriginalName(altSchema);
                addXPathLocation(altSchema, valuePath, filter, res, processing);
            }
        default:
            break;
        }
        // Popping after the children keeps only the current branch on the stack, so a schema that
        // appears in sibling branches is still expanded in each one.
        processing.pop();
        return res;
    }

}
