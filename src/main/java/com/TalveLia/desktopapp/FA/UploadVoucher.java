/*
 * Pulls vouchers from Tally through XML requests, turns each one into a JSON message and sends it,
 * Base64-encoded, to an Azure storage queue. retriveVouchers first records the selected company's
 * state, then takes one of two paths. The day book path reads a date range, repairs its
 * comma-separated text and looks up each entry by voucher number. The alter id path asks for
 * vouchers after the last stored alter id and saves the highest one it sees. Both paths fetch the
 * full voucher through FetchTallyVouchers and pass it to generateJSONAndUpload. That method reads
 * the static alias maps and ledger lists, which getTallyMastersWithAlias must fill first.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.lic.MyPreferences;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;
import com.TalveLia.desktopapp.utils.OtherUtils;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.models.SendMessageResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All master data lives in static fields shared by every instance, so a reload in one path
 * replaces what the other path sees.
 */
public class UploadVoucher {

    /**
     * Maps a ledger name to its numeric alias, which becomes buyerId in the upload. A ledger whose
     * alias is missing maps to 0, and one whose alias is not a valid int maps to null.
     */
    private static HashMap<String, Integer> ledgers_alias_map;
    /**
     * Maps an item name to its numeric alias, used as productId. An item mapping to null or 0 is
     * left out of the uploaded item list.
     */
    private static HashMap<String, Integer> item_alias_map;
    /**
     * Maps a godown name to its alias, or to "" when it has only one name. The alias is sent as
     * each item's warehouseErpId.
     */
    private static HashMap<String, String> warehouse_map;
    /**
     * Names of the ledgers whose amounts getTotalDiscountAmount adds up. The list is replaced, not
     * appended to, on each master reload.
     */
    static ArrayList<String> discount_ledgers = new ArrayList<>();
    /**
     * Names of the ledgers whose amounts getTotalTaxAmount adds up for the voucher's totalGST.
     */
    static ArrayList<String> tax_ledgers = new ArrayList<>();

    // Reads the state of the selected company, then uploads vouchers by date range or by alter id
    public static void retriveVouchers(String method) {

        // Maps company name to state. Only list-shaped COL entries are read: a one-element list
        // leaves the name mapped to "", and a second element becomes the state.
        HashMap<String, String> company_map = new HashMap<>();
        List<Object> company_cols_values_state = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Company State", new XMLParam()))), "RESULTDATA"), "COL");
        for (Object selected_col_values : company_cols_values_state) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String company_name = (String) values.get(0);
                company_map.putIfAbsent(company_name, "");
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    company_map.put(company_name, qvalue);
                }
            }
        }
        // If the selected company is not in the response, company_state becomes null.
        CurrentProperties.company_state = company_map.get(CurrentProperties.selected_company);

        // A method value other than these two only refreshes the company state and uploads
        // nothing.
        if (method.equalsIgnoreCase("date_range")) {
            upload_as_per_day_book();
        } else if (method.equalsIgnoreCase("alterid")) {
            upload_as_per_alter_id();
        }
    }

    public static void upload_as_per_alter_id() {
        // An empty or non-numeric stored alter id is reset to 0, both in preferences and in
        // CurrentProperties, so the request below asks from the start.
        if (new MyPreferences().getPrefs("vch_alter_id").isEmpty()) {
            new MyPreferences().setPrefs("vch_alter_id", "0");
            CurrentProperties.vch_alter_id = 0;
        } else {
            try {
                CurrentProperties.vch_alter_id = Integer.parseInt(new MyPreferences().getPrefs("vch_alter_id"));
            } catch (NumberFormatException e) {
                new MyPreferences().setPrefs("vch_alter_id", "0");
                CurrentProperties.vch_alter_id = 0;
            }
        }

        // The window runs from the first day of the current financial year to today, both written
        // as eight digits in year, month, day order.
        LocalDate firstDateOfFinancialYear = OtherUtils.getFirstDateOfFinancialYear(LocalDate.now());
        String fromDate = firstDateOfFinancialYear.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String toDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Double-brace initialisation creates an anonymous HashMap subclass and fills it in its
        // instance initialiser.
        HashMap<String, String> alterid_param = new HashMap<>() {
            {
                put("from_date", fromDate);
                put("to_date", toDate);
                put("alterid", String.valueOf(CurrentProperties.vch_alter_id));
            }
        };
        String requestxml = new RequestXMLServiceImpl().get("Vouchers By Alter Id", alterid_param);
        String response = TallyIOUtils.getTallyResponseAsString(requestxml);
        ArrayList<AlterIDXMLParser.Voucher> voucherSummary = AlterIDXMLParser.getVoucherSummary(response);

        // A null summary ends the run with the stored alter id unchanged. An empty list also
        // changes nothing, because the loop and the max step below are skipped.
        if (voucherSummary == null) {
            System.out.println("No new vouchers found");
            return;
        }

        // Masters are loaded only when there is something to upload, because generateJSONAndUpload
        // reads the static maps they fill.
        if (voucherSummary.size() > 0) {
            getTallyMastersWithAlias();
        }
        ArrayList<Integer> alter_ids = new ArrayList<>();

        for (AlterIDXMLParser.Voucher voucher : voucherSummary) {
            System.out.println(voucher);
            HashMap<String, String> vch_param = new HashMap<>() {
                {
                    put("vchNo", voucher.getVoucherNumber());
                    put("type", voucher.getVoucherTypeName());
                    put("formattype", "XML");
                }
            };
            String requestxml_vch = new RequestXMLServiceImpl().get("Single Voucher By VchNo", vch_param);
            String response_vch = TallyIOUtils.getTallyResponseAsString(requestxml_vch);

            // A null result skips the upload, but the voucher's alter id is still collected below,
            // so it counts toward the saved maximum.
            gstrInvoicesDao extracted_data = FetchTallyVouchers.fetch(response_vch, voucher.getVoucherTypeName(), voucher.getVoucherNumber());

            if (extracted_data != null) {
                new UploadVoucher().generateJSONAndUpload(extracted_data);
            }

            alter_ids.add(voucher.getAlterId());
            System.out.println();
        }

        // The largest alter id seen is kept, whatever the order of the vouchers. For example, ids
        // 12, 15 and 13 store 15 for the next run's request.
        if (alter_ids.size() > 0) {
            CurrentProperties.vch_alter_id = Collections.max(alter_ids);
            new MyPreferences().setPrefs("vch_alter_id", String.valueOf(CurrentProperties.vch_alter_id));
        }

    }

    private static void upload_as_per_day_book() {
        // Empty dates fall back to a fixed range, written back into CurrentProperties so later
        // reads see the same values.
        if (CurrentProperties.from_date_tallyformat.isEmpty()) {
            CurrentProperties.from_date_tallyformat = "20240401";
        }
        if (CurrentProperties.to_date_tallyformat.isEmpty()) {
            CurrentProperties.to_date_tallyformat = "20250331";
        }
        // The flag is true only around this one daybook request and is cleared right after it, so
        // later Tally requests run with it false.
        CurrentProperties.export_append_newline = true;
        HashMap<String, String> daybook_param = new HashMap<>() {
            {
                put("from_date", CurrentProperties.from_date_tallyformat);
                put("to_date", CurrentProperties.to_date_tallyformat);
                put("formattype", "ASCII");
            }
        };
        String requestxml = new RequestXMLServiceImpl().get("daybook", daybook_param);
        String response = TallyIOUtils.getTallyResponseAsString(requestxml);
        CurrentProperties.export_append_newline = false;

        // An empty response ends the run after printing the range that was asked for.
        if (response.isEmpty()) {
            System.out.println("From Date: " + CurrentProperties.from_date_localdate);
            System.out.println("To Date: " + CurrentProperties.to_date_localdate);
            System.out.println("No transactions found in the given date range or invalid date range. Exiting...");
            return;
        }

        // A response made only of question marks and whitespace is treated as unusable and ends
        // the run.
        if (isAllQuestionMarks(response)) {
            System.out.println(response);
            System.out.println("From Date: " + CurrentProperties.from_date_localdate);
            System.out.println("To Date: " + CurrentProperties.to_date_localdate);
            System.out.println("Invalid Tally response (All Question marks) for given date range. Exiting...");
            return;
        }
        // The strict pattern runs first. It needs a two-digit day, an amount with exactly two
        // decimals and an empty credit column. The looser reformatStringLoose runs only when the
        // strict pass changed nothing. In a response where some entries fit the strict pattern,
        // entries that fit only the loose one stay split here. convertCsvFormat then joins those.
        String reformated = reformatString(response);
        if (reformated.equals(response)) {
            reformated = reformatStringLoose(response);
        }
        reformated = convertCsvFormat(reformated);
        // The repaired text is printed before parsing, so the console shows exactly what
        // extractData splits.
        System.out.println(reformated);
        new UploadVoucher().extractData(reformated);

    }

    public static String convertCsvFormat(String input) {
        String[] lines = input.split("\n");

        StringBuilder output = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            System.out.println(lines[i]);
            // Drop one comma of a trailing ",," and join a following "(No. :" line onto this one
            output.append(lines[i].endsWith(",,") ? lines[i].substring(0, lines[i].length() - 1) : lines[i]);
            // Incrementing i here skips the line that was just joined, so it is not written a
            // second time.
            if (i + 1 < lines.length && lines[i + 1].startsWith("\"(No. :")) {
                output.append(lines[i + 1]);
                i++;
            }

            // If this is not the last line, append a newline
            if (i < lines.length - 1) {
                // Newlines go only between output lines. A trailing newline in the input is lost,
                // because split drops trailing empty strings.
                output.append("\n");
            }
        }

        return output.toString();
    }

    /**
     * The + quantifier needs at least one character, so an empty string returns false. The caller
     * has already handled the empty case.
     */
    public static boolean isAllQuestionMarks(String input) {
        // Check if the string contains only question marks and whitespace
        return input.matches("^[\\s?]+$");
    }

    /**
     * Example: 12-Apr-24,"P","Sale",250.00,,\n"(No. :15)", matches, and the newline is removed,
     * giving one line. A one-digit day or an amount such as 250.5 does not match, and the text is
     * left as it is.
     */
    public static String reformatString(String input) {
        // Define a regex pattern to match a daybook entry whose voucher number is on the next line
        String pattern = "(\\d{2}-[A-Za-z]{3}-\\d{2},\"[^\"]+\",\"[^\"]+\",-?\\d+\\.\\d{2},,\\n\"\\(No\\. :\\d+\\)\",)";

        // Compile the pattern
        Pattern r = Pattern.compile(pattern);

        // Create a matcher with the input string
        Matcher m = r.matcher(input);

        // Create a StringBuffer to store the result
        StringBuffer result = new StringBuffer();

        // Iterate over the matches and remove the newline characters from matched lines
        while (m.find()) {
            // Append the matched group without the newline characters
            m.appendReplacement(result, Matcher.quoteReplacement(m.group(1).replace("\n", "")));
        }

        // Append the rest of the input
        m.appendTail(result);

        // Return the reformatted string
        return result.toString();
    }

    /**
     * Accepts a one- or two-digit day and a signed, optionally decimal value in either amount
     * column, with both allowed to be empty. For example, 5-Apr-24,"P","Rcpt",,-300,\n"(No. :8)",
     * is joined. Any text the strict pattern matches also matches here.
     */
    public static String reformatStringLoose(String input) {
        String pattern = "(\\d{1,2}-[A-Za-z]{3}-\\d{2},\"[^\"]+\",\"[^\"]+\",-?\\d*\\.?\\d*,-?\\d*\\.?\\d*,\\n\"\\(No\\. :\\d+\\)\",)";

        // Compile the pattern
        Pattern r = Pattern.compile(pattern);

        // Create a matcher with the input string
        Matcher m = r.matcher(input);

        // Create a StringBuffer to store the result
        StringBuffer result = new StringBuffer();

        // Iterate over the matches and remove the newline characters from matched lines
        while (m.find()) {
            // Append the matched group without the newline characters
            m.appendReplacement(result, Matcher.quoteReplacement(m.group(1).replace("\n", "")));
        }

        // Append the rest of the input
        m.appendTail(result);

        // Return the reformatted string
        return result.toString();
    }

    /**
     * Each line of the repaired text becomes a DayBook. The full voucher is then fetched by number
     * and type and uploaded, so there is one Tally request and at most one queue message per line.
     */
    public void extractData(String input) {

        // Masters are reloaded on every call, so aliases added in Tally since the last run are
        // picked up.
        getTallyMastersWithAlias();

        List<DayBook> dayBooks = new ArrayList<>();
        String[] lines = input.split("\n");
        if (lines.length > 0) {
            FAVoucherType.with_parents();
        }
        for (String line : lines) {
            String[] fields = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"); // commas outside double quotes
            // A line without date, party and type, such as a blank or a second "(No. :" line, is no entry
            if (fields.length < 3) continue;
            DayBook dayBook = new DayBook();
            dayBook.setDate(fields[0].trim());
            // Quotes are stripped from party and type; the type then goes through the DayBook
            // setType mapping of abbreviations.
            dayBook.setAccount(fields[1].replaceAll("\"", "").trim());
            dayBook.setType(fields[2].replaceAll("\"", "").trim());
            String raw_vch = "";

            // Six fields are date, party, type, debit, credit and number. A non-empty debit wins
            // over credit. AmtWithoutSign removes the minus, so -1200.00 is stored as debit
            // -1200.00 and as 1200.00.
            if (fields.length == 6) {
                if (!fields[3].isEmpty()) {
                    dayBook.setDebitAmt(fields[3].trim());
                    dayBook.setAmtWithoutSign(fields[3].trim().replace("-", ""));
                } else if (!fields[4].isEmpty()) {
                    dayBook.setCreditAmt(fields[4].trim());
                    dayBook.setAmtWithoutSign(fields[4].trim().replace("-", ""));
                }
                raw_vch = fields[5].trim();
            } else if (fields.length == 5) {
                if (!fields[3].isEmpty()) {
                    dayBook.setAmtWithoutSign(fields[3].trim().replace("-", ""));
                }
                raw_vch = fields[4].trim();
            }
            // "(No. :" is six characters, so "(No. :15)" gives substring(6, length - 1), which
            // trimmed is 15. Any other form, including the empty string left when there were fewer
            // than five fields, is kept as it is and only prints a blank line.
            String vchNo = raw_vch.replaceAll("\"", "");
            if (vchNo.startsWith("(No. :") && vchNo.endsWith(")")) {
                vchNo = vchNo.substring(6, vchNo.length() - 1).trim();
            } else {
                System.out.println();
            }

            dayBook.setVchNo(vchNo);
            dayBooks.add(dayBook);

            HashMap<String, String> daybook_param = new HashMap<>() {
                {
                    put("vchNo", dayBook.getVchNo());
                    put("type", dayBook.getType());
                    put("formattype", "XML");
                }
            };
            // The voucher number and the expanded type name are the only keys for the lookup.
            String requestxml = new RequestXMLServiceImpl().get("Single Voucher By VchNo", daybook_param);
            String response = TallyIOUtils.getTallyResponseAsString(requestxml);

            gstrInvoicesDao extracted_data = FetchTallyVouchers.fetch(response, dayBook.getType(), dayBook.getVchNo());

            if (extracted_data != null) {
                generateJSONAndUpload(extracted_data);                
            }
            
            System.out.println();

        }
        
    }

    /**
     * Sends five master requests and replaces all five static collections in turn. Any caller of
     * generateJSONAndUpload must run this first.
     */
    private static void getTallyMastersWithAlias() {

        //ledger alias
        ledgers_alias_map = new HashMap<>();
        List<Object> ledger_cols_values_alias = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Alias", new XMLParam()))), "RESULTDATA"), "COL");
        for (Object selected_col_values : ledger_cols_values_alias) {

            // A bare String column is a ledger with no alias value. Padding it with "0" maps it to
            // 0 rather than null.
            if (selected_col_values instanceof String) {
                selected_col_values = new LinkedList<>(Arrays.asList(selected_col_values, "0"));
            }
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                // putIfAbsent maps a new name to null, and a valid number then overwrites it, so
                // for duplicate names the last numeric alias wins.
                ledgers_alias_map.putIfAbsent(ledger_name, null);
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    // Values that fail the regex, or pass it but do not fit an int, leave the
                    // entry as it was. The NumberFormatException is swallowed.
                    if (FAUtils.isValidNumberUsingRegex(qvalue)) {
                        try {
                            ledgers_alias_map.put(ledger_name, Integer.parseInt(qvalue));
                        } catch (NumberFormatException e) {

                        }
                    }
                }
            }
        }

        //item alias
        item_alias_map = new HashMap<>();
        // Built the same way as the ledger map. Items that end up mapped to null or 0 are treated
        // as unknown products at upload time.
        List<Object> item_cols_values_alias = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Item Alias", new XMLParam()))), "RESULTDATA"), "COL");
        for (Object selected_col_values : item_cols_values_alias) {
            if (selected_col_values instanceof String) {
                selected_col_values = new LinkedList<>(Arrays.asList(selected_col_values, "0"));
            }
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String item_name = (String) values.get(0);
                item_alias_map.putIfAbsent(item_name, null);
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    if (FAUtils.isValidNumberUsingRegex(qvalue)) {
                        try {
                            item_alias_map.put(item_name, Integer.parseInt(qvalue));
                        } catch (NumberFormatException e) {

                        }
                    }
                }
            }
        }

        //discount ledgers
        discount_ledgers = new ArrayList<>();
        List<Object> ledger_cols_values_discount = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Discount Ledgers", new XMLParam()))), "RESULTDATA"), "COL");
        // Only plain String columns are taken as ledger names; list-shaped columns are ignored.
        for (Object selected_col_values : ledger_cols_values_discount) {
            if (selected_col_values instanceof String) {
                discount_ledgers.add((String) selected_col_values);
            }
        }

        //tax ledgers
        tax_ledgers = new ArrayList<>();
        List<Object> ledger_cols_values_tax = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Tax Ledgers", new XMLParam()))), "RESULTDATA"), "COL");
        for (Object selected_col_values : ledger_cols_values_tax) {
            if (selected_col_values instanceof String) {
                tax_ledgers.add((String) selected_col_values);
            }
        }

        //warehouse alias
        warehouse_map = new HashMap<>();
        XMLParam request_cols = new XMLParam();

        LinkedHashMap<String, String> hsn_map = new LinkedHashMap<>();
        String godown_xml = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Godown", request_cols));
        Map<String, Object> godown_data = ToObject.toObject(godown_xml);
        List<Object> godown_matches = ToObject.super_search(ToObject.super_search(godown_data, "COLLECTION"), "GODOWN");
        List<Object> godown = new ArrayList<>();
        // Expects at least one GODOWN match. The first match is either a list of godowns or a
        // single godown map, and both are normalised into one list.
        Object firstItem = godown_matches.get(0);

        if (firstItem instanceof List) {
            godown = (List<Object>) firstItem;
        } else if (firstItem instanceof Map) {
            godown.add(firstItem);
        }
        for (Object selected_item : godown) {
            try {
                // Only HashMap entries are read. An exception on one godown is printed and the
                // loop moves on to the next.
                if (selected_item instanceof HashMap) {

                    List<Object> name_list = ToObject.hashMapper_search_map((Map) selected_item, "NAME", new ArrayList<>());
                    List<Object> language_list = ToObject.hashMapper_search_map((Map) selected_item, "LANGUAGENAME.LIST", new ArrayList<>());

                    String name = "";
                    String alias = "";
                    if (name_list.size() > 0) {
                        // When several names are found, the last one wins. A list-shaped name
                        // contributes its first element.
                        for (int i = 0; i < name_list.size(); i++) {
                            if (name_list.get(i) instanceof String) {
                                name = name_list.get(i).toString();
                            }
                            if (name_list.get(i) instanceof LinkedList) {
                                LinkedList values = (LinkedList) name_list.get(i);
                                name = (String) values.get(0);
                            }
                        }
                    }
                    // Looks through LANGUAGENAME.LIST entries for a NAME list with at least two
                    // elements and takes the second as the alias. A godown with a single name
                    // keeps "".
                    if (alias != null && alias.length() == 0) {
                        if (language_list.size() > 0) {
                            for (int i = 0; i < language_list.size(); i++) {
                                if (language_list.get(i) instanceof HashMap) {
                                    Object nameListObject = ((java.util.HashMap) language_list.get(i)).get("NAME.LIST");
                                    Object nameObject = ((java.util.HashMap) nameListObject).get("NAME");
                                    if (nameObject instanceof LinkedList) {
                                        LinkedList<String> names = (LinkedList<String>) nameObject;
                                        if (names.size() > 1) {
                                            alias = names.get(1);
                                        }
                                    }
                                }
                            }
                        }

                    }
                    // A repeated godown name overwrites the earlier alias.
                    warehouse_map.put(name, alias);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the voucher JSON, wraps it in an envelope with the token and sends it to the queue.
     * It reads the static maps and lists, so masters must be loaded before any call.
     */
    private void generateJSONAndUpload(gstrInvoicesDao extractedData) {

        boolean contains_non_fa_products = false;

        // The token is fetched once, when empty, and then reused for every later message.
        if (FAGlobal.token.isEmpty()) {
            FAGlobal.token = new Token().getToken();
        }

        Object company_id = FAGlobal.companyId;
        
        JSONObject voucherJSON = new JSONObject();
        voucherJSON.put("companyId", company_id);
        voucherJSON.put("distributorId", FAGlobal.distributor_id);
        voucherJSON.put("dataType", "transaction");
        voucherJSON.put("entityType", extractedData.getVoucher_type());
        // JSONObject.NULL writes an explicit JSON null, so faId is present in the message rather
        // than left out.
        voucherJSON.put("faId", JSONObject.NULL);
        voucherJSON.put("tallyCode", extractedData.getGuid());
        voucherJSON.put("invoiceNo", extractedData.getVoucher_number());
        voucherJSON.put("createdAt", extractedData.getDate());

        // Any is_cancelled value other than "Yes" (any case) counts as live. A cancelled voucher
        // carries only the header fields plus isCancelled.
        if (!(extractedData.is_cancelled.equalsIgnoreCase("Yes"))) {

            voucherJSON.put("isCancelled", "No");
            voucherJSON.put("deliveryByDate", extractedData.getDate());
            voucherJSON.put("buyerFirmName", extractedData.getParty_ledger_name());

            Integer buyerId = ledgers_alias_map.get(extractedData.getParty_ledger_name());
            
            // For payment_collection, the buyer comes from the ledger that
            // getLedgerWithProperAlias picks from the alias map, not from the party ledger.
            if (extractedData.voucher_type.equals("payment_collection")) {
                buyerId = ledgers_alias_map.get(extractedData.getLedgerWithProperAlias(ledgers_alias_map));
            }
            // An unknown ledger and a ledger with a non-numeric alias both send buyerId 0.
            if (buyerId != null) {
                voucherJSON.put("buyerId", buyerId);
            } else {
                voucherJSON.put("buyerId", 0);
            }

            // The discount is split evenly over all items, including ones skipped later for
            // lacking an alias, and rounded HALF_UP to two places. For example, 100.00 over 3
            // items gives 33.33 each.
            BigDecimal total_discountAmount = extractedData.getTotalDiscountAmount(discount_ledgers);
            BigDecimal itemDiscount = BigDecimal.ZERO;
            // With no items, itemDiscount stays zero, so there is no division by zero.
            if (extractedData.getItems_in_invoice().size() > 0) {
                itemDiscount = total_discountAmount.divide(new BigDecimal(extractedData.getItems_in_invoice().size()), 2, RoundingMode.HALF_UP);
            }

            BigDecimal total_tax = extractedData.getTotalTaxAmount(tax_ledgers);

            // totalValue starts as the party ledger amount. It is replaced by totalNetValue below
            // when any item lacks an alias.
            voucherJSON.put("totalValue", extractedData.getAmountByLedgerName(extractedData.getParty_ledger_name()));
            voucherJSON.put("buyerState", extractedData.getPlace_of_supply());
            voucherJSON.put("buyerShippingAddress", extractedData.getPlace_of_supply());
            voucherJSON.put("buyerBillingAddress", extractedData.getPlace_of_supply());
            voucherJSON.put("buyerGstin", extractedData.getParty_party_gstin());
            voucherJSON.put("totalPrimaryDiscountValue", extractedData.getAmountByLedgerName("totalPrimaryDiscountValue"));
            voucherJSON.put("totalSecondaryDiscountValue", extractedData.getAmountByLedgerName("totalSecondaryDiscountValue"));
            voucherJSON.put("totalCashDiscountValue", total_discountAmount); // total of the discount ledgers
            voucherJSON.put("totalTradeDiscountValue", extractedData.getAmountByLedgerName("totalTradeDiscountValue"));
            voucherJSON.put("tcsValue", extractedData.getAmountByLedgerName("tcsValue"));
            voucherJSON.put("totalFreightCharge", extractedData.getAmountByLedgerName("totalFreightCharge"));

            JSONArray items = new JSONArray();

            BigDecimal totalGrossValue = new BigDecimal(0);
            BigDecimal totalNetValue = new BigDecimal(0);
            BigDecimal totalIgstValue = new BigDecimal(0);
            BigDecimal totalCgstValue = new BigDecimal(0);
            BigDecimal totalSgstValue = new BigDecimal(0);
            BigDecimal totalUtgstValue = new BigDecimal(0);
            BigDecimal totalCessValue = new BigDecimal(0);

            for (int i = 0; i < extractedData.getItems_in_invoice().size(); i++) {
                JSONObject item = new JSONObject();

                daoInvoiceItem daoInvoiceItem = extractedData.getItems_in_invoice().get(i);
                daoInvoiceItem.setDiscount(itemDiscount);
                // Same-state items get a zero IGST percent, and other items get zero SGST and
                // CGST. This is set before any percent or value is put into the JSON.
                if (daoInvoiceItem.is_same_state) {
                    daoInvoiceItem.setIgst_percent(BigDecimal.ZERO);
                } else {
                    daoInvoiceItem.setSgst_percent(BigDecimal.ZERO);
                    daoInvoiceItem.setCgst_percent(BigDecimal.ZERO);
                }
                Integer itemalias = item_alias_map.get(daoInvoiceItem.getName());
                // Items with a null or 0 alias are left out of the item array and the totals, and
                // the voucher gets a remark instead.
                if (itemalias != null && itemalias != 0) {
                    item.put("productId", item_alias_map.get(daoInvoiceItem.getName()));
                    item.put("name", daoInvoiceItem.getName());
                    item.put("hsnCode", daoInvoiceItem.getHsn_code());
                    item.put("unit", daoInvoiceItem.getUom());
                    item.put("cgst", daoInvoiceItem.getCgst_percent());
                    item.put("cgstPercent", daoInvoiceItem.getCgst_percent());
                    item.put("cgstValue", daoInvoiceItem.getCGSTValue());
                    item.put("sgst", daoInvoiceItem.getSgst_percent());
                    item.put("sgstPercent", daoInvoiceItem.getSgst_percent());
                    item.put("sgstValue", daoInvoiceItem.getSGSTValue());
                    item.put("igst", daoInvoiceItem.getIgst_percent());
                    item.put("igstPercent", daoInvoiceItem.getIgst_percent());
                    item.put("igstValue", daoInvoiceItem.getIGSTValue());
                    item.put("utgst", daoInvoiceItem.getUtgst_percent());
                    item.put("utgstPercent", daoInvoiceItem.getUtgst_percent());
                    item.put("utgstValue", daoInvoiceItem.getUTGSTValue());
                    item.put("cess", daoInvoiceItem.getCess_percent());
                    item.put("cessPercent", daoInvoiceItem.getCess_percent());
                    item.put("cessValue", daoInvoiceItem.getCessValue());
                    item.put("gstValue", daoInvoiceItem.getGSTValue());
                    item.put("gstPercent", daoInvoiceItem.getGSTPercent());
                    // The single rate is sent as mrp, ptr, ptd and ptSuperStockist alike.
                    item.put("mrp", daoInvoiceItem.getRate());
                    item.put("ptr", daoInvoiceItem.getRate());
                    item.put("ptd", daoInvoiceItem.getRate());
                    item.put("ptSuperStockist", daoInvoiceItem.getRate());
                    item.put("mrpBatch", daoInvoiceItem.getMrpBatch());
                    item.put("description", daoInvoiceItem.getDescription());
                    item.put("grossValue", daoInvoiceItem.getGrossValue());
                    item.put("netValue", daoInvoiceItem.getNetValue());
                    // Item total is net plus GST. For example, net 1000 and GST 180 give 1180.
                    item.put("totalValue", daoInvoiceItem.getNetValue().add(daoInvoiceItem.getGSTValue()));
                    item.put("quantity", daoInvoiceItem.getQtyBigDecimal());
                    item.put("secondaryDiscountValue", "0");
                    item.put("primaryDiscountValue", "0");
                    item.put("cashDiscountValue", itemDiscount);
                    item.put("tradeDiscountValue", "0");
                    // org.json removes the key when the value is null, so an unknown godown sends
                    // no warehouseErpId.
                    item.put("warehouseErpId", warehouse_map.get(daoInvoiceItem.getGodown()));

                    // Totals add up only the included items, so they can be less than the full
                    // voucher.
                    totalGrossValue = totalGrossValue.add(daoInvoiceItem.getGrossValue());
                    totalNetValue = totalNetValue.add(daoInvoiceItem.getNetValue());
                    totalIgstValue = totalIgstValue.add(daoInvoiceItem.getIGSTValue());
                    totalCgstValue = totalCgstValue.add(daoInvoiceItem.getCGSTValue());
                    totalSgstValue = totalSgstValue.add(daoInvoiceItem.getSGSTValue());
                    totalUtgstValue = totalUtgstValue.add(daoInvoiceItem.getUTGSTValue());
                    totalCessValue = totalCessValue.add(daoInvoiceItem.getCessValue());

                    items.put(item);
                } else {
                    contains_non_fa_products = true;
                    voucherJSON.put("remark", "invoice contains non fa products in tally");
                }
            }
            
            voucherJSON.put("totalCGST", totalCgstValue);
            voucherJSON.put("totalSGST", totalSgstValue);
            voucherJSON.put("totalIGST", totalIgstValue);
            voucherJSON.put("totalUTGST", totalUtgstValue);
            voucherJSON.put("totalCess", totalCessValue);
            // totalGST comes from the tax ledgers, while the per-type totals come from the items,
            // so the two can differ.
            voucherJSON.put("totalGST", total_tax); // total of the tax ledgers
            voucherJSON.put("totalNetValue", totalNetValue);
            voucherJSON.put("totalGrossValue", totalGrossValue);
            if (contains_non_fa_products) {
                voucherJSON.put("totalValue", totalNetValue);
            }
            voucherJSON.put("item", items);
            
        }
        else{
           voucherJSON.put("isCancelled", "Yes"); 
        }
        
        // Adds keys for each voucher type. For purchase_order and credit_note, the party moves
        // from buyerFirmName to sellerFirmName. The has check covers cancelled vouchers, which
        // never got buyerFirmName.
        switch (extractedData.getVoucher_type()) {
            case "invoice":
                break;
            case "sales_order":
                voucherJSON.put("soCode", extractedData.getVoucher_number()); 
                break;
            case "purchase_order":
                if(voucherJSON.has("buyerFirmName")){
                    voucherJSON.remove("buyerFirmName");
                }                
                voucherJSON.put("poDate", extractedData.getDate());
                voucherJSON.put("poCode", extractedData.getVoucher_number());
                voucherJSON.put("sellerFirmName", extractedData.getParty_ledger_name());
                break;
            case "credit_note":
                if(voucherJSON.has("buyerFirmName")){
                    voucherJSON.remove("buyerFirmName");
                }                
                voucherJSON.put("creditNoteIds", extractedData.getVoucher_number());
                voucherJSON.put("sellerFirmName", extractedData.getParty_ledger_name());
                break;
            case "debit_note":
                voucherJSON.put("debitNoteIds", extractedData.getVoucher_number());
                break;
            case "purchase_invoice":
                break;
            case "payment_collection":
                break;
            default:
        }
        
        // The envelope repeats the ids and carries the token. Its entityType uses
        // getVoucher_type_FA_name, while the inner data uses getVoucher_type.
        JSONObject messageJSON = new JSONObject();
        messageJSON.put("token", FAGlobal.token);
        messageJSON.put("distributorId", FAGlobal.distributor_id);
        messageJSON.put("companyId", company_id);
        messageJSON.put("dataType", "transaction");
        messageJSON.put("entityType", extractedData.getVoucher_type_FA_name());
        messageJSON.put("tallyCode", extractedData.getGuid());
        messageJSON.put("data", voucherJSON);

        // Copy for the console with the token masked
        JSONObject loggedJSON = new JSONObject(messageJSON.toString());
        loggedJSON.put("token", "***");
        System.out.println(loggedJSON.toString(4));

        // A queue client is obtained for each message, from the connection string and queue name
        // in FAGlobal.
        QueueClient queue = AzureQueue.getQueue(FAGlobal.queueConString_tallyListener, FAGlobal.queueName_tallyListener);
        // The bytes are UTF-8 before Base64 encoding.
        String message = Base64.getEncoder().encodeToString(messageJSON.toString().getBytes(StandardCharsets.UTF_8));
        // The send result is used only for the log lines below.
        SendMessageResult sendMessageResult = queue.sendMessage(message);
        
        System.out.println(extractedData.getVoucher_type_FA_name() + " -> " + extractedData.getVoucher_number());
        // Only the copy with the masked token is printed, never messageJSON itself.
        System.out.println("sync_response: " + loggedJSON + "\nSync. Resp ID: " + sendMessageResult.getMessageId() + "\tSync. Response InsertionTime: " + sendMessageResult.getInsertionTime() + "\n");
                
        
   
    }

    /**
     * Builds a map keyed by ledger name from the Live Ledger Guid columns. The DayBook(String)
     * constructor first stores the name in guid, and a second column, when present, replaces it
     * with the real guid.
     */
    public void upload() {
        LinkedHashMap<String, DayBook> ledgers_map = new LinkedHashMap<>();
        List<Object> ledger_cols_values_guid = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Guid", new XMLParam()))), "RESULTDATA"), "COL");
        for (Object selected_col_values : ledger_cols_values_guid) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new DayBook(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    DayBook ledger = ledgers_map.get(ledger_name);
                    ledger.setGuid(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }
        }
    }

    @Data
    @NoArgsConstructor
    public class DayBook {

        /**
         * Every field starts as "", so unset amounts and numbers read as empty strings, not null.
         */
        String guid = "", date = "", account = "", type = "", debitAmt = "", creditAmt = "", AmtWithoutSign = "", vchNo = "";

        /**
         * The argument is stored in guid. The upload method passes a ledger name here.
         */
        public DayBook(String guid) {
            this.guid = guid;
        }

        // Expands the abbreviated voucher type names of the daybook export
        public void setType(String type) {
            // Only whole-string, case-insensitive matches are replaced; for example, "Rcpt"
            // becomes "Receipt". Any other value, including full names, is stored unchanged.
            if (type.equalsIgnoreCase("Sale")) {
                type = "Sales";
            }
            if (type.equalsIgnoreCase("Purc Order")) {
                type = "Purchase Order";
            }
            if (type.equalsIgnoreCase("C/Note")) {
                type = "Credit Note";
            }
            if (type.equalsIgnoreCase("D/Note")) {
                type = "Debit Note";
            }
            if (type.equalsIgnoreCase("Sales Ordr")) {
                type = "Sales Order";
            }
            if (type.equalsIgnoreCase("Purc")) {
                type = "Purchase";
            }
            if (type.equalsIgnoreCase("Pymt")) {
                type = "Payment";
            }

            if (type.equalsIgnoreCase("Rcpt")) {
                type = "Receipt";
            }
            this.type = type;
        }

    }
}
