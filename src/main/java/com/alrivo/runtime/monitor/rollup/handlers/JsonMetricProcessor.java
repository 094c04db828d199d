package com.alrivo.runtime.monitor.rollup.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.runtime.monitor.rollup.interfaces.RollupHandlerInterface;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Merges two JSON metric documents field by field, picking a merge rule from the Java class of
 * each value node.
 */
public class JsonMetricProcessor {

    private static final Logger logger = LogManager.getLogger(JsonMetricProcessor.class);

    private ObjectMapper mapper = ObjectMapperFactory.getInstance();

    /**
     * Keys are Jackson node class names; lookups ignore case.
     */
    private Map<String, RollupHandlerInterface<JsonNode, JsonNode, JsonNode>> handlerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance.
     */
    private static volatile JsonMetricProcessor instance = null;

    public static JsonMetricProcessor getInstance() {
        //double-check locking
        if (instance == null) {
            synchronized (JsonMetricProcessor.class) {
                if (instance == null) {
                    instance = new JsonMetricProcessor();
                }
            }
        }
        return instance;
    }

	private JsonMetricProcessor() {
		handlerMap.put(IntNode.class.getName(), this::rollupInteger);
        handlerMap.put(ArrayNode.class.getName(), this::rollupList);
        handlerMap.put(ObjectNode.class.getName(), this::rollupJson);
        handlerMap.put(TextNode.class.getName(), this::rollupTimestamp);
	}

	/**
	 * Rolls up two JSON metric strings, choosing a handler from the handler map
	 * by the node type of each field.
	 * @param left one of the roll up objects
	 * @param right the other roll up object
	 * @return combined object of left and right, or null if rolling up failed
	 */
	public String rollUp(String left, String right){
		String rolledUp = null;
		try {
            // A null argument throws here and the method returns null.
            JsonNode leftValue = mapper.readTree(left.toString());
            JsonNode rightValue = mapper.readTree(right.toString());
            JsonNode rolledUpValue = rollUp (leftValue, rightValue);
            rolledUp = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rolledUpValue);
		} catch (Exception exception) {
		    logger.error("Ignoring exception while rollingUp metric", exception);
		}
		return rolledUp;
	}

	/**
	 * Fields only in left are kept as they are; fields in right are merged with the matching left
	 * value.
	 */
	private JsonNode rollUp(JsonNode leftNode, JsonNode rightNode) throws Exception {
		ObjectNode rolledUpValue = mapper.createObjectNode();
		
		Iterator<Map.Entry<String, JsonNode>> fields = leftNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            rolledUpValue.set(entry.getKey(), entry.getValue());
        }

		fields = rightNode.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> entry = fields.next();
			JsonNode rightValue = entry.getValue();
			JsonNode leftValue = rolledUpValue.get(entry.getKey());
			JsonNode rolledupValue = null;
            RollupHandlerInterface handler = null;
			// A missing or JSON null left value is replaced by the right value, with no handler
			// called.
			if (leftValue == null || leftValue.isNull()) {
				rolledupValue = rightValue;
			} else {
                // The handler is chosen by the right value's class, so left and right of different
                // types may reach a handler that cannot treat them.
                handler = handlerMap.get(entry.getValue().getClass().getName());
				if(handler == null && leftValue.isNumber() && rightValue.isNumber()){
					// Numbers with no handler, such as LongNode or DoubleNode, are summed.
					rolledupValue = leftValue.isIntegralNumber() && rightValue.isIntegralNumber()
							? mapper.getNodeFactory().numberNode(leftValue.longValue() + rightValue.longValue())
							: mapper.getNodeFactory().numberNode(leftValue.doubleValue() + rightValue.doubleValue());
				} else if(handler == null){
					// Other node types with no handler are merged as objects; for scalars this
					// returns an empty object.
					rolledupValue = rollUp( leftValue, rightValue);
				} else {
					rolledupValue = (JsonNode) handler.apply(leftValue, rightValue);
				}
			}
			rolledUpValue.set(entry.getKey(), rolledupValue);
		}

		return rolledUpValue;
	}

	/**
	 * Sums two integer values.
	 */
	@SuppressWarnings("unused")
	private JsonNode rollupInteger(JsonNode left, JsonNode right) throws Exception {
		// Only int values fit; sums past Integer.MAX_VALUE wrap around, e.g. 2147483647 + 1 gives
		// -2147483648.
		Integer rolledUp = Integer.parseInt(left.toString()) + Integer.parseInt(right.toString());
		return mapper.readTree(rolledUp.toString());
	}
	/**
     * Rolls up nested JSON objects field by field.
     */
	private JsonNode rollupJson(JsonNode left, JsonNode right) throws Exception {
		return rollUp(left, right);
	}
	/**
     * Keeps the greater of two text values by string comparison, as used for timestamp fields.
     */
	private JsonNode rollupTimestamp(JsonNode left, JsonNode right) throws Exception{
		// toString keeps the JSON quotes, so "b" is compared as "\"b\"" and readTree turns it back
		// into text.
		String leftValue = left.toString();
		String timestamp = right.toString();
		// Plain string order: for timestamps this picks the later one only when both share a
		// fixed-width format, e.g. "2" is greater than "10".
		if(leftValue.compareTo(timestamp) > 0){
			timestamp = leftValue;
		}
		return mapper.readTree(timestamp);
	}
	/**
	 * Rolls up two JSON arrays into the left one.
	 */
    private JsonNode rollupList(JsonNode left, JsonNode right) throws Exception {
        ArrayNode leftValue = (ArrayNode) left;
        ArrayNode rightValue = (ArrayNode) right;
        // Elements of right that are not already in left are appended to left.
        Iterator<JsonNode> it = rightValue.elements();
        while (it.hasNext()) {
            JsonNode element = it.next();
            if (!containsElement(leftValue, element)) {
                leftValue.add(element);
            }
        }
        return leftValue;
    }

    private static boolean containsElement(ArrayNode array, JsonNode element) {
        for (JsonNode existing : array) {
            if (existing.equals(element)) {
                return true;
            }
        }
        return false;
    }

}
