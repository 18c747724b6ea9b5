/*
 * Reads ledger or stock-item masters from Tally and stores them in FAGlobal maps keyed by guid.
 * fetch sends a named request with an empty XMLParam through TallyIOUtils, parses the XML reply
 * and reads each ROW element's COL children by position: name, guid, group and an optional fourth
 * value. The warehouse type and any other type do nothing.
 */
package com.TalveLia.desktopapp.excel;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetTallyMasterForExcel {
	public static void fetch(String type) {
		switch (type){
		case "ledger":
			try {
				String xml = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger For Excel", new XMLParam()));
	          	// Each ROW holds COLs: name, guid, group and optionally GST number
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        // These settings keep the parser from resolving external entities or loading an
		        // external DTD that the reply might name.
		        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		        factory.setExpandEntityReferences(false);
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document document = builder.parse(new InputSource(new StringReader(xml)));
		        // getElementsByTagName returns ROW elements at any depth, in document order.
		        NodeList rowList = document.getElementsByTagName("ROW");
		        // The map is replaced only once the response has parsed.
		        FAGlobal.ledgerTallyMap = new HashMap<String , TallyLedger>();
		        for (int i = 0; i < rowList.getLength(); i++) {           
		            Node rowNode = rowList.item(i);
		            if (rowNode.getNodeType() == Node.ELEMENT_NODE) {
		                Element rowElement = (Element) rowNode;
		                NodeList colList = rowElement.getElementsByTagName("COL");
		                // A row with fewer than three COLs is skipped, and the remaining rows are
		                // still read.
		                if(colList.getLength() < 3)
		                	continue;
		                String name = colList.item(0).getTextContent();
		                String guid = colList.item(1).getTextContent();
		                String group = colList.item(2).getTextContent();
		                // With no fourth COL the GST number is stored as an empty string, so
		                // ledgers built here never carry a null gstn.
		                if(colList.getLength() > 3) {
		                	String gst = colList.item(3).getTextContent();
		                	// Keyed by guid, so a second row with the same guid replaces the
		                	// first.
		                	FAGlobal.ledgerTallyMap.put(guid, new TallyLedger(guid, name, group, gst));
		                }
		                else {
		                	FAGlobal.ledgerTallyMap.put(guid, new TallyLedger(guid, name, group, ""));
		                }
		            }
		        
		        }
			}
			catch (Exception e) {
				// A failure before the map is replaced leaves the previous ledgerTallyMap in
				// place; a failure during the row loop leaves a partly filled new map.
				e.printStackTrace();
			}
			break;
		case "product":
			try {
				String xml = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Item For Excel", new XMLParam()));
				// The character reference &#4; names a control character that XML 1.0 does not
				// allow, so it is dropped before parsing.
				xml = xml.replaceAll("&#4;", "");
				// The pattern also strips spaces that end a value: "Box  </COL>" becomes
				// "Box</COL>", so trailing spaces in names and groups are lost.
				xml = xml.replaceAll("( *)<", "<");//remove spaces before tags
				// Every "UDF:" in the reply, in tag names and in text alike, loses its colon, so a
				// tag <UDF:X> becomes <UDFX>.
				xml = xml.replaceAll("UDF:", "UDF");
	         	// Each ROW holds COLs: name, guid, group and optionally the alias
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		        factory.setExpandEntityReferences(false);
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document document = builder.parse(new InputSource(new StringReader(xml)));
		        NodeList rowList = document.getElementsByTagName("ROW");
		        // As with ledgers, the map is replaced only after the reply has parsed, so a parse
		        // failure keeps the earlier stockitemTallyMap.
		        FAGlobal.stockitemTallyMap = new HashMap<String , TallyProduct>();
		        for (int i = 0; i < rowList.getLength(); i++) {           
		            Node rowNode = rowList.item(i);
		            if (rowNode.getNodeType() == Node.ELEMENT_NODE) {
		                Element rowElement = (Element) rowNode;
		                NodeList colList = rowElement.getElementsByTagName("COL");
		                // Rows with fewer than three COLs are skipped; with no fourth COL the
		                // alias is stored as an empty string.
		                if(colList.getLength() < 3)
		                	continue;
		                String name = colList.item(0).getTextContent();
		                String guid = colList.item(1).getTextContent();
		                String group = colList.item(2).getTextContent();
		                if(colList.getLength() > 3) {
		                	String alias = colList.item(3).getTextContent();
		                	FAGlobal.stockitemTallyMap.put(guid, new TallyProduct(guid, name, group, alias));
		                }
		                else {
		                	FAGlobal.stockitemTallyMap.put(guid, new TallyProduct(guid, name, group, ""));
		                }
		            }
		        }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// No Tally request is made for warehouses, so no FAGlobal map changes.
		case "warehouse":
			break;
		default:
			break;
		}
	}
}
