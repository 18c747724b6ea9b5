/*
 * Turns JSON voucher, ledger and item records into XML requests built by RequestXMLServiceImpl,
 * sends them with TallyIOUtils, and reads the XML replies by plain text and regex. The static name
 * lists act as a shared cache: addLedger and the master methods send a create request only for a
 * name that is not listed, then record it, so later records skip it.
 * process_sales_and_purchase_new2 creates any missing party, accounting, unit and item masters and
 * rewrites the voucher's dates and references. It then sorts the ledgers, reconciles credit
 * against debit totals, adds any round-off line, and posts the voucher, deleting an edited
 * original first.
 */
package com.TalveLia.desktopapp;

import com.TalveLia.desktopapp.FA.DownloadMaster;
import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.FA.FAUtils;
import com.TalveLia.desktopapp.FA.ItemDescription;
import com.TalveLia.desktopapp.FA.TotalMismatchMessage;
import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.json.parser.VoucherExtractor;
import com.TalveLia.desktopapp.json.utils.MissingJsonFieldException;
import com.TalveLia.desktopapp.models.Voucher;
import com.TalveLia.desktopapp.tally.dto.master.Item;
import com.TalveLia.desktopapp.tally.dto.master.Unit;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.TallyResponseUtils;
import com.TalveLia.desktopapp.tally.utils.TallyResponseXML;
import com.TalveLia.desktopapp.utils.AddressFormatter;
import com.TalveLia.desktopapp.utils.DateFormatConverter;
import com.TalveLia.desktopapp.utils.OtherUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the name lists below are shared by every call in the process, and
 * this class never clears them.
 */
public class Main {
    /**
     * Holds ledger names already known to exist. Both addLedger overloads append the name as given
     * and again lowercased, so exact-case checks such as the ones for "Sales" and "Round Off" find
     * it, and so do lowercase lookups.
     */
    public static ArrayList<String> ledger_al = new ArrayList<>();
    public static HashMap<String, Integer> ledger_alias_map = new HashMap<>();
    public static HashMap<String, String> godown_alias_map = new HashMap<>();
    /**
     * Item names are lowercased before both item checks, so an entry here matches only if it is
     * stored in lower case.
     */
    public static ArrayList<String> item_al = new ArrayList<>();
    public static HashMap<Integer, String> alias_item_map = new HashMap<>();
    /**
     * Unit names are lowercased before the check that precedes Unit.addUnit, so an entry stored
     * with capitals is not matched.
     */
    public static ArrayList<String> unit_al = new ArrayList<>();
    public static ArrayList<String> vch_type_al;

    /**
     * Returns the signed step from amount to its nearest whole number, with halves going away from
     * zero. For example, 118.40 gives 118 - 118.40 = -0.40, 118.50 gives 0.50, and -118.50 rounds
     * to -119 and gives -0.50. The round-off step below negates this result to get the value of
     * the Round Off line.
     */
    public static BigDecimal calculateRoundOff(BigDecimal amount) {
        // Round the amount to the nearest whole number using HALF_UP rounding
        BigDecimal roundedValue = amount.setScale(0, RoundingMode.HALF_UP);

        // Calculate the round-off amount
        return roundedValue.subtract(amount);
    }

    /**
     * Handles one voucher of a sales or purchase family end to end; voucher_type selects the
     * branch. The JSONObject passed in is edited in place, its ledger arrays included. A
     * JSONException raised inside ends the voucher with a printed stack trace. Any other runtime
     * exception, such as a date parse failure or a null reply, leaves the method.
     */
    public static void process_sales_and_purchase_new2(JSONObject jsonObject, String type) {
        try {
            // Alias of the caller's object. Every put below, such as the reformatted dates and the
            // re-signed debit amounts, is visible to the caller afterwards.
            JSONObject voucher = jsonObject;
            // Running sum of the plain ledger amounts, added to in the ledger-row loop further
            // down.
            BigDecimal amount = BigDecimal.ZERO;

            // The type is lowercased before matching, so "Sales" and "SALES" take the same case.
            // Any other voucher type falls through to default, and nothing is created or sent.
            switch (voucher.getString("voucher_type").toLowerCase()) {
                case "sales":
                case "sales order":
                case "debit note":
                case "credit note":
                case "purchase":
                    // Creation is skipped when OtherUtils.containsIgnoreCase finds the party name
                    // in ledger_al, so a party met earlier in the run sends no request.
                    if (!OtherUtils.containsIgnoreCase(ledger_al, voucher.getString("party_ledger"))) {                //creating party_ledger
                        // type, not voucher_type, chooses creditor or debtor. Every seller or buyer
                        // field read here must exist as a string, or getString throws and the
                        // voucher is dropped.
                        if (type.equalsIgnoreCase("purchase") || type.equalsIgnoreCase("purchase order") || type.equalsIgnoreCase("debit note")) {
                            // Builds the party ledger from the seller fields. The addLedger
                            // overload splits the address into three lines and sets GSTType from
                            // whether the GSTIN is empty.
                            addLedger(voucher.getString("party_ledger"), "Sundry Creditors", voucher.getString("sellerGstin")
                                    , voucher.getString("seller_address"), voucher.getString("state")
                                    , voucher.getString("sellerPinCode"), voucher.getString("sellerId")
                            );

                        } else
                            addLedger(voucher.getString("party_ledger"), "Sundry Debtors", voucher.getString("buyerGstin")
                                    , voucher.getString("buyerBillingAddress"), voucher.getString("state")
                                    , voucher.getString("buyerPinCode"), voucher.getString("buyerId")
                            );
                    }

                    JSONArray credit_ledgers = voucher.getJSONArray("credit_ledgers");

                    BigDecimal pl_amount = new BigDecimal("0");
                    // The sign of the first credit ledger sets the voucher's starting
                    // is_deemed_positive: below zero gives "No", and zero or more gives "Yes". An
                    // empty credit list counts as zero. value receives this flag in the copy
                    // below, but the branch further down overwrites it.
                    if (credit_ledgers.length() > 0)  {
                        pl_amount = credit_ledgers.getJSONObject(0).getBigDecimal("amount");

                    }
                    String is_deemed_positive_pl;
                    if (pl_amount.doubleValue() < 0) {
                        is_deemed_positive_pl = "No";
                    } else {
                        is_deemed_positive_pl = "Yes";
                    }
                    voucher.put("is_deemed_positive", is_deemed_positive_pl);

                    // A missing invoice_date is rethrown wrapped in a plain RuntimeException. The
                    // outer JSONException catch does not handle it, so it reaches the caller.
                    String date = null;
                    try {
                        date = voucher.getString("invoice_date");
                        date = DateFormatConverter.convertToIndianDate(date);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    // In educational or demo mode, invoice_date and order_date both take one fixed
                    // yyyyMMdd literal, and the converted date is not parsed.
                    if (CurrentProperties.is_tally_educational || CurrentProperties.is_demo_version) {
                        voucher.put("invoice_date", "20240401");
                        voucher.put("order_date", "20240401");
                    } else {
                        // The converted text must parse as a zoned date-time, or
                        // DateTimeParseException escapes the method. Only the calendar part is
                        // kept, written as yyyyMMdd into both invoice_date and order_date.
                        ZonedDateTime zonedDateTime = ZonedDateTime.parse(date);
                        LocalDate localDate = zonedDateTime.toLocalDate();
                        String formattedDate = localDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                        voucher.put("invoice_date", formattedDate);
                        voucher.put("order_date", formattedDate);
                    }

                    // Stores back the string that getString returns, so place_of_supply always
                    // travels as text when present.
                    if (voucher.has("place_of_supply")) {
                        voucher.put("place_of_supply", voucher.getString("place_of_supply"));
                    }

                    // Purchases copy reference into order_no, or "" when there is none. Other
                    // types with a missing or empty reference take invoice_no for both reference
                    // and order_no. A non-empty reference leaves order_no as the voucher had it.
                    if (voucher.getString("voucher_type").equalsIgnoreCase("Purchase")) {
                        voucher.put("order_no", voucher.optString("reference", ""));
                    } else if (!voucher.has("reference") || (voucher.has("reference") && voucher.optString("reference", "").isEmpty())) {
                        voucher.put("reference", voucher.getString("invoice_no"));
                        voucher.put("order_no", voucher.optString("reference", ""));
                    }

                    // Copies every key into the map handed to the request builder. The copy is
                    // taken after the date and reference rewrites, so those travel with it. Later
                    // voucher.put calls do not reach value, which is why Amount is written to
                    // both. JSONObject.get returns the stored objects, so the ledger arrays are
                    // shared and ledger edits below show in both.
                    Map<String, Object> value = new HashMap<>();
                    for (String key : voucher.keySet()) {
                        value.put(key, voucher.get(key));
                    }

                    JSONArray credit_ledgers_array = voucher.getJSONArray("credit_ledgers");
                    JSONArray debit_ledgers_array = voucher.getJSONArray("debit_ledgers");
                    // Collects the plain ledgers of both sides, credit ones first. Each entry is
                    // the same JSONObject found in its source array, so later edits to those
                    // objects, such as the ROUNDOFF sign flip, reach the final ledger rows.
                    JSONArray ledgers_array = new JSONArray();

                    // The totals are compared by size further down, because debit amounts are made
                    // negative below. A balanced sale shows credit 118.00 against debit -118.00.
                    BigDecimal credit_ledgers_total = BigDecimal.ZERO;
                    BigDecimal debit_ledgers_total = BigDecimal.ZERO;

                    for (int j = 0; j < credit_ledgers_array.length(); j++) {
                        JSONObject credit_ledger = credit_ledgers_array.getJSONObject(j);

                        //Handle BigDecimal
                        try {
                            // A BigDecimal credit amount is rounded half up to two places. Text
                            // starting with "--" has every "--" turned into "-" and is parsed to
                            // two places, so "--12.5" becomes -12.50. Integers, doubles and other
                            // text are left as stored. A failure here is printed, and the loop
                            // continues with the amount unchanged.
                            if (credit_ledger.has("amount")) {
                                if (credit_ledger.get("amount") instanceof BigDecimal) {
                                    credit_ledger.put("amount", ((BigDecimal) credit_ledger.get("amount")).setScale(2, BigDecimal.ROUND_HALF_UP));
                                } else if (credit_ledger.get("amount").toString().startsWith("--")) {
                                    credit_ledger.put("amount", credit_ledger.get("amount").toString().replace("--", "-"));
                                    credit_ledger.put("amount", new BigDecimal(credit_ledger.get("amount").toString()).setScale(2, BigDecimal.ROUND_HALF_UP));
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                        // is_party_ledger is matched as the text "true" in any case, so both a
                        // JSON boolean and a string qualify. The party amount becomes the voucher
                        // total in both voucher and value. If a debit party ledger also appears,
                        // the debit loop writes later and its amount wins.
                        if (credit_ledger.has("is_party_ledger") && credit_ledger.get("is_party_ledger").toString().equalsIgnoreCase("true")) {
                            voucher.put("Amount", credit_ledger.get("amount").toString());
                            value.put("Amount", credit_ledger.get("amount").toString());
                            if (credit_ledger.get("amount") instanceof BigDecimal) {
                                credit_ledgers_total = credit_ledgers_total.add((BigDecimal) credit_ledger.get("amount"));
                            } else {
                                credit_ledgers_total = credit_ledgers_total.add(new BigDecimal(credit_ledger.get("amount").toString()));
                            }                        }
                        else if (credit_ledger.has("items") && credit_ledger.getJSONArray("items").length() > 0) {
                            JSONArray item_jsonArray = credit_ledger.getJSONArray("items");
                            BigDecimal item_total = BigDecimal.ZERO;
                            for (int k = 0; k < item_jsonArray.length(); k++) {
                                JSONObject item = item_jsonArray.getJSONObject(k);
                                String accountingLedger = credit_ledger.get("ledger_name").toString();
                                // Any name containing "sales", in any case, is renamed "Sales"
                                // before the lookup. "purchase" is matched in any case too, and a
                                // name matching neither creates no ledger here.
                                if (accountingLedger.toLowerCase().contains("sales")) {
                                    accountingLedger = "Sales";
                                    credit_ledger.put("ledger_name", accountingLedger);
                                }
                                // This check uses exact case. addLedger checks again through
                                // OtherUtils.containsIgnoreCase before sending, so a name held in
                                // other capitals may send no request.
                                if (!ledger_al.contains(accountingLedger)) {
                                    if (accountingLedger.toLowerCase().contains("sales")) {
                                        accountingLedger = "Sales";
                                        credit_ledger.put("ledger_name", accountingLedger);
                                        addLedger(accountingLedger, "Sales Accounts");
                                    } else if (accountingLedger.toLowerCase().contains("purchase"))
                                        addLedger(accountingLedger, "Purchase Accounts");
                                }
                                credit_ledgers_total = credit_ledgers_total.add(new BigDecimal(item.get("amount").toString()));
                                String finalAccountingLedger = accountingLedger;
                                // Every key read here must exist in the item, or get throws
                                // JSONException and the outer catch drops the rest of the voucher.
                                // A JSON null is stored as the text "null".
                                HashMap<String, Object> newitem = new HashMap<>() {{
                                    put("Item Name", item.get("item_name").toString());
                                    put("Item Rate", item.get("item_rate").toString());
                                    put("Amount", item.get("amount").toString());
                                    put("QTY", item.get("qty").toString());
                                    put("Sales Ledger", finalAccountingLedger);
                                    put("UOM", item.get("uom").toString());
                                    put("mrp", item.get("mrp").toString());
                                    put("mfgDate", item.get("mfgDate").toString());
                                    put("batchNo", item.get("batchNo").toString());
                                    put("expiryDate", item.get("expiryDate").toString());
                                    put("hsn_code", item.get("hsn_code").toString());
                                    put("cgst", item.get("cgst").toString());
                                    put("sgst", item.get("sgst").toString());
                                    put("igst", item.get("igst").toString());
                                    put("item_discount", item.get("item_discount").toString());
                                    put("warehouse", item.get("warehouse").toString());
                                }};

                                String uom = item.get("uom").toString();
                                // Units and items are looked up by lowercased name and created
                                // through Unit.addUnit and Item.addItem when absent. Item creation
                                // also needs hsn_code, igst and productId.
                                if (!unit_al.contains(uom.toLowerCase())) {
                                    Unit.addUnit(uom);
                                }
                                newitem.put("description", ItemDescription.getDescriptions(item));

                                String itemName = item.get("item_name").toString().toLowerCase();
                                if (!item_al.contains(itemName)) {
                                    System.out.println("Item not found: " + itemName + ". Adding item.");
                                    Item.addItem(item.get("item_name").toString(), uom, item.get("hsn_code").toString(), item.get("igst").toString(), item.get("productId").toString());
                                }

                                // Items from credit and debit ledgers share one list, kept in the
                                // order met: credit ledgers first, then debit.
                                value.putIfAbsent("items", new LinkedList<HashMap<String, Object>>());
                                ((LinkedList<HashMap<String, Object>>) value.get("items")).add(newitem);
                                item_total = item_total.add(new BigDecimal(item.get("amount").toString()));
                            }
                            // Compares the items' sum with the ledger's own amount by size. A gap
                            // under 1 sets the ledger to the items' sum: items of 100.40 against a
                            // ledger of 100.00 leave a gap of 0.40, and the ledger becomes 100.40.
                            // A gap of 1 or more is only printed, and the ledger keeps its amount.
                            if (item_total.abs().compareTo(credit_ledger.getBigDecimal("amount").abs()) != 0) {
                                BigDecimal dif = item_total.abs().subtract(credit_ledger.getBigDecimal("amount").abs());
                                if (dif.abs().compareTo(BigDecimal.ONE) < 0) {
                                    //diff is  less than 1
                                    credit_ledger.put("amount", item_total);
                                } else {
                                    System.out.println("Total Items and accounting ledger(" + credit_ledger.get("ledger_name").toString() + ") difference: " + dif);
                                }
                            }

                        } else {
                            // Plain credit ledgers go to the output list. Their amount is summed
                            // from a BigDecimal or an Integer directly, or else through getString,
                            // which needs the value stored as text.
                            ledgers_array.put(credit_ledger);
                            if (credit_ledger.get("amount") instanceof BigDecimal) {
                                credit_ledgers_total = credit_ledgers_total.add((BigDecimal) credit_ledger.get("amount"));
                            }
                            else if (credit_ledger.get("amount") instanceof Integer) {
                                credit_ledgers_total = credit_ledgers_total.add(new BigDecimal(credit_ledger.get("amount").toString()));
                            }
                            else {
                                credit_ledgers_total = credit_ledgers_total.add(new BigDecimal(credit_ledger.getString("amount")));
                            }
                        }
                    }
                    for (int j = 0; j < debit_ledgers_array.length(); j++) {
                        JSONObject debit_ledger = debit_ledgers_array.getJSONObject(j);
                        // Every debit amount is first brought to a BigDecimal with two places,
                        // rounded half up. An amount stored in any other form is parsed from its
                        // text.
                        if (debit_ledger.has("amount")) {
                            if (debit_ledger.get("amount") instanceof BigDecimal) {
                                debit_ledger.put("amount", ((BigDecimal) debit_ledger.get("amount")).setScale(2, BigDecimal.ROUND_HALF_UP));
                            } else {
                                debit_ledger.put("amount", new BigDecimal(debit_ledger.get("amount").toString()).setScale(2, BigDecimal.ROUND_HALF_UP));
                            }
                        }

                        // Debit amounts are then stored as negative text: 118.4 becomes BigDecimal
                        // 118.40 and then the string "-118.40". Amounts that are already negative,
                        // and ledgers whose name contains "discount", keep their BigDecimal. This
                        // is why later steps test the stored type before casting.
                        if (debit_ledger.has("amount") && debit_ledger.get("amount").toString().charAt(0) != '-') {
                            if (!debit_ledger.get("ledger_name").toString().toLowerCase().contains("discount")) {
                                debit_ledger.put("amount", "-" + debit_ledger.get("amount"));
                            }
                        }

                        // The debit party ledger sets Amount in voucher and value like the credit
                        // party does. Because this loop runs second, its value is the one kept.
                        if (debit_ledger.has("is_party_ledger") && debit_ledger.get("is_party_ledger").toString().equalsIgnoreCase("true")) {
                            voucher.put("Amount", debit_ledger.get("amount").toString());
                            value.put("Amount", debit_ledger.get("amount").toString());
                            if (debit_ledger.get("amount") instanceof BigDecimal) {
                                debit_ledgers_total = debit_ledgers_total.add((BigDecimal) debit_ledger.get("amount"));
                            } else {
                                debit_ledgers_total = debit_ledgers_total.add(new BigDecimal(debit_ledger.get("amount").toString()));
                            }
                        } else {
                            // Debit ledgers with items build item rows like the credit side, but
                            // their rows carry no mfgDate, batchNo or expiryDate. The ledger's own
                            // amount, after the check below, feeds the debit total.
                            BigDecimal items_total = BigDecimal.ZERO;
                            if (debit_ledger.has("items")) {
                                JSONArray item_jsonArray = debit_ledger.getJSONArray("items");
                                for (int k = 0; k < item_jsonArray.length(); k++) {
                                    JSONObject item = item_jsonArray.getJSONObject(k);
                                    String accountingLedger = debit_ledger.get("ledger_name").toString();
                                    if (accountingLedger.toLowerCase().contains("sales")) {
                                        accountingLedger = "Sales";
                                        debit_ledger.put("ledger_name", accountingLedger);
                                    }
                                    if (!ledger_al.contains(accountingLedger)) {
                                        if (accountingLedger.toLowerCase().contains("sales")) {
                                            accountingLedger = "Sales";
                                            debit_ledger.put("ledger_name", accountingLedger);
                                            addLedger(accountingLedger, "Sales Accounts");
                                        } else if (accountingLedger.toLowerCase().contains("purchase"))
                                            addLedger(accountingLedger, "Purchase Accounts");
                                    }
                                    String finalAccountingLedger = accountingLedger;
                                    HashMap<String, Object> newitem = new HashMap<>() {{
                                        put("Item Name", item.get("item_name").toString());
                                        put("Item Rate", item.get("item_rate").toString());
                                        put("Amount", item.get("amount").toString());
                                        put("QTY", item.get("qty").toString());

                                        put("Sales Ledger", finalAccountingLedger);
                                        put("UOM", item.get("uom").toString());
                                        put("mrp", item.get("mrp").toString());
                                        put("hsn_code", item.get("hsn_code").toString());
                                        put("item_discount", item.get("item_discount").toString());
                                        put("cgst", item.get("cgst").toString());
                                        put("sgst", item.get("sgst").toString());
                                        put("igst", item.get("igst").toString());
                                        put("warehouse", item.get("warehouse").toString());

                                    }};
                                    String uom = item.get("uom").toString();
                                    if (!unit_al.contains(uom.toLowerCase())) {
                                        Unit.addUnit(uom);
                                    }
                                    String itemName = item.get("item_name").toString().toLowerCase();
                                    if (!item_al.contains(itemName)) {
                                        System.out.println("Item not found: " + itemName + ". Adding item.");
                                        Item.addItem(item.get("item_name").toString(), uom, item.get("hsn_code").toString(), item.get("igst").toString(), item.get("productId").toString());
                                    }
                                    newitem.put("description", ItemDescription.getDescriptions(item));

                                    value.putIfAbsent("items", new LinkedList<HashMap<String, Object>>());
                                    ((LinkedList<HashMap<String, Object>>) value.get("items")).add(newitem);
                                    // A BigDecimal item amount is added as it is; any other form
                                    // goes through its text below.
                                    if(item.get("amount") instanceof BigDecimal) {
                                        items_total = items_total.add((BigDecimal)item.get("amount"));

                                    } else {
                                        String amt = (item.get("amount")).toString();
                                        // Unsigned all-digit text is parsed whole. Any other text
                                        // is cut to its first number, sign and fraction kept:
                                        // "-118.50" adds -118.50 and "12.75" adds 12.75. Text with
                                        // no digit stays unchanged, and new BigDecimal then throws
                                        // NumberFormatException.
                                        if (amt.matches("\\d+")) {
                                            items_total = items_total.add(new BigDecimal(amt));
                                        } else {
                                            // take the first number, with its sign and fraction, from the amount text
                                            String firstNumber = amt.replaceAll("^.*?(-?\\d+(?:\\.\\d+)?).*$", "$1");
                                            items_total = items_total.add(new BigDecimal(firstNumber));
                                        }
                                    }
                                }
                                // A gap of any size between the items' sum and the ledger amount
                                // resets the ledger to the negated sum. Items of 99.50 against
                                // "-100.00" make the ledger -99.50, which from then on is a
                                // BigDecimal.
                                if(items_total.abs().compareTo(new BigDecimal(debit_ledger.get("amount").toString()).abs()) != 0) {
                                    System.out.println("Invoice_no: " + voucher.getString("invoice_no"));
                                    System.out.println("items_total: " + items_total);
                                    System.out.println("ledger amount: " + debit_ledger.get("amount"));
                                    System.out.println("items_total and ledger amount do not match");
                                    debit_ledgers_array.getJSONObject(j).put("amount", items_total.negate());
                                    debit_ledger = debit_ledgers_array.getJSONObject(j); // Refresh the local reference
                                }
                            } else {
                                ledgers_array.put(debit_ledger);
                            }
                            // Each non-party debit ledger, plain or with items, adds its current
                            // amount. A ledger without an amount adds nothing.
                            if (debit_ledger.has("amount")) {
                                if (debit_ledger.get("amount") instanceof BigDecimal) {

                                    debit_ledgers_total = debit_ledgers_total.add((BigDecimal) debit_ledger.get("amount"));
                                }
                                else {
                                    debit_ledgers_total = debit_ledgers_total.add(new BigDecimal(debit_ledger.get("amount").toString()));
                                }
                            }
                        }
                    }
                    // Only a size mismatch enters reconciliation. Debit ledgers named ROUNDOFF, in
                    // any case, have their sign flipped and are flagged "Yes". A plain one is
                    // shared with ledgers_array, so the flip reaches the output rows.
                    if (credit_ledgers_total.abs().compareTo(debit_ledgers_total.abs()) != 0) {
                        // Check for "ROUNDOFF" ledgers
                        for (int j = 0; j < debit_ledgers_array.length(); j++) {
                            JSONObject debit_ledger = debit_ledgers_array.getJSONObject(j);
                            if (debit_ledger.has("ledger_name") && debit_ledger.get("ledger_name").toString().equalsIgnoreCase("ROUNDOFF")) {
                                debit_ledger.put("amount", new BigDecimal(debit_ledger.get("amount").toString()).negate());
                                debit_ledger.put("is_deemed_positive", "Yes");
                            }
                        }
                        // Credit notes keep the first-pass totals. Other types sum each ledger's
                        // stored amount again on both sides. Credit ledgers with items now count
                        // by their own amount rather than their items, and the flipped ROUNDOFF
                        // values are included. Each ledger needs an amount here, or get throws.
                        if (!voucher.getString("voucher_type").equalsIgnoreCase("credit note")) {
                            credit_ledgers_total = BigDecimal.ZERO;
                            debit_ledgers_total = BigDecimal.ZERO;

                            // Recalculate totals after checking for "ROUNDOFF"
                            for (int j = 0; j < credit_ledgers_array.length(); j++) {
                                JSONObject credit_ledger = credit_ledgers_array.getJSONObject(j);
                                if (credit_ledger.get("amount") instanceof BigDecimal) {
                                    credit_ledgers_total = credit_ledgers_total.add((BigDecimal) credit_ledger.get("amount"));
                                } else {
                                    credit_ledgers_total = credit_ledgers_total.add(new BigDecimal(credit_ledger.get("amount").toString()));
                                }
                            }
                            for (int j = 0; j < debit_ledgers_array.length(); j++) {
                                JSONObject debit_ledger = debit_ledgers_array.getJSONObject(j);
                                if (debit_ledger.get("amount") instanceof BigDecimal) {
                                    debit_ledgers_total = debit_ledgers_total.add((BigDecimal) debit_ledger.get("amount"));
                                } else {
                                    debit_ledgers_total = debit_ledgers_total.add(new BigDecimal(debit_ledger.get("amount").toString()));
                                }
                            }
                        }

                        // Check if totals match after processing "ROUNDOFF"
                        if (credit_ledgers_total.abs().compareTo(debit_ledgers_total.abs()) != 0) {
                            // dif is |credit total| minus |debit total|. It keeps this value for
                            // the TCS check below even after one side is adjusted. Only gaps under
                            // 1 are closed here: purchase and debit note, whose party is the
                            // seller on the credit side, adjust a credit ledger; the sale-side
                            // types adjust a debit ledger.
                            BigDecimal dif = credit_ledgers_total.abs().subtract(debit_ledgers_total.abs());
                            // Sale example: credit 118.40 against debit -118.00 gives dif 0.40.
                            // The first debit ledger holding a BigDecimal or Integer, say -100.00,
                            // becomes -100.40, and the debit total moves to -118.40, which now
                            // matches. Ledgers re-signed to text above fail the type test and are
                            // passed over. An Integer amount is converted before subtracting.
                            if (dif.abs().compareTo(BigDecimal.ONE) < 0) {
                                System.out.println("Adjusting dif: " + dif);
                                if (voucher.getString("voucher_type").equalsIgnoreCase("sales") || voucher.getString("voucher_type").equalsIgnoreCase("sales order") || voucher.getString("voucher_type").equalsIgnoreCase("credit note")) {
                                    for (int j = 0; j < debit_ledgers_array.length(); j++) {
                                        JSONObject debit_ledger = debit_ledgers_array.getJSONObject(j);

                                        if (debit_ledger.get("amount") instanceof BigDecimal || debit_ledger.get("amount") instanceof Integer) {
                                            if (debit_ledger.get("amount") instanceof Integer) {
                                                debit_ledger.put("amount", new BigDecimal(debit_ledger.get("amount").toString()));
                                            }
                                            BigDecimal adjusted_amount = ((BigDecimal) debit_ledger.get("amount")).subtract(dif);
                                            debit_ledger.put("amount", adjusted_amount);
                                            // value's Amount is the party's, so it takes the
                                            // adjusted amount only when the party ledger is the one
                                            // adjusted.
                                            if (debit_ledger.has("is_party_ledger") && debit_ledger.get("is_party_ledger").toString().equalsIgnoreCase("true"))
                                                value.put("Amount", adjusted_amount);
                                            debit_ledgers_total = debit_ledgers_total.subtract(dif);
                                            break;
                                        }
                                    }
                                } else if (voucher.getString("voucher_type").equalsIgnoreCase("purchase") || voucher.getString("voucher_type").equalsIgnoreCase("debit note")) {
                                    // Purchases and debit notes subtract dif from the first credit
                                    // ledger holding a BigDecimal or Integer: 118.40 minus 0.40
                                    // gives 118.00. value's Amount takes that result whichever
                                    // ledger was adjusted.
                                    for (int j = 0; j < credit_ledgers_array.length(); j++) {
                                        JSONObject credit_ledger = credit_ledgers_array.getJSONObject(j);
                                        if (credit_ledger.get("amount") instanceof BigDecimal || credit_ledger.get("amount") instanceof Integer) {
                                            if (credit_ledger.get("amount") instanceof Integer) {
                                                credit_ledger.put("amount", new BigDecimal(credit_ledger.get("amount").toString()));
                                            }
                                            BigDecimal adjusted_amount = ((BigDecimal) credit_ledger.get("amount")).subtract(dif);
                                            credit_ledger.put("amount", adjusted_amount);
                                            value.put("Amount", adjusted_amount);
                                            credit_ledgers_total = credit_ledgers_total.subtract(dif);
                                            break;
                                        }
                                    }
                                }
                            }

                            // When the totals still differ, both sides are printed, with the item
                            // names and amounts of debit ledgers that have items. Sales, sales
                            // orders and debit notes stop here and are sent unbalanced.
                            if (credit_ledgers_total.abs().compareTo(debit_ledgers_total.abs()) != 0) {
                                System.out.println("credit_ledgers_total: " + credit_ledgers_total);
                                for (int j = 0; j < credit_ledgers_array.length(); j++) {
                                    JSONObject credit_ledger = credit_ledgers_array.getJSONObject(j);
                                    System.out.println("\t\tcredit_ledger: " + credit_ledger.get("ledger_name") + " amount: " + credit_ledger.get("amount"));
                                }
                                System.out.println("debit_ledgers_total: " + debit_ledgers_total);
                                for (int j = 0; j < debit_ledgers_array.length(); j++) {
                                    JSONObject debit_ledger = debit_ledgers_array.getJSONObject(j);
                                    System.out.println("debit_ledger: " + debit_ledger.get("ledger_name") + " amount: " + debit_ledger.get("amount"));
                                    if(debit_ledger.has("items")) {
                                        JSONArray item_jsonArray = debit_ledger.getJSONArray("items");
                                        for (int k = 0; k < item_jsonArray.length(); k++) {
                                            JSONObject item = item_jsonArray.getJSONObject(k);
                                            System.out.println("\t\titem: " + item.get("item_name") + " amount: " + item.get("amount"));
                                        }
                                    }
                                }
                                System.out.println("credit_ledgers_total and debit_ledgers_total STILL do not match");
                                System.out.println("diff: " + dif);
                                // Only purchases and credit notes try the TCS fallback below.
                                if (voucher.getString("voucher_type").equalsIgnoreCase("purchase") ||  voucher.getString("voucher_type").equalsIgnoreCase("credit note")) {
                                    // Check for TCS in party ledger
                                    System.out.println("Checking for TCS in party ledger");
                                    // Looks for a ledger whose name contains "totalTCS",
                                    // case-sensitive, first among the debit ledgers. A credit note
                                    // then searches its credit ledgers too, and a hit there
                                    // replaces the debit one.
                                    BigDecimal tcs = BigDecimal.ZERO;
                                    boolean tcsFound = false;
                                    for (int j = 0; j < debit_ledgers_array.length(); j++) {
                                        JSONObject debit_ledger = debit_ledgers_array.getJSONObject(j);
                                        if (debit_ledger.get("ledger_name").toString().contains("totalTCS")) {
                                            tcs = new BigDecimal(debit_ledger.get("amount").toString());
                                            tcsFound = true;
                                            System.out.println("TCS found: " + tcs);
                                            break;
                                        }
                                    }
                                    if (voucher.getString("voucher_type").equalsIgnoreCase("credit note")) {
                                        for (int j = 0; j < credit_ledgers_array.length(); j++) {
                                            JSONObject credit_ledger = credit_ledgers_array.getJSONObject(j);
                                            if (credit_ledger.get("ledger_name").toString().contains("totalTCS")) {
                                                tcs = new BigDecimal(credit_ledger.get("amount").toString());
                                                tcsFound = true;
                                                System.out.println("TCS found: " + tcs);
                                                break;
                                            }
                                        }
                                    }
                                    if (tcsFound) {
                                        // The party ledger is adjusted only when dif and the TCS
                                        // amount are within 1 of each other in size. dif 10.20
                                        // with TCS -10.00 gives |10.20 - 10.00| = 0.20, so the
                                        // adjustment proceeds. A credit note adjusts its
                                        // debit-side party ledger and a purchase its credit-side
                                        // one. A TCS ledger found with a larger gap leaves the
                                        // voucher as it is.
                                        BigDecimal absDiff = dif.abs().subtract(tcs.abs()).abs();
                                        if (absDiff.compareTo(BigDecimal.ONE) < 0) {
                                            System.out.println("TCS and diff absolute values are approximately equal");
                                            if (voucher.getString("voucher_type").equalsIgnoreCase("credit note")) {
                                                adjustPartyLedger(debit_ledgers_array, voucher, value, dif);
                                            } else {
                                                adjustPartyLedger(credit_ledgers_array, voucher, value, dif);
                                            }
                                        }
                                    } else {
                                        System.out.println("TCS not found or doesn't match diff. Still adjusting party ledger.");
                                        // Adjust party ledger even if TCS is not found
                                        adjustPartyLedger(credit_ledgers_array, voucher, value, dif);
                                    }
                                }
                            }
                        }
                    }

                    // Purchase and debit note take "No"; "purchase order" is not a case of the switch.
                    if (voucher.getString("voucher_type").equalsIgnoreCase("sales") || voucher.getString("voucher_type").equalsIgnoreCase("sales order") || voucher.getString("voucher_type").equalsIgnoreCase("debit note") || voucher.getString("voucher_type").equalsIgnoreCase("purchase") || voucher.getString("voucher_type").equalsIgnoreCase("credit note")) {
                        if (voucher.getString("voucher_type").equalsIgnoreCase("purchase") || voucher.getString("voucher_type").equalsIgnoreCase("purchase order") || voucher.getString("voucher_type").equalsIgnoreCase("debit note"))
                            value.put("is_deemed_positive", "No");
                        else
                            value.put("is_deemed_positive", "Yes");
                        JSONArray ledger_jsonArray = ledgers_array;
                        if (ledger_jsonArray.length() == 0) {
                        }
                        // Purchases take address, pincode and GSTIN from the seller fields; sales
                        // and credit notes below take them from the buyer fields. An empty address
                        // leaves address1 to address3 out of value. Pincode and GSTIN are always
                        // copied, so those keys must exist.
                        if (voucher.getString("voucher_type").equalsIgnoreCase("purchase")) {
                            if (!voucher.getString("seller_address").isEmpty()) {
                                AddressFormatter.FormattedAddress formatted = AddressFormatter.formatAddress(voucher.getString("seller_address"));
                                //add address lines to value
                                String[] lines = {formatted.line1, formatted.line2, formatted.line3};
                                String address1 = "";
                                String address2 = "";
                                String address3 = "";
                                if (lines.length > 0) {
                                    address1 = lines[0];
                                }
                                if (lines.length > 1) {
                                    address2 = lines[1];
                                }
                                if (lines.length > 2) {
                                    address3 = lines[2];
                                }
                                value.put("address1", address1);
                                value.put("address2", address2);
                                value.put("address3", address3);
                            }
                            value.put("party_pincode", voucher.getString("sellerPinCode"));
                            value.put("GSTN", voucher.getString("sellerGstin"));
                        }
                        if (voucher.getString("voucher_type").equalsIgnoreCase("credit note") || voucher.getString("voucher_type").equalsIgnoreCase("sales")) {
                            if (!voucher.getString("buyerBillingAddress").isEmpty()) {
                                AddressFormatter.FormattedAddress formatted = AddressFormatter.formatAddress(voucher.getString("buyerBillingAddress"));
                                String[] lines = {formatted.line1, formatted.line2, formatted.line3};
                                String address1 = "";
                                String address2 = "";
                                String address3 = "";
                                if (lines.length > 0) {
                                    address1 = lines[0];
                                }
                                if (lines.length > 1) {
                                    address2 = lines[1];
                                }
                                if (lines.length > 2) {
                                    address3 = lines[2];
                                }
                                value.put("address1", address1);
                                value.put("address2", address2);
                                value.put("address3", address3);
                            }
                            value.put("party_pincode", voucher.getString("buyerPinCode"));
                            value.put("GSTN", voucher.getString("buyerGstin"));
                        }


                        // Each plain ledger gets an is_deemed_positive flag. For purchase, debit
                        // note and credit note it is "Yes" when the amount is negative or the name
                        // contains "discount", and "No" otherwise; for other types it is always "No". An
                        // unknown ledger is created under its primary_group, or under "Suspense
                        // A/c" when that is absent.
                        ArrayList<HashMap<String, String>> totalGSTLedgers = new ArrayList<>();
                        for (int j = 0; j < ledger_jsonArray.length(); j++) {
                            JSONObject ledger = ledger_jsonArray.getJSONObject(j);
                            // The amount is read through its text, so a BigDecimal, a number or a
                            // signed string such as "-118.40" all parse. The row stores it with
                            // toPlainString, so no exponent form reaches the request.
                            BigDecimal ledger_amount = new BigDecimal(ledger.get("amount").toString());
                            String is_deemed_positive = "No";
                            if (value.get("voucher_type").toString().toLowerCase().equals("purchase") || value.get("voucher_type").toString().toLowerCase().equals("debit note") || value.get("voucher_type").toString().toLowerCase().equals("credit note")) {
                                if (ledger_amount.doubleValue() < 0) {
                                    is_deemed_positive = "Yes";
                                } else if (ledger.get("ledger_name").toString().toLowerCase().contains("discount")) {
                                    is_deemed_positive = "Yes";
                                }
                            } else {
                                if (ledger_amount.doubleValue() < 0) {
                                    is_deemed_positive = "No";
                                }
                            }

                            String finalIs_deemed_positive = is_deemed_positive;
                            HashMap<String, String> newledger = new HashMap<>() {{
                                put("Ledger Name", ledger.get("ledger_name").toString());
                                put("Amount", ledger_amount.toPlainString());
                                put("is_deemed_positive", finalIs_deemed_positive);
                            }};
                            // Creation records the name in ledger_al, so the same ledger on a
                            // later voucher skips this request.
                            if (!OtherUtils.containsIgnoreCase(ledger_al, ledger.get("ledger_name").toString())) {
                                addLedger(ledger.get("ledger_name").toString(), ledger.optString("primary_group", "Suspense A/c"));
                            }
                            // GST and TCS ledgers are appended after all other ledgers
                            if (ledger.get("ledger_name").toString().toLowerCase().contains("gst") || ledger.get("ledger_name").toString().toLowerCase().contains("tcs"))
                                totalGSTLedgers.add(newledger);
                            else {
                                value.putIfAbsent("ledgers", new LinkedList<HashMap<String, String>>());
                                ((LinkedList<HashMap<String, String>>) value.get("ledgers")).add(newledger);

                            }
                            // Sums the listed plain ledgers' amounts, GST and TCS rows included.
                            amount = amount.add(ledger_amount);

                        }
                        // Creates the ledgers list when every plain ledger was a GST or TCS one,
                        // so those rows still have a list to join.
                        if (totalGSTLedgers.size() > 0) {
                            for (int i = 0; i < totalGSTLedgers.size(); i++) {
                                if (value.get("ledgers") == null) {
                                    value.putIfAbsent("ledgers", new LinkedList<HashMap<String, String>>());
                                }
                                ((LinkedList<HashMap<String, String>>) value.get("ledgers")).add(totalGSTLedgers.get(i));
                            }
                        }

                        // Credit notes negate the voucher Amount and swap the voucher flag, which
                        // is "Yes" from just above and so becomes "No". Amount may be text or a
                        // BigDecimal here, and String.valueOf reads either. A missing Amount gives
                        // "null", which the BigDecimal constructor rejects.
                        if (value.get("voucher_type").toString().toLowerCase().equals("credit note")) {
                            value.put("Amount", new BigDecimal(String.valueOf(value.get("Amount"))).negate());
                            if ("Yes".equalsIgnoreCase(String.valueOf(value.get("is_deemed_positive")))) {
                                value.put("is_deemed_positive", "No");
                            } else if ("No".equalsIgnoreCase(String.valueOf(value.get("is_deemed_positive")))) {
                                value.put("is_deemed_positive", "Yes");
                            }
                            // Item rows carry no is_deemed_positive yet, so String.valueOf gives
                            // "null" and neither branch changes them. The purchase-template step
                            // below later sets them to "Yes".
                            if (value.get("items") instanceof LinkedList<?>) {
                                for (int i = 0; i < ((LinkedList<HashMap<String, Object>>) value.get("items")).size(); i++) {
                                    HashMap<String, Object> item = ((LinkedList<HashMap<String, Object>>) value.get("items")).get(i);
                                    if ("Yes".equalsIgnoreCase(String.valueOf(item.get("is_deemed_positive")))) {
                                        item.put("is_deemed_positive", "No");
                                    } else if ("No".equalsIgnoreCase(String.valueOf(item.get("is_deemed_positive")))) {
                                        item.put("is_deemed_positive", "Yes");
                                    }
                                }
                            }
                            // Each ledger row is negated and its flag swapped. A row whose name
                            // contains "discount" instead takes the absolute value and "Yes". For
                            // example, "Output CGST" with "9.00" and "No" becomes "-9.00" and
                            // "Yes".
                            if (value.get("ledgers") instanceof LinkedList<?>) {
                                for (int i = 0; i < ((LinkedList<HashMap<String, String>>) value.get("ledgers")).size(); i++) {
                                    HashMap<String, String> ledger = ((LinkedList<HashMap<String, String>>) value.get("ledgers")).get(i);
                                    ledger.put("Amount", new BigDecimal(ledger.get("Amount")).negate().toPlainString());
                                    if (ledger.get("Ledger Name").toString().toLowerCase().contains("discount")) {
                                        ledger.put("Amount", new BigDecimal(ledger.get("Amount")).abs().toPlainString());
                                        ledger.put("is_deemed_positive", "Yes");
                                    } else if ("Yes".equalsIgnoreCase(String.valueOf(ledger.get("is_deemed_positive")))) {
                                        ledger.put("is_deemed_positive", "No");
                                    } else if ("No".equalsIgnoreCase(String.valueOf(ledger.get("is_deemed_positive")))) {
                                        ledger.put("is_deemed_positive", "Yes");
                                    }
                                }
                            }
                        }

                        //check if round off is true
                        if (FAGlobal.round_off) {
                            // Round-off is computed from the party ledger's amount, found by
                            // getPartyLedgerAmount: the credit side for purchases, the debit side
                            // for sales and credit notes. A zero result adds nothing. Sales orders
                            // and debit notes get no round-off.
                            if (value.get("voucher_type").toString().toLowerCase().equals("sales") || value.get("voucher_type").toString().toLowerCase().equals("purchase") || value.get("voucher_type").toString().toLowerCase().equals("credit note")) {
                                BigDecimal currentAmount = new BigDecimal(value.get("Amount").toString());
                                BigDecimal roundOffValue = null;
                                String voucherType = value.get("voucher_type").toString().toLowerCase();
                                if (voucherType.equals("purchase")) {
                                    BigDecimal partyLedgerAmount = getPartyLedgerAmount(credit_ledgers_array);
                                    roundOffValue = calculateRoundOff(partyLedgerAmount).negate();
                                } else if (voucherType.equals("sales") || voucherType.equals("credit note")) {
                                    BigDecimal partyLedgerAmount = getPartyLedgerAmount(debit_ledgers_array);
                                    roundOffValue = calculateRoundOff(partyLedgerAmount).negate();
                                }

                                if (roundOffValue.compareTo(BigDecimal.ZERO) != 0) {
                                    // The Round Off ledger is created under Indirect Expenses the
                                    // first time a non-zero round-off appears in a run.
                                    if (!ledger_al.contains("Round Off")) {
                                        addLedger("Round Off", "Indirect Expenses");
                                        ledger_al.add("Round Off");
                                    }

                                    String is_deemed_positive;
                                    if (roundOffValue.compareTo(new BigDecimal(0)) < 0) {
                                        is_deemed_positive = "Yes";
                                    } else {
                                        is_deemed_positive = "No";
                                    }

                                    // Sale example: the debit party holds "-118.40",
                                    // calculateRoundOff gives 0.40, and its negation is -0.40.
                                    // Amount "-118.40" minus -0.40 becomes -118.00. Both branches
                                    // subtract the same way, so the Round Off row for a sale
                                    // always ends flagged "No", here with -0.40.
                                    if (voucherType.equals("sales")) {
                                        BigDecimal newAmount = currentAmount;
                                        if (is_deemed_positive.equals("No")) {
                                            newAmount = currentAmount.subtract(roundOffValue);
                                        } else {
                                            newAmount = currentAmount.subtract(roundOffValue);
                                            is_deemed_positive = "No";
                                        }
                                        value.put("Amount", newAmount.toPlainString());
                                    } else if (voucherType.equals("purchase")) {
                                        BigDecimal newAmount = currentAmount;
                                        if (is_deemed_positive.equals("Yes")) {
                                            newAmount = currentAmount.subtract(roundOffValue);
                                        } else {
                                            newAmount = currentAmount.subtract(roundOffValue);
                                            is_deemed_positive = "Yes";
                                        }
                                        value.put("Amount", newAmount.toPlainString());
                                    } else if (voucherType.equals("credit note")) {
                                        BigDecimal newAmount = currentAmount;
                                        roundOffValue = roundOffValue.negate();
                                        if (is_deemed_positive.equals("Yes")) {
                                            newAmount = currentAmount.subtract(roundOffValue);
                                        } else {
                                            newAmount = currentAmount.subtract(roundOffValue);
                                            is_deemed_positive = "Yes";
                                        }
                                        value.put("Amount", newAmount.toPlainString());
                                    }

                                    String finalIs_deemed_positive = is_deemed_positive;
                                    BigDecimal finalRoundOffValue = roundOffValue;
                                    // The Round Off row is appended last, after the GST and TCS
                                    // rows.
                                    HashMap<String, String> newledger = new HashMap<>() {{
                                        put("Ledger Name", "Round Off");
                                        put("Amount", finalRoundOffValue.toPlainString());
                                        put("is_deemed_positive", finalIs_deemed_positive);
                                    }};
                                    value.putIfAbsent("ledgers", new LinkedList<HashMap<String, String>>());
                                    ((LinkedList<HashMap<String, String>>) value.get("ledgers")).add(newledger);
                                }
                            }
                        }

                        // Runs when editStatus is "edited" in any case, or whenever
                        // force_alter_voucher is set, since && binds before ||. invoice_no is sent
                        // as the GUID for the lookup. Each VOUCHERNUMBER found in the reply is
                        // written into value and deleted by date, number and type. This happens
                        // before the add below, so the re-sent voucher carries the number that was
                        // found.
                        if (voucher.has("editStatus") && voucher.getString("editStatus").equalsIgnoreCase("edited") || CurrentProperties.force_alter_voucher) {
                            System.out.println("Edit Status: " + voucher.optString("editStatus", ""));
                            //get request xml
                            HashMap<String, String> daybook_param = new HashMap<>() {{put("guid", voucher.getString("invoice_no"));}};
                            String lookup_requestxml = new RequestXMLServiceImpl().get("Single Voucher By GUID", daybook_param);
                            String lookup_response = TallyIOUtils.getTallyResponseAsString(lookup_requestxml);
                            Pattern COLLECTION_pattern = Pattern.compile("<COLLECTION .*?>(.*?)</COLLECTION>", Pattern.DOTALL);
                            // A null reply makes requireNonNull throw NullPointerException with
                            // "No Collection", which no catch here handles. A failure inside one
                            // match is printed, and the loop goes on.
                            Matcher COLLECTION_matcher = COLLECTION_pattern.matcher(Objects.requireNonNull(lookup_response, "No Collection"));
                            while (COLLECTION_matcher.find()) {
                                try {
                                    String tallymessage = COLLECTION_matcher.group(1).trim();
                                    if (!tallymessage.isEmpty()) {
                                        Pattern VOUCHERNUMBER_pattern = Pattern.compile("<VOUCHERNUMBER.*?>(.*?)</VOUCHERNUMBER>", Pattern.DOTALL);
                                        Matcher VOUCHERNUMBER_matcher = VOUCHERNUMBER_pattern.matcher(tallymessage);
                                        while (VOUCHERNUMBER_matcher.find()) {
                                            String vch_no = VOUCHERNUMBER_matcher.group(1);
                                            value.put("invoice_no", vch_no);
                                            HashMap<String, String> del_param = new HashMap<>() {{
                                                // invoice_date is the yyyyMMdd form written earlier,
                                                // so the delete uses the same date the new voucher
                                                // is sent with.
                                                put("date", value.get("invoice_date").toString());
                                                put("vch_no", vch_no);
                                                put("vch_type", value.get("voucher_type").toString());
                                            }};
                                            String del_requestxml = new RequestXMLServiceImpl().get("delete_voucher", del_param);
                                            String del_response = TallyIOUtils.getTallyResponseAsString(del_requestxml);
                                            System.out.println("Delete Response: " + del_response);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                        // GSTN is written above only for purchases, sales and credit notes. Other
                        // types rely on a GSTN key copied from the voucher, and without one they
                        // are sent as Unregistered/Consumer.
                        if (value.get("GSTN") != null && !value.get("GSTN").toString().trim().isEmpty()) {
                            value.put("gst_registration_type", "Regular");
                        } else {
                            value.put("gst_registration_type", "Unregistered/Consumer");
                        }

                        // The request is posted here only when multiple_tallymessage is off.
                        // Otherwise value is built, and the method ends without sending it.
                        if (!CurrentProperties.multiple_tallymessage) {
                            String requestxml = null;

                            String remote_id = null;

                            // remote_id joins "TC_", the current epoch milliseconds and fa_id, or
                            // "0" when fa_id is absent, as in TC_<millis>_57. Two vouchers sent in
                            // the same millisecond therefore differ only by fa_id.
                            remote_id = "TC_" + System.currentTimeMillis() + "_" + voucher.optString("fa_id", "0");
                            value.put("remote_id", remote_id);

                            // Credit notes, purchases and debit notes use the purchase template,
                            // with every item marked "Yes".
                            if (value.get("voucher_type").toString().toLowerCase().equals("credit note") || value.get("voucher_type").toString().toLowerCase().equals("purchase") || value.get("voucher_type").toString().toLowerCase().equals("debit note")) {
                                if (value.get("items") instanceof LinkedList<?>) {
                                    for (int i = 0; i < ((LinkedList<HashMap<String, Object>>) value.get("items")).size(); i++) {
                                        HashMap<String, Object> item = ((LinkedList<HashMap<String, Object>>) value.get("items")).get(i);
                                        item.put("is_deemed_positive", "Yes");
                                    }
                                }
                                requestxml = new RequestXMLServiceImpl().get("add_new_single_voucher_purchase", value);
                            } else {
                                requestxml = new RequestXMLServiceImpl().get("add_new_single_voucher_sales", value);
                            }

                            // print_xml echoes the finished request before it is sent.
                            if (FAGlobal.print_xml) {
                                System.out.println(requestxml);
                            }
                            String response = TallyIOUtils.getTallyResponseAsString(requestxml);
                            TallyResponseXML tallyResponseXML = new TallyResponseXML(response);
                            String message = tallyResponseXML.getLineError();

                            // An error is any line error, an exception flag of "1", or an
                            // EXCEPTIONS tag of 1. The next test binds as (number-exists message
                            // naming invoice_no) or exception flag. A match passes value, the
                            // reply and the request to TallyResponseUtils.detail_response, whose
                            // return replaces response for the checks below.
                            if (tallyResponseXML.getLineError().length() > 0 || tallyResponseXML.getException().equals("1") || response.contains("<EXCEPTIONS>1</EXCEPTIONS>")) {

                                if (value.containsKey("voucher_type")) {

                                    if (response.contains("Voucher Number ") && response.contains("already exists!") && response.contains(value.get("invoice_no").toString()) || tallyResponseXML.getException().equals("1")) {
                                        response = TallyResponseUtils.detail_response(value, response, requestxml);
                                    }
                                }
                            }
                            // guid stays empty when no lookup below finds one.
                            String guid = "";
                            //check line error Voucher Totals do not match:
                            if (response.contains("Voucher totals do not match!")) {
                                // A totals mismatch in the reply is reported from value by
                                // TotalMismatchMessage.printMessage; the voucher is not sent again
                                // here.
                                TotalMismatchMessage.printMessage(value);
                            }
                            // Success is read from a CREATED tag of 1. The new voucher's GUID is
                            // then looked up by the LASTVCHID master id when the reply carries a
                            // non-zero one, and otherwise by invoice number and voucher type. Each
                            // GUID match overwrites the previous one, so the last one found is
                            // kept.
                            if (response.contains("<CREATED>1</CREATED>")) {
                                message = "";
                                // Extract LASTVCHID from the response
                                String regex = "<LASTVCHID>(\\d+)</LASTVCHID>";
                                Pattern pattern = Pattern.compile(regex);
                                Matcher matcher = pattern.matcher(response);

                                boolean valid_lastvchid = false;
                                int lastVchId = -1;
                                if (matcher.find()) {
                                    String lastVchIdStr = matcher.group(1);
                                    // The digits are parsed as an int, so a value beyond the int
                                    // range throws NumberFormatException out of the method.
                                    lastVchId = Integer.parseInt(lastVchIdStr);
                                    if (lastVchId != 0) {
                                        valid_lastvchid = true;
                                    } else {
                                        valid_lastvchid = false;
                                    }
                                } else {
                                    valid_lastvchid = false;
                                    System.out.println("LASTVCHID not found in the response. Try to fetch voucher GUID from tally by REMOTEID Mechanism");
                                }

                                if (valid_lastvchid) {
                                    //get request xml
                                    int finalLastVchId = lastVchId;
                                    HashMap<String, String> daybook_param = new HashMap<>() {{
                                        put("master_id", finalLastVchId + "");
                                    }};
                                    String lookup_requestxml = new RequestXMLServiceImpl().get("Single Voucher By MasterId", daybook_param);

                                    String lookup_response = TallyIOUtils.getTallyResponseAsString(lookup_requestxml);
                                    Pattern COLLECTION_pattern = Pattern.compile("<COLLECTION .*?>(.*?)</COLLECTION>", Pattern.DOTALL);
                                    Matcher COLLECTION_matcher = COLLECTION_pattern.matcher(Objects.requireNonNull(lookup_response, "No Collection"));
                                    while (COLLECTION_matcher.find()) {
                                        try {
                                            String tallymessage = COLLECTION_matcher.group(1).trim();
                                            //Check if tallymessage is empty or empty string
                                            if (tallymessage.isEmpty()) {
                                                System.out.println("Fetching Voucher GUID from tally by lastVchId masterid, for Sync Response.....");
                                                System.out.println("Unable to get Voucher GUID. Voucher XML is empty for lastVchId: " + lastVchId + " type: " + type);
                                            } else {
                                                Pattern GUID_pattern = Pattern.compile("<GUID.*?>(.*?)</GUID>", Pattern.DOTALL);
                                                Matcher GUID_matcher = GUID_pattern.matcher(tallymessage);
                                                while (GUID_matcher.find()) {
                                                    guid = GUID_matcher.group(1);
                                                }
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // The fallback lookup uses invoice_no and the voucher's own
                                    // voucher_type and asks for XML output.
                                    String vhcno_key = "invoice_no";
                                    String invoiceNo = voucher.getString(vhcno_key);
                                    HashMap<String, String> daybook_param = new HashMap<>() {{
                                        put("vchNo", invoiceNo);
                                        put("type", voucher.getString("voucher_type"));
                                        put("formattype", "XML");
                                    }};
                                    String lookup_requestxml = new RequestXMLServiceImpl().get("Single Voucher By VchNo", daybook_param);
                                    String lookup_response = TallyIOUtils.getTallyResponseAsString(lookup_requestxml);
                                    Pattern COLLECTION_pattern = Pattern.compile("<COLLECTION .*?>(.*?)</COLLECTION>", Pattern.DOTALL);
                                    Matcher COLLECTION_matcher = COLLECTION_pattern.matcher(Objects.requireNonNull(lookup_response, "No Collection"));
                                    while (COLLECTION_matcher.find()) {
                                        try {
                                            String tallymessage = COLLECTION_matcher.group(1).trim();
                                            //Check if tallymessage is empty or empty string
                                            if (tallymessage.isEmpty()) {
                                                System.out.println("Fetching Voucher GUID from tally by VchNo, for Sync Response.....");
                                                System.out.println("Unable to get Voucher GUID. Voucher XML is empty for VchNo: " + invoiceNo + " type: " + type);
                                            } else {
                                                Pattern GUID_pattern = Pattern.compile("<GUID.*?>(.*?)</GUID>", Pattern.DOTALL);
                                                Matcher GUID_matcher = GUID_pattern.matcher(tallymessage);
                                                while (GUID_matcher.find()) {
                                                    guid = GUID_matcher.group(1);
                                                }
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            } else {
                                // Any reply without CREATED 1 is printed whole, including one that
                                // detail_response has replaced.
                                System.out.println(response);
                            }
                        }
                    }
                    break;
                // Voucher types outside the five cases reach here and do nothing.
                default:

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the amount of the first ledger flagged as the party, converted from its stored form.
     * It returns zero when no ledger is flagged or the flagged one has no amount. Zero makes
     * calculateRoundOff return zero, so no Round Off row is added. getBoolean accepts a boolean or
     * the text "true" or "false" in any case and throws JSONException for anything else.
     */
    public static BigDecimal getPartyLedgerAmount(JSONArray ledgers) {
        for (int i = 0; i < ledgers.length(); i++) {
            JSONObject ledger = ledgers.getJSONObject(i);
            if (ledger.has("is_party_ledger") && ledger.getBoolean("is_party_ledger") && ledger.has("amount")) {
                Object amountObj = ledger.get("amount");
                if (amountObj instanceof BigDecimal) {
                    return (BigDecimal) amountObj;
                } else {
                    return new BigDecimal(amountObj.toString());
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Subtracts dif from the first ledger whose is_party_ledger reads "true" in any case. The
     * result goes back into that ledger, into voucher and into value, so all three agree. A party
     * of 1000.00 with dif 10.00 becomes 990.00; a dif of -0.50 raises it to 1000.50. When no
     * ledger is flagged, only a message is printed.
     */
    private static void adjustPartyLedger(JSONArray ledgers, JSONObject voucher, Map<String, Object> value, BigDecimal dif) {
        boolean partyLedgerFound = false;
        for (int j = 0; j < ledgers.length(); j++) {
            JSONObject ledger = ledgers.getJSONObject(j);
            if (ledger.has("is_party_ledger") && ledger.get("is_party_ledger").toString().equalsIgnoreCase("true")) {
                partyLedgerFound = true;
                System.out.println("Party ledger found: " + ledger.get("ledger_name"));
                System.out.println("Adjusting amount in party ledger with difference: " + dif);
                Object amountObj = ledger.get("amount");
                BigDecimal currentAmount;
                
                // Converts the stored amount by its runtime type. A Double goes through
                // BigDecimal.valueOf, which uses its shortest decimal text, so 0.1 stays 0.1
                // rather than its binary expansion.
                if (amountObj instanceof Integer) {
                    currentAmount = new BigDecimal((Integer)amountObj);
                } else if (amountObj instanceof Double) {
                    currentAmount = BigDecimal.valueOf((Double)amountObj);
                } else if (amountObj instanceof String) {
                    currentAmount = new BigDecimal((String)amountObj);
                } else if (amountObj instanceof BigDecimal) {
                    currentAmount = (BigDecimal)amountObj;
                } else {
                    // Default fallback
                    currentAmount = new BigDecimal(amountObj.toString());
                }
                BigDecimal adjusted_amt = currentAmount.subtract(dif);
                ledger.put("amount", adjusted_amt);
                System.out.println("Adjusted amount in party ledger: " + ledger.get("amount"));
                voucher.put("Amount", adjusted_amt);
                value.put("Amount", adjusted_amt);
                break;
            }
        }
        if (!partyLedgerFound) {
            System.out.println("No party ledger found to adjust");
        }
    }

    /**
     * Returns the trimmed text between the first <CREATED> and the first </CREATED>.
     * "<CREATED>1</CREATED>" gives startIdx 9 and endIdx 10, so the result is "1". With no opening
     * tag, indexOf gives -1 and startIdx becomes 8. A closing tag that is missing, or that does
     * not come after startIdx, returns the fixed message text.
     */
    public static String getValueFromCreatedTag(String line) {
        String startTag = "<CREATED>";
        String endTag = "</CREATED>";

        int startIdx = line.indexOf(startTag) + startTag.length();
        int endIdx = line.indexOf(endTag);

        if (startIdx >= 0 && endIdx >= 0 && startIdx < endIdx) {
            return line.substring(startIdx, endIdx).trim();
        } else {
            return "Invalid line or tag not found";
        }
    }

    /**
     * Adds or alters one party ledger and always returns an empty string. A party_name found
     * exactly in DownloadMaster.tally_ledgers_al is only altered with its alias. A record without
     * party_name is skipped. A new name is added with address, state, GST and group fields, and
     * altered instead if creation fails. A JSONException, such as a missing alias on an alter
     * path, is printed and also returns "".
     */
    public static String process_master_ledger(JSONObject tallyJSON, String buyers) {
        try {

            if (tallyJSON.has("externalSourceId") && !tallyJSON.getString("externalSourceId").isEmpty()) {
            }


            JSONObject ledger = tallyJSON;
            // group_name defaults to Sundry Creditors when absent.
            String group = ledger.optString("group_name", "Sundry Creditors");


            if (ledger.has("party_name") && DownloadMaster.tally_ledgers_al.contains(ledger.getString("party_name"))) {
                String name = ledger.getString("party_name");

                HashMap<String, String> alt_param = new HashMap<>() {{
                    put("name", name);
                    put("alias", ledger.getString("alias"));
                }};
                String alt_requestxml = new RequestXMLServiceImpl().get("alt_ledger", alt_param);

                if (FAGlobal.print_xml) {
                    System.out.println(alt_requestxml);
                }
                String alt_response = TallyIOUtils.getTallyResponseAsString(alt_requestxml);
                if (alt_response.contains("<ALTERED>1</ALTERED>")) {
                    System.out.println("Alter Response: <ALTERED>1</ALTERED>");
                } else {
                    System.out.println("Alter Response:" + alt_response);

                }

                return "";
            } else if (!ledger.has("party_name")) {
                return "";
            } else {
                String name = ledger.getString("party_name");


                HashMap<String, String> new_buyer_ledger = new HashMap<>();
                new_buyer_ledger.put("ledger_name", name);
                new_buyer_ledger.put("ledger_parent", group);
                // Optional fields default to "", so a sparse record still yields a full map for
                // the add_new_ledger template.
                new_buyer_ledger.put("alias", ledger.optString("alias", ""));
                new_buyer_ledger.put("Address", ledger.optString("address_1", ""));
                new_buyer_ledger.put("Street", ledger.optString("address_2", ""));
                new_buyer_ledger.put("Area", ledger.optString("address_3", ""));
                new_buyer_ledger.put("State", ledger.optString("state", ""));
                new_buyer_ledger.put("Country", ledger.optString("country", ""));
                new_buyer_ledger.put("Pincode", ledger.optString("pincode", ""));
                new_buyer_ledger.put("GSTNo", ledger.optString("gstin", ""));
                new_buyer_ledger.put("GSTType", ledger.optString("gst_registration_type", ""));


                String requestxml = new RequestXMLServiceImpl().get("add_new_ledger", new_buyer_ledger);
                if (FAGlobal.print_xml) {
                    System.out.println(requestxml);
                }
                String response = TallyIOUtils.getTallyResponseAsString(requestxml);
                // Only a successful create records the name, and only in its given case, unlike
                // addLedger, which stores both forms. A failed create falls back to an alter that
                // needs an alias key.
                if (response.contains("<CREATED>1</CREATED>")) {
                    ledger_al.add(name);
                }
                else{
                    //              ALTER using name and alias
                    HashMap<String, String> alt_param = new HashMap<>() {{
                        put("name", name);
                        put("alias", ledger.getString("alias"));
                    }};
                    String alt_requestxml = new RequestXMLServiceImpl().get("alt_ledger", alt_param);
                    if (FAGlobal.print_xml) {
                        System.out.println(alt_requestxml);
                    }
                    String alt_response = TallyIOUtils.getTallyResponseAsString(alt_requestxml);
                    if (alt_response.contains("<ALTERED>1</ALTERED>")) {
                        System.out.println("Alter Response: <ALTERED>1</ALTERED>");
                    } else {
                        System.out.println("Alter Response:" + alt_response);

                    }

                }
                return "";
            }

        } catch (JSONException e) {
            System.out.println(e.getMessage());
            return "";

        }
    }


    /**
     * Sends every element in turn and returns the last one's add response. An empty list returns
     * null.
     */
    public static String process_master_item(ArrayList<JSONObject> tallyJSON) {
        String response = null;
        for (JSONObject item : tallyJSON
        ) {
            // A missing item_name or unit_of_measurement makes getString throw JSONException,
            // which nothing here catches, so the items after it are not sent. The other fields
            // become text by concatenation, where a JSON null turns into "null".
            String itemName = item.getString("item_name");
            String itemUnit = item.getString("unit_of_measurement");
            String alias = "" + item.get("alias_1");
            String rate = "" + item.get("rate");
            String cgst_rate = "" + item.get("cgst_rate");
            String sgst_rate = "" + item.get("sgst_rate");
            String igst_rate = "" + item.get("igst_rate");
            String hsn = "" + item.get("hsn_code");
            // A blank unit skips unit creation. A unit not listed in lower case is created first,
            // so it exists when the item that uses it is added.
            if (!itemUnit.isEmpty() && !itemUnit.isBlank()) {
                if (!unit_al.contains(itemUnit.toLowerCase())) {
                    Unit.addUnit(itemUnit);

                }
            }

            HashMap<String, String> newitem_totally = new HashMap<String, String>() {{
                put("Description", itemName);
                put("unit", itemUnit);
                put("alias_1", alias);
                put("rate", rate);
                put("cgst", cgst_rate);
                put("sgst", sgst_rate);
                put("igst", igst_rate);
                put("hsn", hsn);
            }};
            String requestxml = new RequestXMLServiceImpl().get("add_new_item", newitem_totally);

            if (FAGlobal.print_xml) {
                System.out.println(requestxml);
            }


            response = TallyIOUtils.getTallyResponseAsString(requestxml);

            // A failed create is followed by an alter with name and alias, whose reply is only
            // printed. The value returned for this item stays the create reply.
            if (!response.contains("<CREATED>1</CREATED>")) {

                //              ALTER using name and alias
                HashMap<String, String> alt_param = new HashMap<>() {{
                    put("name", itemName);
                    put("alias", alias);
                }};
                String alt_requestxml = new RequestXMLServiceImpl().get("alt_item", alt_param);
                String alt_response = TallyIOUtils.getTallyResponseAsString(alt_requestxml);
                System.out.println("Alter Response: " + alt_response);
            }
        }
        return response;
    }

    /**
     * Single-record form of the list method, with the same field mapping, unit creation and alter
     * fallback, returning the add reply. A JSONException from a missing key reaches the caller.
     */
    public static String process_master_item(JSONObject tallyJSON) {
        JSONObject item = tallyJSON;
        String itemName = item.getString("item_name");
        String itemUnit = item.getString("unit_of_measurement");
        String alias = "" + item.get("alias_1");
        String rate = "" + item.get("rate");
        String cgst_rate = "" + item.get("cgst_rate");
        String sgst_rate = "" + item.get("sgst_rate");
        String igst_rate = "" + item.get("igst_rate");
        String hsn = "" + item.get("hsn_code");
        if (!itemUnit.isEmpty() && !itemUnit.isBlank()) {
            if (!unit_al.contains(itemUnit.toLowerCase())) {
                Unit.addUnit(itemUnit);

            }
        }

        HashMap<String, String> newitem_totally = new HashMap<String, String>() {{
            put("Description", itemName);
            put("unit", itemUnit);
            put("alias_1", alias);
            put("rate", rate);
            put("cgst", cgst_rate);
            put("sgst", sgst_rate);
            put("igst", igst_rate);
            put("hsn", hsn);
        }};
        String requestxml = new RequestXMLServiceImpl().get("add_new_item", newitem_totally);
        if (FAGlobal.print_xml) {
            System.out.println(requestxml);
        }
        String response = TallyIOUtils.getTallyResponseAsString(requestxml);
        if (!response.contains("<CREATED>1</CREATED>")) {
            //              ALTER using name and alias
            HashMap<String, String> alt_param = new HashMap<>() {{
                put("name", itemName);
                put("alias", alias);
            }};
            String alt_requestxml = new RequestXMLServiceImpl().get("alt_item", alt_param);
            String alt_response = TallyIOUtils.getTallyResponseAsString(alt_requestxml);
            System.out.println("Alter Response: " + alt_response);
        }
        return response;
    }

    /**
     * Maps the JSON through VoucherExtractor into a Voucher and posts it with the
     * add_new_transaction_voucher template. A missing field is printed as a stack trace and
     * nothing is sent. A reply without CREATED 1 is printed.
     */
    public static void process_transaction(JSONObject jsonObject, String type) {
        try {
            Voucher vch = VoucherExtractor.extractTransaction(jsonObject);
            String requestxml = new RequestXMLServiceImpl().get("add_new_transaction_voucher", vch);
            String response = TallyIOUtils.getTallyResponseAsString(requestxml);
            if (!response.contains("<CREATED>1</CREATED>")) {
                System.out.println(response);
            }
        } catch (MissingJsonFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a ledger under the parent group type unless OtherUtils.containsIgnoreCase finds the
     * name in ledger_al. Names containing "discount" get the nature Discount. After the request
     * the name is recorded in both forms whatever the reply, so a failed create is not retried
     * during the run; any line error is printed.
     */
    public static void addLedger(String ledger_name, String type) {
        if (!OtherUtils.containsIgnoreCase(ledger_al, ledger_name)) {
            HashMap<String, String> new_ledger = new HashMap<>();
            new_ledger.put("ledger_name", ledger_name);
            new_ledger.put("ledger_parent", type);
            if (ledger_name.toLowerCase().contains("discount"))
                new_ledger.put("nature", "Discount");
            if (type.equals("Duties & Taxes")) {
                // For Duties & Taxes the rate is every digit and dot left in the name: "CGST 9%"
                // gives "9", and "IGST@18" gives "18". A rate accepted by
                // FAUtils.isValidNumberUsingRegex and not above 28 adds GST fields. The duty head
                // comes from the first of cgst, sgst, igst or cess found, in that order, so "CGST
                // 9%" sends Taxtype GST, GSTDutyhead CGST and GSTRate 9.
                String gstrate = ledger_name.replaceAll("[^0-9.]", "");
                if (FAUtils.isValidNumberUsingRegex(gstrate) && new BigDecimal(gstrate).compareTo(new BigDecimal(28)) <= 0) {

                    if (ledger_name.toLowerCase().contains("cgst")) {
                        new_ledger.put("Taxtype", "GST");
                        new_ledger.put("GSTDutyhead", "CGST");
                        new_ledger.put("GSTRate", gstrate);
                    } else if (ledger_name.toLowerCase().contains("sgst")) {
                        new_ledger.put("Taxtype", "GST");
                        new_ledger.put("GSTDutyhead", "SGST/UTGST");
                        new_ledger.put("GSTRate", gstrate);
                    } else if (ledger_name.toLowerCase().contains("igst")) {
                        new_ledger.put("Taxtype", "GST");
                        new_ledger.put("GSTDutyhead", "IGST");
                        new_ledger.put("GSTRate", gstrate);
                    } else if (ledger_name.toLowerCase().contains("cess")) {
                        new_ledger.put("Taxtype", "GST");
                        new_ledger.put("GSTDutyhead", "CESS");
                        new_ledger.put("GSTRate", gstrate);
                    }
                }
            }
            String requestxml = new RequestXMLServiceImpl().get("add_new_ledger", new_ledger);
            String response = TallyIOUtils.getTallyResponseAsString(requestxml);
            ledger_al.add(ledger_name);
            ledger_al.add(ledger_name.toLowerCase());
            TallyResponseXML tallyResponseXML = new TallyResponseXML(response);
            String lineError = tallyResponseXML.getLineError();
            if (lineError.length() > 0) {
                System.out.println(lineError);
            }
        }
    }

    /**
     * Party-ledger form. Unless the name is already listed, it builds a ledger with the address
     * split into three lines, Country India, and the given state, pincode and alias. GSTType is
     * Regular or Unregistered/Consumer, depending on whether gstn is empty. address and gstn must
     * be non-null, since isEmpty is called on both.
     */
    public static void addLedger(String ledger_name, String type, String gstn, String address, String state, String pincode, String alias) {
        if (!OtherUtils.containsIgnoreCase(ledger_al, ledger_name)) {
            String address1 = "";
            String address2 = "";
            String address3 = "";

            if (!address.isEmpty()) {
                AddressFormatter.FormattedAddress formatted = AddressFormatter.formatAddress(address);
                // The array always holds three elements, so every length check passes and each
                // field takes its formatted line.
                String[] lines = {formatted.line1, formatted.line2, formatted.line3};
                if (lines.length > 0) {
                    address1 = lines[0];
                }
                if (lines.length > 1) {
                    address2 = lines[1];
                }
                if (lines.length > 2) {
                    address3 = lines[2];
                }
            }

            HashMap<String, String> new_ledger = new HashMap<>();
            new_ledger.put("ledger_name", ledger_name);
            new_ledger.put("ledger_parent", type);
            new_ledger.put("GSTNo", gstn);
            new_ledger.put("Address", address1);
            new_ledger.put("Street", address2);
            new_ledger.put("Area", address3);
            new_ledger.put("Country", "India");
            new_ledger.put("State", state);
            new_ledger.put("Pincode", pincode);
            if (gstn.isEmpty()) {
                new_ledger.put("GSTType", "Unregistered/Consumer");
            } else {
                new_ledger.put("GSTType", "Regular");
            }
            new_ledger.put("alias", alias);

            String requestxml = new RequestXMLServiceImpl().get("add_new_ledger", new_ledger);
            String response = TallyIOUtils.getTallyResponseAsString(requestxml);
            // The name is recorded in both forms whatever the reply, as in the two-argument form,
            // so later vouchers naming this party skip creation.
            ledger_al.add(ledger_name);
            ledger_al.add(ledger_name.toLowerCase());

            TallyResponseXML tallyResponseXML = new TallyResponseXML(response);
            String lineError = tallyResponseXML.getLineError();
            if (lineError.length() > 0) {
                System.out.println(lineError);
            }
        }
    }

}
