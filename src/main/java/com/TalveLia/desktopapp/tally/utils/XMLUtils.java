package com.TalveLia.desktopapp.tally.utils;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUtils {

    private static final Pattern CHAR_REF = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    /**
     * Parses Tally XML without namespaces, so prefixed tags such as UDF:X keep their full name.
     * Character references and raw characters that XML 1.0 forbids (Tally writes &#4;) are dropped
     * first. Returns null when the text does not parse.
     */
    public static Document convertStringToXMLDocument(String xmlString) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Reports errors only by throwing, instead of also printing "[Fatal Error]".
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(clean(xmlString))));
        } catch (Exception e) {
            System.out.println("Unable to parse XML: " + e.getMessage());
            return null;
        }
    }

    /** Removes character references and characters that are not allowed in XML 1.0. */
    static String clean(String xml) {
        Matcher m = CHAR_REF.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int c;
            try {
                c = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            } catch (NumberFormatException e) {
                c = 0;
            }
            boolean allowed = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                    || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
            m.appendReplacement(sb, allowed ? Matcher.quoteReplacement(m.group()) : "");
        }
        m.appendTail(sb);
        return sb.toString().replaceAll("[^\\x09\\x0A\\x0D\\x20-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}]", "");
    }
}
