/*
 * Pins down the map shape that ToObject builds from Tally XML. Each element becomes a key of its
 * parent's map, leaf text becomes a String, and repeated sibling tags become a LinkedList.
 * super_search and hashMapper_search_map look keys up at any depth, so callers must expect either
 * a single value or a list, as the row and collection tests show.
 */
package com.TalveLia.desktopapp.tally.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ToObjectTest {

    @Test
    void objectModel() {
        // Holds a trailing &#4; in PARENT, an empty element, a prefixed UDF tag and two NAME
        // siblings, one for each shape checked below.
        Map<String, Object> root = ToObject.toObject("<ENVELOPE><STOCKITEM NAME=\"A\"><PARENT TYPE=\"String\">Grp&#4;</PARENT>"
                + "<DESCRIPTION/><UDF:CODE>7</UDF:CODE><LANGUAGENAME.LIST><NAME.LIST><NAME>A</NAME><NAME>12</NAME></NAME.LIST>"
                + "</LANGUAGENAME.LIST></STOCKITEM></ENVELOPE>");
        HashMap<?, ?> item = (HashMap<?, ?>) ((HashMap<?, ?>) root.get("ENVELOPE")).get("STOCKITEM");
        // The &#4; after Grp does not reach the value.
        assertEquals("Grp", item.get("PARENT"));
        assertEquals("", item.get("DESCRIPTION"));
        assertEquals("7", item.get("UDF:CODE"));
        LinkedList<?> names = (LinkedList<?>) ((Map<?, ?>) ((Map<?, ?>) item.get("LANGUAGENAME.LIST")).get("NAME.LIST")).get("NAME");
        assertEquals(List.of("A", "12"), names);
        // Deep search finds the NAME list itself, not its elements.
        assertEquals(List.of(names), ToObject.hashMapper_search_map((Map) item, "NAME", new ArrayList<>()));
    }

    @Test
    void badInputGivesEmptyMap() {
        assertTrue(ToObject.toObject(null).isEmpty());
        assertTrue(ToObject.toObject("").isEmpty());
        assertTrue(ToObject.toObject("not xml <").isEmpty());
    }

    @Test
    void rowsOfOneAndTwoCols() {
        String one = "<ENVELOPE><RESULTDATA><ROW><COL>a</COL></ROW><ROW><COL></COL></ROW></RESULTDATA></ENVELOPE>";
        // With one COL per row, each row gives its text directly, so the result is the flat list
        // "a", "".
        assertEquals(List.of("a", ""), ToObject.super_search(ToObject.super_search(ToObject.toObject(one), "RESULTDATA"), "COL"));
        String two = "<ENVELOPE><RESULTDATA><ROW><COL>a</COL><COL>1</COL></ROW><ROW><COL>b</COL><COL></COL></ROW></RESULTDATA></ENVELOPE>";
        List<Object> rows = ToObject.super_search(ToObject.super_search(ToObject.toObject(two), "RESULTDATA"), "COL");
        // With two COLs per row, each row is a list of its texts, so callers cannot treat every
        // found value as a String.
        assertEquals(List.of(List.of("a", "1"), List.of("b", "")), rows);
        assertInstanceOf(LinkedList.class, rows.get(0));
    }

    @Test
    void collectionOfOneOrMany() {
        String many = "<ENVELOPE><COLLECTION ISMSTDEPTYPE=\"Yes\"><GODOWN NAME=\"M\"><GUID>g1</GUID></GODOWN>"
                + "<GODOWN NAME=\"N\"><GUID>g2</GUID></GODOWN></COLLECTION></ENVELOPE>";
        List<Object> found = ToObject.super_search(ToObject.super_search(ToObject.toObject(many), "COLLECTION"), "GODOWN");
        // Two GODOWN siblings come back as one found value, a LinkedList of both maps; a single
        // GODOWN comes back as its own map.
        assertEquals(1, found.size());
        assertEquals(2, ((LinkedList<?>) found.get(0)).size());
        String one = many.replaceAll("<GODOWN NAME=\"N\">.*?</GODOWN>", "");
        found = ToObject.super_search(ToObject.super_search(ToObject.toObject(one), "COLLECTION"), "GODOWN");
        assertEquals(Map.of("GUID", "g1"), found.get(0));
    }
}
