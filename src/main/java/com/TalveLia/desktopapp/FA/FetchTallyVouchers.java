/*
 * Parses a voucher export into a gstrInvoicesDao, returning the first voucher that passes the
 * filters. Before parsing, fetch() loads each ledger's state as a fallback place of supply. It
 * also extends the shared FAGlobal.allowedVoucherType list with every voucher type whose reserved
 * name is already allowed. Each COLLECTION body is then checked in turn: company entries, empty
 * bodies, disallowed types and unnumbered vouchers are skipped. The first accepted voucher is
 * filled with party, place of supply, ledger amounts, items with GST rates and export fields.
 * FAGlobal.gstrInvoicesDaos is reset on every call and holds at most that one voucher afterwards.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;
import com.TalveLia.desktopapp.tally.utils.XMLUtils;

import java.awt.HeadlessException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FetchTallyVouchers {

    /**
     * type and vchNo only appear in a log message. Parsing stops at the first accepted or
     * cancelled voucher, so any later COLLECTION blocks are ignored. null is returned when nothing
     * qualifies or an outer error occurs.
     */
    public static gstrInvoicesDao fetch(String response_xml, String type, String vchNo) {

        try {

            // Maps a ledger name to a Ledger carrying its state; it is consulted only when a
            // voucher has no PLACEOFSUPPLY.
            LinkedHashMap<String, UploadLedgers.Ledger> ledgers_map = new LinkedHashMap<>();

            String tallyStateResponseXML = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger State", new XMLParam()));

            List<Object> ledger_cols_values_state = ToObject.super_search(ToObject.super_search(ToObject.toObject(tallyStateResponseXML), "RESULTDATA"), "COL");

            for (Object selected_col_values : ledger_cols_values_state) {
                if (selected_col_values instanceof LinkedList) {
                    LinkedList values = (LinkedList) selected_col_values;
                    String ledger_name = (String) values.get(0);
                    // putIfAbsent keeps one Ledger per name, and a later row with a state
                    // overwrites the earlier state.
                    ledgers_map.putIfAbsent(ledger_name, new UploadLedgers.Ledger());

                    // If QVALUE exists, set it
                    if (values.size() > 1) {
                        String qvalue = (String) values.get(1);
                        UploadLedgers.Ledger ledger = ledgers_map.get(ledger_name);
                        ledger.setState(qvalue);
                        ledgers_map.put(ledger_name, ledger);
                    }
                }
            }

            // Get voucher types with reserved names
            HashMap<String, FAVoucherType.VoucherTypeInfo> voucherTypeMap = FAVoucherType.getVoucherTypesWithReservedNames();
            // Maps each voucher type name to its reserved name.
            HashMap<String, String> vchType_reservedname_map = FAVoucherType.resolveReservedNames(voucherTypeMap);

// The target reserved names list
            HashSet<String> targetReservedNames = new HashSet<>();

            // The target set is a snapshot of the allowed list taken before the loop, so names
            // added below do not become targets themselves.
            for (String voucherType : FAGlobal.allowedVoucherType) {
                targetReservedNames.add(voucherType);
            }

// Add voucher types that match the target reserved names
            System.out.println("\n=== Adding Voucher Types with Target Reserved Names ===");
            int addedCount = 0;

            // For example, if "Sales" is allowed and a type named "Sales GST" has the reserved
            // name "Sales", then "Sales GST" is appended. The contains check stops repeated calls
            // from adding it twice to the shared list.
            for (String voucherTypeName : vchType_reservedname_map.keySet()) {
                String reservedName = vchType_reservedname_map.get(voucherTypeName);

                // Check if this reserved name is in our target list
                if (targetReservedNames.contains(reservedName)) {
                    // Check if voucher type is not already in the list
                    if (!FAGlobal.allowedVoucherType.contains(voucherTypeName)) {
                        FAGlobal.allowedVoucherType.add(voucherTypeName);
                        System.out.println("Added: " + voucherTypeName + " (Reserved Name: " + reservedName + ")");
                        addedCount++;
                    }
                }
            }

            System.out.println("\nTotal voucher types added: " + addedCount);
            System.out.println("Total allowed voucher types: " + FAGlobal.allowedVoucherType.size());

            // Check COLLECTION tag
            Matcher COLLECTION_matcher = Pattern.compile("<COLLECTION .*?>(.*?)<\\/COLLECTION>", Pattern.DOTALL).matcher(Objects.requireNonNull(response_xml, "No Collection"));

            Document document;

            // The shared result list is emptied and replaced, so earlier results do not survive
            // this call.
            FAGlobal.gstrInvoicesDaos.clear();
            FAGlobal.gstrInvoicesDaos = new ArrayList<>();

            while (COLLECTION_matcher.find()) {

                try {

                    String tallymessage = COLLECTION_matcher.group(1).trim();

                    if (tallymessage.isEmpty()) {
                        System.out.println("Voucher XML is empty for VchNo: " + vchNo + " type: " + type + " (May be Tally Date Range out of range)");
                        continue;
                    }

                    // This takes the text up to the first '>', such as "<VOUCHER REMOTEID=...". A
                    // body with no '>' makes substring throw, and the inner catch then moves on to
                    // the next match.
                    String first_tag = tallymessage.substring(0, tallymessage.indexOf(">"));
                    if (first_tag.equals("<COMPANY")) continue;

                    String guid = "";

                    String GUID_re_string = "<GUID.*?>(.*?)<\\/GUID>";
                    Pattern GUID_p = Pattern.compile(GUID_re_string, Pattern.DOTALL);
                    Matcher GUID_matcher = GUID_p.matcher(tallymessage);

                    // When several GUID tags occur, the last match wins; guid stays "" if there
                    // are none.
                    while (GUID_matcher.find()) {
                        guid = GUID_matcher.group(1);
                    }

                    String ALTERID_re_string = "<ALTERID.*?>(.*?)<\\/ALTERID>";
                    Pattern ALTERID_p = Pattern.compile(ALTERID_re_string, Pattern.DOTALL);
                    Matcher ALTERID_matcher = ALTERID_p.matcher(tallymessage);
                    String alter_id = "";
                    // The last ALTERID match wins, trimmed; it stays "" when absent.
                    while (ALTERID_matcher.find()) {
                        alter_id = ALTERID_matcher.group(1).trim();
                    }


                    // Bodies whose first tag is neither COMPANY nor VOUCHER fall through to the
                    // next COLLECTION.
                    if (first_tag.startsWith("<VOUCHER")) {
                        document = XMLUtils.convertStringToXMLDocument(tallymessage);

                        if (document != null) {


                            // A missing VOUCHERTYPENAME makes item(0) null, and the resulting
                            // exception is caught below, skipping this voucher.
                            String voucher_type_name = document.getElementsByTagName("VOUCHERTYPENAME").item(0).getTextContent();

                            // The type name is replaced by its reserved name. A type missing from
                            // the map becomes null and is then rejected by the allowed-list check.
                            voucher_type_name = vchType_reservedname_map.get(voucher_type_name);
                            if (!FAGlobal.allowedVoucherType.contains(voucher_type_name)) {
                                System.out.println("Voucher type is not in allowed Voucher Type List: " + voucher_type_name);
                                continue;
                            }


                            gstrInvoicesDao voucher = new gstrInvoicesDao();

                            // ISCANCELLED must be present, or the voucher is skipped through the
                            // inner catch.
                            String iscancelled = document.getElementsByTagName("ISCANCELLED").item(0).getTextContent();
                            if (iscancelled.equals("Yes"))
                                voucher.setIs_cancelled("Yes");
                            // Both the type and the FA name take the DMS name looked up by
                            // reserved name, while the actual name keeps the reserved name.
                            voucher.setVoucher_type(FAGlobal.VoucherTypeDMSNameMap.get(voucher_type_name));
                            voucher.setVoucher_type_FA_name(FAGlobal.VoucherTypeDMSNameMap.get(voucher_type_name));
                            voucher.setVoucher_type_actual_name(voucher_type_name);
                            voucher.setAlterid(alter_id);

                            String partyledgername = "";
                            NodeList partyledgername_nodes = document.getElementsByTagName("PARTYLEDGERNAME");
                            // PARTYLEDGERNAME is preferred and PARTYNAME is the fallback. If
                            // neither exists, partyledgername stays "" and the state fallback
                            // below finds nothing.
                            if (partyledgername_nodes.getLength() > 0) {
                                partyledgername = partyledgername_nodes.item(0).getTextContent();
                                voucher.setParty_ledger_name(partyledgername);
                            } else {
                                partyledgername_nodes = document.getElementsByTagName("PARTYNAME");
                                if (partyledgername_nodes.getLength() > 0) {
                                    partyledgername = partyledgername_nodes.item(0).getTextContent();
                                    voucher.setParty_ledger_name(partyledgername);
                                }
                            }

                            NodeList partygstin_nl = document.getElementsByTagName("PARTYGSTIN");
                            if (partygstin_nl.getLength() > 0) {
                                String partygstin = partygstin_nl.item(0).getTextContent();
                                voucher.setParty_party_gstin(partygstin);
                            }


                            if (document.getElementsByTagName("VOUCHERNUMBER") == null || document.getElementsByTagName("VOUCHERNUMBER").getLength() == 0) {
                                System.out.println("Vouchers without number are skipped");
                                // continue moves to the next COLLECTION, so an unnumbered voucher
                                // never ends the search.
                                continue;
                            }
                            String vouchernumber = document.getElementsByTagName("VOUCHERNUMBER").item(0).getTextContent();
                            voucher.setVoucher_number(vouchernumber);

                            // DATE is required in the same way as ISCANCELLED.
                            String date = document.getElementsByTagName("DATE").item(0).getTextContent();
                            voucher.setDate(date);

                            voucher.setGuid(guid);

                            // A cancelled voucher is returned with only header fields: no place of
                            // supply, ledger amounts or items. It is also not added to
                            // FAGlobal.gstrInvoicesDaos.
                            if (iscancelled.equals("Yes"))
                                return voucher;

                            NodeList placeofsupply_nodelist = document.getElementsByTagName("PLACEOFSUPPLY");
                            String placeofsupply = "";
                            if (placeofsupply_nodelist != null) {
                                Node placeofsupply_node = placeofsupply_nodelist.item(0);
                                if (placeofsupply_node != null)
                                    placeofsupply = placeofsupply_node.getTextContent();
                            }

                            // Falls back to the party ledger's state from the ledger state report;
                            // a party not in that map leaves placeofsupply "".
                            if (placeofsupply.isEmpty()) {

                                if (ledgers_map.containsKey(partyledgername)) {
                                    UploadLedgers.Ledger ledger = ledgers_map.get(partyledgername);
                                    placeofsupply = ledger.getState();
                                }
                            }


                            // same_state is set only when a place is known, by exact string
                            // equality with CurrentProperties.company_state.
                            if (!placeofsupply.isEmpty()) {

                                if (placeofsupply.equals(CurrentProperties.company_state)) {
                                    voucher.set_same_state(true);
                                } else {
                                    voucher.set_same_state(false);

                                }
                            }

                            voucher.setPlace_of_supply(placeofsupply);

                            // Ledger lines come from ALLLEDGERENTRIES.LIST, or from
                            // LEDGERENTRIES.LIST when the former is absent.
                            NodeList ALLLEDGERENTRIES_nodelist = document.getElementsByTagName("ALLLEDGERENTRIES.LIST");
                            if (ALLLEDGERENTRIES_nodelist.getLength() == 0)
                                ALLLEDGERENTRIES_nodelist = document.getElementsByTagName("LEDGERENTRIES.LIST");

                            HashMap<String, String> ledgeramountmap = new HashMap<>();

                            for (int i = 0; i < ALLLEDGERENTRIES_nodelist.getLength(); i++) {
                                Element ledger_element = (Element) ALLLEDGERENTRIES_nodelist.item(i);
                                String ledgername = ledger_element.getElementsByTagName("LEDGERNAME").item(0).getTextContent();
                                // Signs are stripped, so "-1180.00" becomes "1180.00". Within this
                                // loop a repeated ledger name overwrites its earlier amount
                                // instead of adding to it. LEDGERNAME, AMOUNT and ISPARTYLEDGER
                                // are required in each entry.
                                String amount = ledger_element.getElementsByTagName("AMOUNT").item(0).getTextContent().replace("-", "");
                                String ispartyledger = ledger_element.getElementsByTagName("ISPARTYLEDGER").item(0).getTextContent().replace("-", "");
                                // A ledger flagged as party replaces the party name read from the
                                // header.
                                if ("Yes".equals(ispartyledger)) {
                                    voucher.setParty_ledger_name(ledgername);
                                }
                                ledgeramountmap.put(ledgername, amount);
                            }

                            // Accounting allocations are searched across the whole document,
                            // including those nested in inventory entries. Each amount is added to
                            // any amount already held for that ledger. For example, "Sales" 1000
                            // from the ledger lines plus a "Sales" allocation of 500 gives "1500".
                            ALLLEDGERENTRIES_nodelist = document.getElementsByTagName("ACCOUNTINGALLOCATIONS.LIST");

                            for (int i = 0; i < ALLLEDGERENTRIES_nodelist.getLength(); i++) {
                                Element ledger_element = (Element) ALLLEDGERENTRIES_nodelist.item(i);
                                String ledgername = ledger_element.getElementsByTagName("LEDGERNAME").item(0).getTextContent();
                                String amount = ledger_element.getElementsByTagName("AMOUNT").item(0).getTextContent().replace("-", "");

                                if (ledgeramountmap.containsKey(ledgername)) {
                                    // A non-numeric amount makes BigDecimal throw, which skips the
                                    // voucher through the inner catch.
                                    amount = new BigDecimal(amount).add(new BigDecimal(ledgeramountmap.get(ledgername))).toString();
                                }

                                ledgeramountmap.put(ledgername, amount);
                            }


                            // Inventory lines come from ALLINVENTORYENTRIES.LIST, falling back to
                            // INVENTORYENTRIES.LIST.
                            NodeList ALLINVENTORYENTRIESLIST_nodelist = document.getElementsByTagName("ALLINVENTORYENTRIES.LIST");
                            if (ALLINVENTORYENTRIESLIST_nodelist.getLength() == 0)
                                ALLINVENTORYENTRIESLIST_nodelist = document.getElementsByTagName("INVENTORYENTRIES.LIST");

                            // Get item details if available
                            if (ALLINVENTORYENTRIESLIST_nodelist.getLength() > 0) {

                                for (int i = 0; i < ALLINVENTORYENTRIESLIST_nodelist.getLength(); i++) {
                                    Element inventory_element = (Element) ALLINVENTORYENTRIESLIST_nodelist.item(i);

                                    // Entries with no element children carry no item fields and
                                    // are skipped.
                                    boolean isNodeElement = containsNodeElement(inventory_element);

                                    if (isNodeElement) {
                                        String amount = FAXMLUtils.getTextContent(inventory_element, "AMOUNT");
                                        String itemName = FAXMLUtils.getTextContent(inventory_element, "STOCKITEMNAME");
                                        String hsn = FAXMLUtils.getTextContent(inventory_element, "GSTHSNNAME");
                                        String rate = FAXMLUtils.getTextContent(inventory_element, "RATE");
                                        // An empty RATE falls back to the AMOUNT text, and an
                                        // empty ACTUALQTY to "1".
                                        String itemRate = rate.isEmpty() ? amount : rate;
                                        String actualqty = FAXMLUtils.getTextContent(inventory_element, "ACTUALQTY");
                                        String itemQty = actualqty.isEmpty() ? "1" : actualqty;

                                        NodeList itemAccountingAllocation = inventory_element.getElementsByTagName("ACCOUNTINGALLOCATIONS.LIST");
                                        String accounting_allocation = null;
                                        // When several allocations exist, the last LEDGERNAME
                                        // wins; the value stays null if there are none.
                                        for (int j = 0; j < itemAccountingAllocation.getLength(); j++) {
                                            Element ledger_element = (Element) itemAccountingAllocation.item(j);
                                            accounting_allocation = ledger_element.getElementsByTagName("LEDGERNAME").item(0).getTextContent();
                                        }

                                        NodeList itemBatchAllocation = inventory_element.getElementsByTagName("BATCHALLOCATIONS.LIST");

                                        // The default godown is used when there are no batch
                                        // allocations; otherwise the last batch's GODOWNNAME wins.
                                        String godown = "Main Location";

                                        for (int j = 0; j < itemBatchAllocation.getLength(); j++) {
                                            Element batch_element = (Element) itemBatchAllocation.item(j);
                                            godown = batch_element.getElementsByTagName("GODOWNNAME").item(0).getTextContent();
                                        }


                                        daoInvoiceItem item = new daoInvoiceItem(itemName, itemRate, itemQty, amount, accounting_allocation);
                                        item.setRate(itemRate);
                                        item.setQty(itemQty);
                                        item.setHsn_code(hsn);
                                        item.setGodown(godown);

                                        // Only true is set here; for other places the item keeps
                                        // its default.
                                        if (placeofsupply.equals(CurrentProperties.company_state))
                                            item.set_same_state(true);

                                        // This item's own RATEDETAILS; the last one per duty head
                                        // wins.
                                        NodeList rateDetailsList = inventory_element.getElementsByTagName("RATEDETAILS.LIST");

                                        for (int k = 0; k < rateDetailsList.getLength(); k++) {
                                            Node rateDetail = rateDetailsList.item(k);
                                            if (rateDetail.getNodeType() == Node.ELEMENT_NODE) {
                                                Element rateDetailElement = (Element) rateDetail;
                                                if (rateDetailElement.hasChildNodes() && rateDetailElement.getElementsByTagName("GSTRATEDUTYHEAD").getLength() > 0 && rateDetailElement.getElementsByTagName("GSTRATE").getLength() > 0) {
                                                    String gstRateDutyHead = rateDetailElement.getElementsByTagName("GSTRATEDUTYHEAD").item(0).getTextContent();
                                                    NodeList gstRateNodeList = rateDetailElement.getElementsByTagName("GSTRATE");
                                                    String gstRate = "Not Applicable";
                                                    if (gstRateNodeList.getLength() > 0) {
                                                        gstRate = gstRateNodeList.item(0).getTextContent().trim();
                                                    }

                                                    // Rates failing FAUtils.isValidNumberUsingRegex are
                                                    // ignored, and duty heads other than CGST,
                                                    // SGST/UTGST, IGST and CESS are ignored too.
                                                    if (FAUtils.isValidNumberUsingRegex(gstRate)) {
                                                        if (gstRateDutyHead.equals("CGST")) {
                                                            item.setCgst_percent(new BigDecimal(gstRate));
                                                        } else if (gstRateDutyHead.equals("SGST/UTGST")) {
                                                            item.setSgst_percent(new BigDecimal(gstRate));
                                                        } else if (gstRateDutyHead.equals("IGST")) {
                                                            item.setIgst_percent(new BigDecimal(gstRate));
                                                        } else if (gstRateDutyHead.equals("CESS")) {
                                                            item.setCess_percent(new BigDecimal(gstRate));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        voucher.getItems_in_invoice().add(item);
                                    }
                                }

                            }


                            // The export fields below take the first occurrence of each tag, and
                            // each is optional.
                            NodeList shippingbilldate_nodes = document.getElementsByTagName("SHIPPINGBILLDATE");
                            if (shippingbilldate_nodes.getLength() > 0) {
                                voucher.setShipping_bill_date(shippingbilldate_nodes.item(0).getTextContent());
                            }


                            NodeList shippingbillno_nodes = document.getElementsByTagName("SHIPPINGBILLNO");
                            if (shippingbillno_nodes.getLength() > 0) {
                                voucher.setShipping_bill_number(shippingbillno_nodes.item(0).getTextContent());
                            }

                            NodeList portcode_nodes = document.getElementsByTagName("PORTCODE");
                            if (portcode_nodes.getLength() > 0) {
                                voucher.setPort_code(portcode_nodes.item(0).getTextContent());
                            }


                            NodeList countryofresidence_nodes = document.getElementsByTagName("COUNTRYOFRESIDENCE");
                            if (countryofresidence_nodes.getLength() > 0) {
                                voucher.setCountry_of_reisidence(countryofresidence_nodes.item(0).getTextContent());
                            }

                            voucher.setLedger_amount_map(ledgeramountmap);

                            // The voucher is stored in the shared list and then returned, so the
                            // list holds exactly this voucher.
                            FAGlobal.gstrInvoicesDaos.add(voucher);

                            return voucher;

                        }
                    }

                } catch (JSONException e) {
                    // Both inner catches log the error and continue with the next COLLECTION
                    // match.
                    e.printStackTrace();
                } catch (Exception e) {
                    System.out.println("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // Reached when no COLLECTION body produced a voucher.
            return null;
        } catch (HeadlessException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns true if any direct child is an element node. Only the direct children are checked,
     * not deeper descendants.
     */
    public static boolean containsNodeElement(Element element) {
        NodeList childNodes = element.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Child node is an element rather than text
                return true;
            }
        }

        return false;
    }
}
