/*
 * Infers an Avro record schema from one sample JSON object, and decodes JSON text into generic
 * records of such a schema. retrieveSchemaFromJSON parses the text and hands the tree to
 * getFields, which walks each object's entries and emits one field node per key. It goes through
 * caseArray for arrays, builds nested records for objects, and uses nullableTypeOf for nulls whose
 * real type comes from a sibling array element. These methods share one set of used names and the
 * instance counter alCounti, which suffixes repeated names; the finished tree is then parsed by
 * Avro's Schema.Parser.
 */
package com.alrivo.runtime.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alrivo.runtime.TypeGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;

/**
 * Keeps state between calls: schemaName, once defaulted, and the suffix counter alCounti, which is
 * reset after each successful schema build.
 */
public class JSONToAvro {

    /**
     * JSON keys and type names of the Avro schema format, used when building the schema tree.
     */
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String ARRAY = "array";
    private static final String ITEMS = "items";
    private static final String STRING = "string";
    private static final String RECORD = "record";
    private static final String FIELDS = "fields";
    private static final String NULL = "null";
    private static final String BOOLEAN = "boolean";
    /**
     * Every generated field lists its original JSON key under this key, because the field name
     * itself may be rewritten or suffixed.
     */
    private static final String ALIAS = "aliases";
    /**
     * Null unless given to the constructor; the first schema build replaces null with
     * "JSONNodeEvent" and keeps it, so later builds on the same instance reuse that name.
     */
    private String schemaName;
    
	public JSONToAvro() {}

    public JSONToAvro(String schemaName) {
    	this.schemaName = schemaName;
    }
    
    /**
     * The keys of the root JSON object become the top-level fields, and the schema name serves as
     * both the record name and the namespace.
     */
    public Schema retrieveSchemaFromJSON(String jsonNodeEvent) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(jsonNodeEvent);
        ObjectNode finalSchema = mapper.createObjectNode();

        if (schemaName == null) {
        	schemaName = "JSONNodeEvent";
        }
        finalSchema.put("namespace", schemaName);
        finalSchema.put("name", schemaName);
        finalSchema.put(TYPE, RECORD);
        // One set for the whole schema, shared by every nesting level and holding field names and
        // nested record names alike; a key "id" at top level and again inside a nested object
        // yields "id" and then "id_0" when the counter is at zero.
        HashSet<String> uniqueFields=new HashSet<>();
        finalSchema.set(FIELDS, getFields(jsonNode, mapper, null, uniqueFields));
        // Writing the tree to text and parsing it with Schema.Parser turns it into a Schema and
        // checks it; an invalid name or structure makes parse throw instead of returning a schema.
        Schema schema =  new Schema.Parser().parse(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(finalSchema));
        // The counter is reset only after a successful parse, so the next schema from this
        // instance numbers duplicates from 0 again; an exception above leaves the counter where it
        // stopped.
        alCounti=0;
        return  schema;
    }

    /*JSON to generic record conversion done here*/
    public GenericRecord jsonToGenericRecord(Schema schema, String jsonNodeEvent) throws Exception {

        // Decodes text in Avro's JSON encoding of the given schema, which uses the schema's field
        // names and wraps a non-null union value in an object keyed by its type name, e.g. {"a":
        // {"int": 1}}.
        DecoderFactory decoderFactory = new DecoderFactory();
        Decoder decoder = decoderFactory.jsonDecoder(schema, jsonNodeEvent);
        DatumReader<GenericRecord> reader = new GenericDatumReader<>(schema);
        // Passing null makes the reader allocate a new record instead of reusing one.
        GenericRecord genericRecord = reader.read(null, decoder);
        return genericRecord;
    }

    /**Loop through the fields in JSON object and check for variable type
     * and call different case for each type. Respective JSON is generated
     * along with the field type*/
    long alCounti = 0;
    /**
     * Builds one Avro field node per entry of the given object, in entry order. arrayNodeForNull
     * is null at top level; inside arrays it is the whole array whose first element is being
     * described, and it is used to widen a field to a null union when another element holds null
     * for the same key.
     */
    private ArrayNode getFields(JsonNode jsonNode, ObjectMapper globalMapper, ArrayNode arrayNodeForNull,
                                HashSet<String> uniqueFields) {

        ArrayNode fields = globalMapper.createArrayNode();

        Iterator<Map.Entry<String, JsonNode>> elements = jsonNode.fields();
        // Reused for each entry: it receives the original key, is copied into the field's aliases
        // by valueToTree, and is cleared before the next entry.
        List<String> aliasList=new ArrayList<String>();

        while (elements.hasNext()) {
            Map.Entry<String, JsonNode> map = elements.next();
            JsonNode nextNode = map.getValue();

            switch (nextNode.getNodeType()) {
                case NUMBER: {/*NUMBER-INT, LONG, FLOAT, DOUBLE appended to the schema*/
                    String numericType = getNumericType(nextNode);
                    String fieldName =  makeStringAvroSchemaCompatible(map.getKey());
                    // A name already taken anywhere in this schema gets "_" plus the counter
                    // appended, e.g. a second "price" becomes "price_3" when alCounti is 3, and
                    // the counter then advances.
                    if(!uniqueFields.add(fieldName)){
                        fieldName = fieldName + "_" + alCounti++;
                    }
                    aliasList.add(map.getKey());
                    ObjectNode objNodeNum = (ObjectNode) globalMapper.createObjectNode().put(NAME, fieldName).put(TYPE, numericType).set(ALIAS, globalMapper.valueToTree(aliasList));
                    // Inside an array, turns the type into a null union if another element has
                    // null for this key.
                    checkForNull(arrayNodeForNull, objNodeNum, map.getKey());
                    fields.add(objNodeNum);
                    aliasList.clear();
                    
                }break;

                case STRING: {/*STRING datatype appended to the schema*/
                	String nameString = makeStringAvroSchemaCompatible(map.getKey());
                    if(!uniqueFields.add(nameString)){
                        nameString = nameString + "_" + alCounti++;
                    }
                    aliasList.add(map.getKey());
                    ObjectNode objNodeStr = (ObjectNode) globalMapper.createObjectNode().put(NAME, nameString).put(TYPE, STRING).set(ALIAS, globalMapper.valueToTree(aliasList));
                    checkForNull(arrayNodeForNull, objNodeStr, map.getKey());
                    fields.add(objNodeStr);
                    aliasList.clear();
                
                }break;

                case ARRAY: {/*Array of datatypes appended to the schema*/
                    ArrayNode arrayNode = (ArrayNode) nextNode;
                    ObjectNode firstNode = null;
                    // Only the first element decides the item type; arrayNode.get(0) is null for
                    // an empty array, which makes caseArray throw.
                    firstNode = caseArray(arrayNode, arrayNode.get(0), globalMapper, map, aliasList, uniqueFields);
                    fields.add(firstNode);
                }break;

                case OBJECT: {/*Objects within the object parsed in recursive call to the getFields method*/
                    ObjectNode objNode = globalMapper.createObjectNode();
                    String nameObj = makeStringAvroSchemaCompatible(map.getKey());
                    // The field name and the nested record name are deduplicated separately: key
                    // "addr" gives field "addr" with record type "addr_record", each suffixed only
                    // if already taken.
                    String out_nameObj = nameObj;
                    if(!uniqueFields.add(out_nameObj)){
                            out_nameObj = out_nameObj + "_" + alCounti++;
                    }
                    objNode.put(NAME, out_nameObj);
                    

                    /*Each object creates a nested Record, modify the nested record to 
                    a compatible name*/
                    nameObj = generateNestedRecordName(nameObj);

                    if(!uniqueFields.add(nameObj)){
                        nameObj = nameObj + "_"+alCounti++;
                    }

                    // The recursion keeps the same arrayNodeForNull, so fields of objects nested
                    // inside array elements are also checked against sibling elements for nulls.
                    objNode.set(TYPE, globalMapper.createObjectNode().put(TYPE, RECORD).put(NAME, nameObj).set(FIELDS, getFields(nextNode, globalMapper, arrayNodeForNull, uniqueFields)));
                    aliasList.add(map.getKey());
                    objNode.set(ALIAS, globalMapper.valueToTree(aliasList));
                    aliasList.clear();
                    checkForNull(arrayNodeForNull, objNode, map.getKey());
                    fields.add(objNode);
                }break;
                case NULL: {/*NULL value appended to the schema as a union type*/
                    ObjectNode unionNullNode = globalMapper.createObjectNode();
                    String nameNULL = makeStringAvroSchemaCompatible(map.getKey());
                    if(!uniqueFields.add(nameNULL)){
                        nameNULL = nameNULL + "_" + alCounti++;
                    }
                    unionNullNode.put(NAME, nameNULL);
                    aliasList.add(map.getKey());
                    unionNullNode.set(ALIAS, globalMapper.valueToTree(aliasList));
                    aliasList.clear();
                    // Starts as a union holding only "null"; at top level, or when no sibling
                    // element holds a non-null value for the key, the field stays that way.
                    unionNullNode.putArray(TYPE).add(NULL);

                    fields.add(unionNullNode);

                    if (arrayNodeForNull != null) {
                        JsonNode lastSibling = null;
                        for (int loop = 0; loop < arrayNodeForNull.size(); loop++) {
                            // findValue searches the whole element, nested objects included, and
                            // returns the first match, or null when the key is absent.
                            JsonNode sibling = arrayNodeForNull.get(loop).findValue(map.getKey());
                            if (sibling == null) {
                                continue;
                            }
                            String type_Null = sibling.getNodeType().name();
                            if (!type_Null.equals("NULL")) {
                                // The last non-null sibling found decides the union.
                                lastSibling = sibling;
                            }
                        }
                        if (lastSibling != null) {
                            // putArray replaces the earlier type; e.g. sibling values null, 5, "x"
                            // give ["null", "string"] because the last non-null sibling wins.
                            unionNullNode.putArray(TYPE).add(NULL).add(nullableTypeOf(lastSibling, map, globalMapper, arrayNodeForNull, aliasList, uniqueFields));
                        }

                    }
                }break;
                case BOOLEAN: {/*BOOLEAN value appeneded to the schema*/
                	aliasList.add(map.getKey());

                	String nameBool = makeStringAvroSchemaCompatible(map.getKey());
                	if(!uniqueFields.add(nameBool)){
                    	nameBool = nameBool +"_"+ alCounti++;
                    }

                    ObjectNode objNodeBool = (ObjectNode) globalMapper.createObjectNode().put(NAME, nameBool).put(TYPE, BOOLEAN).set(ALIAS, globalMapper.valueToTree(aliasList));
                    checkForNull(arrayNodeForNull, objNodeBool, map.getKey());
                    fields.add(objNodeBool);
                    aliasList.clear();
                }
                break;

                default:
                    // Reached for node types not handled above, such as binary or POJO nodes.
                    throw new RuntimeException("Unable to determine action for nodetype " + nextNode.getNodeType() + "; Allowed types are ARRAY, STRING, NUMBER, OBJECT");
            }
        }

        return fields;
    }

    private String generateNestedRecordName(String name) {
        
        return name + "_" + RECORD;
    }

    /**
     * Returns only the type for the non-null branch of a union, not a full field node. A number
     * gives its numeric type name, and an object gives a new nested record named after the key
     * plus "_record", deduplicated. An array gives the type of a field built by caseArray, and
     * anything else gives its lower-cased node type, e.g. a text node gives "string".
     */
    private JsonNode nullableTypeOf(JsonNode sibling, Map.Entry<String, JsonNode> map, ObjectMapper globalMapper,
                                    ArrayNode arrayNodeForNull, List<String> aliasList, HashSet<String> uniqueFields) {
        switch (sibling.getNodeType()) {
            case NUMBER:
                return globalMapper.getNodeFactory().textNode(getNumericType(sibling));
            case OBJECT: {
                String recName = generateNestedRecordName(makeStringAvroSchemaCompatible(map.getKey()));
                if (!uniqueFields.add(recName)) {
                    recName = recName + "_" + alCounti++;
                }
                return globalMapper.createObjectNode().put(TYPE, RECORD).put(NAME, recName)
                        .set(FIELDS, getFields(sibling, globalMapper, arrayNodeForNull, uniqueFields));
            }
            case ARRAY:
                // caseArray also registers a field name for this key in uniqueFields and may
                // advance the counter; only the type of its result is kept here.
                return caseArray((ArrayNode) sibling, sibling.get(0), globalMapper, map, aliasList, uniqueFields).get(TYPE);
            default:
                return globalMapper.getNodeFactory().textNode(sibling.getNodeType().name().toLowerCase());
        }
    }

    /*Array of multiple objects is created*/
    private ObjectNode caseArray(ArrayNode arrayNode, JsonNode element, ObjectMapper globalMapper
            , Map.Entry<String, JsonNode> map, List<String> aliasList, HashSet<String> uniqueFields) {
        // Builds a complete field node of array type named after the entry's key, with the item
        // type taken from element, normally the array's first item; for object items the item
        // record reuses the field's deduplicated name as its record name.
        String nameArr;
        ObjectNode objectNode = globalMapper.createObjectNode();
        nameArr = makeStringAvroSchemaCompatible(map.getKey());
        String out_name = nameArr;
        if(!uniqueFields.add(out_name)){
                        out_name = out_name +"_"+alCounti++;
                    }
        objectNode.put(NAME, out_name);
        

        aliasList.add(map.getKey());
        objectNode.set(ALIAS, globalMapper.valueToTree(aliasList));
        aliasList.clear();


        // An empty array has no first item, so its item type can't be inferred and the whole
        // schema build fails with this exception.
        if (element == null) {
            throw new RuntimeException("Unable to guess at schema type for empty array");
        } else {
            /*Array of records field*/
            if (element.getNodeType() == JsonNodeType.NUMBER) {
                String nType = getNumericType(element);
                objectNode.set(TYPE, globalMapper.createObjectNode().put(TYPE, ARRAY).put(ITEMS, nType));
            } else if (element.getNodeType() == JsonNodeType.STRING) {
                objectNode.set(TYPE, globalMapper.createObjectNode().put(TYPE, ARRAY).put(ITEMS, STRING));
            } else if (element.getNodeType() == JsonNodeType.BOOLEAN) {
                objectNode.set(TYPE, globalMapper.createObjectNode().put(TYPE, ARRAY).put(ITEMS, BOOLEAN));
            } else if (element.getNodeType() == JsonNodeType.NULL) {
                objectNode.set(TYPE, globalMapper.createObjectNode().put(TYPE, ARRAY).put(ITEMS, NULL));
            } else if (element.getNodeType() == JsonNodeType.ARRAY) {
                // A nested array recurses with its own first item and keeps only the resulting
                // type, e.g. [[1,2]] gives
                // {"type":"array","items":{"type":"array","items":"int"}}; the inner call also
                // takes another deduplicated name for the same key.
                objectNode.set(TYPE, globalMapper.createObjectNode().put(TYPE, ARRAY)
                        .set(ITEMS, caseArray((ArrayNode) element, element.get(0), globalMapper, map, aliasList, uniqueFields).get(TYPE)));
            } else {
                // Any other element is treated as a record whose fields come from the first
                // element; the whole array is passed in to find nulls in the other elements.
                objectNode.set(TYPE, globalMapper.createObjectNode()
                        .put(TYPE, ARRAY)
                        .set(ITEMS, globalMapper.createObjectNode()
                                .put(TYPE, RECORD).put(NAME, out_name)
                                .set(FIELDS, getFields(element, globalMapper, arrayNode, uniqueFields))));
            }
        }
        return objectNode;
    }

    public String makeStringAvroSchemaCompatible(String actualString) {

        // StringTokenizer drops empty segments, so "a..b" and ".a.b" are handled like "a.b", and a
        // key made only of dots becomes an empty string.
        String modified = "";
        // Each dotted segment is made valid on its own and the segments are joined with an
        // underscore, so "a.b-c" has an underscore between the two segments.
        if (actualString.contains(".")) {
            StringTokenizer tokenizer = new StringTokenizer(actualString, ".");
            while (tokenizer.hasMoreTokens()) {
                if (!modified.isEmpty())
                    modified = modified + "_" + TypeGenerator.getValidJavaIdentifierName(tokenizer.nextToken());
                else
                    modified = TypeGenerator.getValidJavaIdentifierName(tokenizer.nextToken());
            }
        } else {
            modified = TypeGenerator.getValidJavaIdentifierName(actualString);
        }
        
        // Dollar signs are replaced after the identifier step, so any '$' it leaves still ends up
        // as "_DOLLAR_".
        return replaceDollar(modified);
    }    

    /**
     * With the default ObjectMapper used above, whole numbers parse as int nodes when they fit an
     * int and as long nodes beyond that, and decimals parse as doubles. So 5 gives "int",
     * 3000000000 gives "long" and 1.5 gives "double"; big-integer and big-decimal nodes fall
     * through to "double".
     */
    public String getNumericType(JsonNode nextNode) {

        String nType = "";
        if (nextNode.isInt() || nextNode.isShort())
            nType = "int";
        else if (nextNode.isFloat())
            nType = "float";
        else if (nextNode.isLong())
            nType = "long";
        else
            nType = "double";
        return nType;
    }

    /**
     * Changes the node's type in place and returns the same node. For each array element holding
     * the key, a null value sets the type to ["null"], and to ["null", own type] if a non-null
     * value was seen in an earlier element. In getFields the first element is the one the field
     * was built from, so [{"a":1},{"a":null}] turns "a" into ["null","int"].
     */
    public ObjectNode checkForNull(ArrayNode arrayNodeForNull, ObjectNode unionNullNode, String name) {
        if (arrayNodeForNull != null) {

            String saveType = "";
            // Captured before any change, because putArray below replaces the TYPE entry.
            JsonNode ownType = unionNullNode.get(TYPE);
            for (int loop = 0; loop < arrayNodeForNull.size(); loop++) {
                Object arrValue = arrayNodeForNull.get(loop).findValue(name);
                if (arrValue != null) {
                    String type_Null = arrayNodeForNull.get(loop).findValue(name).getNodeType().name();
                    if (type_Null.equals("NULL")) {
                        ArrayNode an = unionNullNode.putArray(TYPE);
                        an.add(NULL);
                        if (!saveType.isEmpty()) {
                            ArrayNode an1 = unionNullNode.putArray(TYPE);
                            an1.add(NULL).add(ownType);
                        }
                    } else {
                        saveType = type_Null;
                    }
                }
            }
        }
        return unionNullNode;
    }
    
    /**
     * Copies the name character by character and writes "_DOLLAR_" for each '$', e.g. "a$b"
     * becomes "a_DOLLAR_b"; a name without '$' comes back unchanged.
     */
    public static String replaceDollar(String name) {

        String modified="";

        for(int i=0;i<name.length();i++){
            Character c=name.charAt(i);
            if(!c.equals('$')){
                modified=modified+c;
            }
            else{
                modified=modified+"_DOLLAR_";
            }
        }
        return modified;

    }
}
