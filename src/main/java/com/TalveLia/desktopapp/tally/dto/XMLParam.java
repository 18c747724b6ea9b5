/*
 * Mutable holder of request parameters: a company name, a from/to date pair kept as plain strings,
 * a format type, plus collection type, guid, ledger and voucher type, each with a plain getter and
 * setter that store values as given.
 */
package com.TalveLia.desktopapp.tally.dto;

public class XMLParam {
    private String company_name;
    private String fromdate;
    private String todate;
    /**
     * The initializer runs for every constructor, so each new instance starts with "XML" until
     * setFormattype replaces it.
     */
    private String formattype="XML";
    private String collectiontype;
    private String guid;
    private String ledger;
    private String voucher_type;

    public XMLParam() {
    }

    /**
     * Sets only the date range; company_name and the other fields stay null, and the strings are
     * kept without any format check.
     */
    public XMLParam(String fromdate, String todate) {
        this.fromdate = fromdate;
        this.todate = todate;
    }

    /**
     * Sets only the company, leaving both dates null.
     */
    public XMLParam(String company_name) {
        this.company_name = company_name;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getFromdate() {
        return fromdate;
    }

    public void setFromdate(String fromdate) {
        this.fromdate = fromdate;
    }

    public String getTodate() {
        return todate;
    }

    public void setTodate(String todate) {
        this.todate = todate;
    }

    public String getFormattype() {return formattype;}

    public void setFormattype(String formattype) {this.formattype = formattype;}

    public String getCollectiontype() {
        return collectiontype;
    }

    public void setCollectiontype(String collectiontype) {
        this.collectiontype = collectiontype;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getLedger() {
        return ledger;
    }

    public void setLedger(String ledger) {
        this.ledger = ledger;
    }

    public String getVoucher_type() {
        return voucher_type;
    }

    public void setVoucher_type(String voucher_type) {
        this.voucher_type = voucher_type;
    }
}
