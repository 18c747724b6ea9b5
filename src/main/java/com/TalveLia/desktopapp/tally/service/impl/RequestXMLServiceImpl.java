/*
 * Builds request XML strings from classpath templates. Every get call first turns a name into a
 * template path through the getPath switch. The one-argument form returns the raw template text.
 * The other forms stamp the currently selected company onto their argument, except for two
 * company-listing reports, and then pass it to render, which fills the Mustache template from that
 * object. CurrentProperties supplies the company name and the XML logging switch. Failures are
 * printed or shown in a dialog and reach callers as a null return.
 */
package com.TalveLia.desktopapp.tally.service.impl;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.models.Voucher;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.RequestXMLService;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;

public class RequestXMLServiceImpl implements RequestXMLService {

    /**
     * One factory serves every render call; DefaultMustacheFactory caches compiled templates by
     * name, so a repeated template is compiled only once per service instance.
     */
    private MustacheFactory mf = new DefaultMustacheFactory();

    @Override
    public String get(String report_name) {
        // The leading slash makes the path absolute on the classpath. If getPath returns null, the
        // concatenation yields "/null", which is looked up like any other name.
        try (final InputStream inputStream = getClass().getResourceAsStream("/" + getPath(report_name))) {
            final StringWriter writer = new StringWriter();
            // Reads the template bytes as UTF-8, so the text is returned exactly as written
            // without any Mustache substitution.
            IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8);
            return writer.toString();
        } catch (IOException | NullPointerException e) {
            // A null stream (unknown name or missing file) makes the copy throw NullPointerException.
            e.printStackTrace();
            // Callers must check for null; it is the only signal that the name was unknown or the
            // resource could not be read.
            return null;
        } // try-catch block
    } // get() method

    @Override
    public String get(String report_name, XMLParam xmlParam) {
        // The two company-listing reports keep whatever company name the caller set. For example,
        // "Live Ledger" gets CurrentProperties.selected_company, while "Live Company" is left
        // untouched. Calling this with a null report_name throws NullPointerException here.
        if (!report_name.equals("Live Company") && !report_name.equals("Live Company Group")) {
            xmlParam.setCompany_name(CurrentProperties.selected_company);
        } // if()
        String path = getPath(report_name);
        // Nothing returns early here; the null path still goes to render, where any exception is
        // caught and turned into a null result.
        if (path == null) {
            System.out.println("Invalid Template Name: " + report_name);
        } // if()
        return render(path, xmlParam);
    } // get() method

    @Override
    public String get(String template_name, Map params) {
        // This writes into the caller's map, replacing any existing company_name entry. The map
        // must accept put, or this line throws before anything is rendered.
        params.put("company_name", CurrentProperties.selected_company);
        return render(getPath(template_name), params);
    } // get() method

    @Override
    public String get(String template_name, Voucher voucher) {
        // This changes the caller's Voucher object, so its company name stays set to the selected
        // company after the call returns.
        voucher.setCompany_name(CurrentProperties.selected_company);
        return render(getPath(template_name), voucher);
    } // get() method

    /**
     * Compiles the template at xml_path through the shared factory and executes it with object as
     * the data scope. Each returned string is the fully rendered XML. A null result means the
     * template was not found, compilation failed, or rendering or logging threw.
     */
    public String render(String xml_path, Object object) {
        try {
            Mustache mustache = mf.compile(xml_path);
            // If compile yields null, the user sees an "Invalid Report Name" dialog, and control
            // falls through to the null return below.
            if (mustache != null) {
                StringWriter writer = new StringWriter();
                // execute writes the rendered text into the StringWriter and returns that writer;
                // flush can throw IOException, which is handled by the first catch clause.
                mustache.execute(writer, object).flush();
                String resultXml = writer.toString();
                // Logging turns on for "on" in any letter case, such as "ON" or "On". If logxml is
                // null, this call throws, and the general catch makes render return null.
                if (CurrentProperties.logxml.equalsIgnoreCase("on")) {
                    System.out.println(resultXml);
                } // if()
                return resultXml;
            } else {
                JOptionPane.showMessageDialog(null, "Invalid Report Name");
            } // if-else block
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        } // try-catch block
        // This return is reached only after the dialog branch or a caught exception.
        return null;
    } // render() method

    /**
     * Maps a report or template name to a classpath-relative template path by exact,
     * case-sensitive match. For example, "Live Ledger" gives templates/live/ledger.xml, but "live
     * ledger" falls to the default and gives null. A null name makes the switch throw
     * NullPointerException. Keys are not derived from file names, so each pair must be kept in
     * step with the resources by hand.
     */
    private String getPath(String report_name) {
        switch (report_name) {
            case "LIC":
                return "templates/lic.xml";
            case "add_new_group":
                return "templates/add_new_group.xml";
            case "add_new_ledger":
                return "templates/add_new_ledger.xml";
            case "update_ledger_gst":
                return "templates/update_ledger_gst.xml";
            case "update_item_hsn_prime":
                return "templates/update_item_hsn_prime.xml";
            case "update_item_hsn_erp":
                return "templates/update_item_hsn_erp.xml";
            case "add_new_item":
                return "templates/add_new_item.xml";
            case "alt_item":
                return "templates/alter/alter_item.xml";
            case "alt_godown":
                return "templates/alter/alter_godown.xml";
            case "alt_ledger":
                return "templates/alter/alter_ledger.xml";
            case "add_new_unit":
                return "templates/add_new_unit.xml";
            case "add_default_unit":
                return "templates/add_default_unit.xml";
            case "add_new_godown":
                return "templates/add_new_godown.xml";
            case "Stats":
                return "templates/stats.xml";
            case "Live Stats":
                return "templates/live/statistics.xml";
            case "Live Company":
                return "templates/live/company.xml";
            case "Live Company Number":
                return "templates/live/company_number.xml";
            case "Live Company Group":
                return "templates/live/company_group.xml";
            case "Live Group":
                return "templates/live/group.xml";
            case "Live Ledger":
                return "templates/live/ledger.xml";
            case "Live Ledger For Excel":
                return "templates/live/ledger_for_excel.xml";
            case "Live Item For Excel":
                return "templates/live/item_for_excel.xml";
            // "Live Ledger With GST" and "Live Ledger Gst" are separate keys leading to different
            // templates, so their spelling must match exactly.
            case "Live Ledger With GST":
                return "templates/live/ledger_gst.xml";
            case "Live Primary Group":
                return "templates/live/primary_group.xml";
            case "Live Voucher Type":
                return "templates/live/voucher_type.xml";
            case "Live Voucher Type Details":
                return "templates/live/voucher_type_details.xml";
            case "update_voucher_type":
                return "templates/update_voucher_type.xml";
            case "add_new_voucher_type":
                return "templates/add_new_voucher_type.xml";
            case "Live Item":
                return "templates/live/item.xml";
            case "Live Item by Alias":
                return "templates/live/item_by_alias.xml";
            case "Live Unit":
                return "templates/live/unit.xml";
            case "add_new_transaction_voucher":
                return "templates/add_new_transaction_voucher.xml";
            case "add_new_voucher_payment":
                return "templates/add_new_voucher_payment.xml";
            case "add_new_voucher_receipt":
                return "templates/add_new_voucher_receipt.xml";
            case "add_new_voucher_contra":
                return "templates/add_new_voucher_contra.xml";
            case "add_new_voucher_journal":
                return "templates/add_new_voucher_journal.xml";
            // Here the key and the file name differ: the sales keys point to the pharma templates,
            // and the plain purchase key points to the pharma2 file.
            case "add_new_voucher_sales_new":
                return "templates/add_new_voucher_sales_pharma_new.xml";
            case "add_new_voucher_sales_new2":
                return "templates/add_new_voucher_sales_pharma_new2.xml";
            case "add_new_single_voucher_sales":
                return "templates/voucher/add_new_single_voucher_sales.xml";
            case "add_new_single_voucher_purchase":
                return "templates/voucher/add_new_single_voucher_purchase.xml";
            case "add_new_voucher_sales_einvoice":
                return "templates/add_new_voucher_sales_einvoice.xml";
            case "add_new_voucher_purchase":
                return "templates/add_new_voucher_purchase_pharma2.xml";
            case "add_new_voucher_purchase_multiple":
                return "templates/add_new_voucher_purchase_pharma2_multiple.xml";
            case "daybook":
                return "templates/live/daybook.xml";
            case "Single Voucher By VchNo":
                return "templates/live/single_voucher_by_vchno.xml";
            case "Single Voucher By MasterId":
                return "templates/live/single_voucher_by_masterid.xml";
            case "Single Voucher By GUID":
                return "templates/live/single_voucher_by_guid.xml";
            case "Live Ledger Name":
                return "templates/ledger/ledger_name.xml";
            case "Live Ledger Guid":
                return "templates/ledger/ledger_guid.xml";
            case "Live Ledger Alias":
                return "templates/ledger/ledger_alias.xml";
            case "Live Ledger Alias ERP":
                return "templates/erp9/live_ledger_alias_erp.xml";
            case "Live Item Alias ERP":
                return "templates/erp9/live_item_alias_erp.xml";
            case "Live Ledger Alterid":
                return "templates/ledger/ledger_alterid.xml";
            case "Live Ledger Address1":
                return "templates/ledger/ledger_address1.xml";
            case "Live Ledger Address2":
                return "templates/ledger/ledger_address2.xml";
            case "Live Ledger Address3":
                return "templates/ledger/ledger_address3.xml";
            case "Live Ledger Address4":
                return "templates/ledger/ledger_address4.xml";
            case "Live Ledger Address5":
                return "templates/ledger/ledger_address5.xml";
            case "Live Ledger Pincode":
                return "templates/ledger/ledger_pincode.xml";
            case "Live Ledger MailingName":
                return "templates/ledger/ledger_mailingname.xml";
            case "Live Ledger BillCreditPeriod":
                return "templates/ledger/ledger_billcreditperiod.xml";
            case "Live Ledger Country":
                return "templates/ledger/ledger_country.xml";
            case "Live Ledger Gst":
                return "templates/ledger/ledger_gst.xml";
            case "Live Ledger Gst Prime 4":
                return "templates/ledger/ledger_gst_prime_4.xml";
            case "Live Ledger Mobile":
                return "templates/ledger/ledger_mobile.xml";
            case "Live Ledger Openingbalance":
                return "templates/ledger/ledger_openingbalance.xml";
            case "Live Ledger Parent":
                return "templates/ledger/ledger_parent.xml";
            case "Live Ledger Regtype":
                return "templates/ledger/ledger_regtype.xml";
            case "Live Ledger State":
                return "templates/ledger/ledger_state.xml";
            case "Live Company State":
                return "templates/ledger/company_state.xml";
            case "Live Ledger GST Prime 3":
                return "templates/ledger/prime3/ledger_gstin.xml";
            case "Live Item Name":
                return "templates/item/item_name.xml";
            case "Live Item Guid":
                return "templates/item/item_guid.xml";
            case "Live Item Baseunit":
                return "templates/item/item_baseunit.xml";
            case "Live Item Description":
                return "templates/item/item_description.xml";
            case "Live Item Opening_balance":
                return "templates/item/item_opening_balance.xml";
            case "Live Item Opening_rate":
                return "templates/item/item_opening_rate.xml";
            case "Live Item Alias":
                return "templates/item/item_alias.xml";
            case "Live HSN":
                return "templates/item/hsn.xml";
            case "GUID":
                return "templates/live/guid.xml";
            case "ledger_primary_group":
                return "templates/live/ledger_primary_group.xml";
            case "Voucher Type With Parent":
                return "templates/live/voucher_type_with_parent.xml";
            case "cancel_voucher":
                return "templates/voucher_cancel.xml";
            case "delete_voucher":
                return "templates/delete/voucher_delete.xml";
            case "Godown":
                return "templates/item/godown.xml";
            case "Live Godown Guid":
                return "templates/godown_guid.xml";
            case "add_new_item_multi":
                return "templates/add_new_item_multi.xml";
            case "alter_item_multi":
                return "templates/alter_item_multi.xml";
            case "Live Ledger Buyer Alias":
                return "templates/ledger/ledger_buyer_alias.xml";
            case "Live Ledger Seller Alias":
                return "templates/ledger/ledger_seller_alias.xml";
            case "Live Godown Alias":
                return "templates/godown_alias.xml";
            case "Live Discount Ledgers":
                return "templates/ledger/ledger_discount.xml";
            case "Live Tax Ledgers":
                return "templates/ledger/ledger_tax_ledgers.xml";
            case "Live Item Group":
                return "templates/live/item_group.xml";
            case "Live Ledger Group":
                return "templates/live/ledger_group.xml";
            case "Vouchers By Alter Id":
                return "templates/vch_by_alterid.xml";
            // An unknown name is only logged here. The null it returns is handled differently by
            // each caller: the raw get finds nothing at "/null", and render has to deal with a
            // null path.
            default:
                System.out.println("Invalid Report Name: " + report_name);
                return null;
        } // switch block
    } // getPath() method
} // RequestXMLServiceImpl class ends here
