package com.TalveLia.desktopapp.tally.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns Tally XML into nested objects. An element with child elements becomes a HashMap (a
 * LinkedHashMap, to keep document order) keyed by exact tag name; an element with only text becomes
 * its trimmed text, "" when empty. Attributes are dropped. Repeated sibling tags become one
 * LinkedList in document order, while a single occurrence stays a bare Map or String.
 */
public class ToObject {

    /** Returns {root tag: value}, or an empty map for null, blank or unparsable text. */
    public static Map<String, Object> toObject(String xml) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (xml == null || xml.isBlank()) {
            return result;
        }
        Document document = XMLUtils.convertStringToXMLDocument(xml);
        if (document != null) {
            Element root = document.getDocumentElement();
            result.put(root.getTagName(), convert(root));
        }
        return result;
    }

    private static Object convert(Element element) {
        Map<String, Object> children = new LinkedHashMap<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                String tag = child.getTagName();
                Object value = convert(child);
                Object previous = children.get(tag);
                // Values are only Maps or Strings, so a LinkedList here is a repeated tag.
                if (previous instanceof LinkedList) {
                    ((LinkedList<Object>) previous).add(value);
                } else if (previous != null) {
                    children.put(tag, new LinkedList<>(List.of(previous, value)));
                } else {
                    children.put(tag, value);
                }
            }
        }
        if (children.isEmpty()) {
            return element.getTextContent().trim();
        }
        return children;
    }

    /**
     * Deep search through every Map value and List element of source (a Map or an earlier result
     * list). Each value stored under key is added as it is, in document order, without flattening.
     */
    public static List<Object> super_search(Object source, String key) {
        List<Object> found = new ArrayList<>();
        search(source, key, found);
        return found;
    }

    /** Same deep search starting at a map; matches are appended to acc, which is returned. */
    public static List<Object> hashMapper_search_map(Map<String, Object> map, String key, List<Object> acc) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getKey().equals(key)) {
                acc.add(entry.getValue());
            }
            search(entry.getValue(), key, acc);
        }
        return acc;
    }

    private static void search(Object source, String key, List<Object> acc) {
        if (source instanceof Map) {
            hashMapper_search_map((Map<String, Object>) source, key, acc);
        } else if (source instanceof List) {
            for (Object element : (List<?>) source) {
                search(element, key, acc);
            }
        }
    }
}
