package com.TalveLia.desktopapp.FA;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FAXMLUtils {

    /**
     * Trimmed text of parent's own first child element named tag, or "" when it has none. Nested
     * lists with the same tag (AMOUNT recurs in allocations) are not looked at.
     */
    public static String getTextContent(Element parent, String tag) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
                return node.getTextContent().trim();
            }
        }
        return "";
    }
}
