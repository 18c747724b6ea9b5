/*
 * Carries one employee's payroll voucher: voucher identity and date, employee details, payment
 * instrument and bank data, totals, the period and a list of pay heads. Nearly every member is a
 * plain accessor. The bank name setter is the only one that alters its input. The pay head list
 * starts empty, so callers can add to it without setting it first.
 */
package com.TalveLia.desktopapp.tally.dto.payroll;

import java.util.ArrayList;

public class PayrollVoucher {
    /**
     * Fields have package access, so code in this package can reach them directly. id, employee_id
     * and vouchernumber are ints that default to 0. Every other scalar field is a String that
     * stays null until set, and none of them is parsed or checked here.
     */
    int id;
    int employee_id;
    String voucherdate;
    int vouchernumber;
    String vouchertype;
    String employeename;
    String employeecategory;
    String payrollbank;
    String instrumentdate;
    String instrumentnumber;
    String transactiontype;
    String bankname;
    String accountnumber;
    String ifscode;
    String narration;
    String totalpfesic;
    String netpay;
    String data_sent;
    String month;
    String year;

    /**
     * Each instance gets its own empty list, so a new voucher never starts with another voucher's
     * pay heads; calling setPayHeads_al discards this initial list.
     */
    ArrayList<PayHeadMaster> payHeads_al = new ArrayList<PayHeadMaster>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEmployee_id() {
        return employee_id;
    }

    public void setEmployee_id(int employee_id) {
        this.employee_id = employee_id;
    }

    public String getVoucherdate() {
        return voucherdate;
    }

    public void setVoucherdate(String voucherdate) {
        this.voucherdate = voucherdate;
    }

    public int getVouchernumber() {
        return vouchernumber;
    }

    public void setVouchernumber(int vouchernumber) {
        this.vouchernumber = vouchernumber;
    }

    public String getVouchertype() {
        return vouchertype;
    }

    public void setVouchertype(String vouchertype) {
        this.vouchertype = vouchertype;
    }

    public String getEmployeename() {
        return employeename;
    }

    public void setEmployeename(String employeename) {
        this.employeename = employeename;
    }

    public String getEmployeecategory() {
        return employeecategory;
    }

    public void setEmployeecategory(String employeecategory) {
        this.employeecategory = employeecategory;
    }

    public String getPayrollbank() {
        return payrollbank;
    }

    public void setPayrollbank(String payrollbank) {
        this.payrollbank = payrollbank;
    }

    public String getInstrumentdate() {
        return instrumentdate;
    }

    public void setInstrumentdate(String instrumentdate) {
        this.instrumentdate = instrumentdate;
    }

    public String getInstrumentnumber() {
        return instrumentnumber;
    }

    public void setInstrumentnumber(String instrumentnumber) {
        this.instrumentnumber = instrumentnumber;
    }

    public String getTransactiontype() {
        return transactiontype;
    }

    public void setTransactiontype(String transactiontype) {
        this.transactiontype = transactiontype;
    }

    public String getBankname() {
        return bankname;
    }

    public void setBankname(String bankname) {
        // Replaces every hyphen with a space before storing, so A-B-C is stored as A B C. The
        // argument must not be null, because calling replaceAll on null throws
        // NullPointerException.
        bankname = bankname.replaceAll("-", " ");
        this.bankname = bankname;
    }

    public String getAccountnumber() {
        return accountnumber;
    }

    public void setAccountnumber(String accountnumber) {
        this.accountnumber = accountnumber;
    }

    public String getIfscode() {
        return ifscode;
    }

    public void setIfscode(String ifscode) {
        this.ifscode = ifscode;
    }

    public String getNarration() {
        return narration;
    }

    public void setNarration(String narration) {
        this.narration = narration;
    }

    public String getTotalpfesic() {
        return totalpfesic;
    }

    public void setTotalpfesic(String totalpfesic) {
        this.totalpfesic = totalpfesic;
    }

    public String getNetpay() {
        return netpay;
    }

    public void setNetpay(String netpay) {
        this.netpay = netpay;
    }

    public String getData_sent() {
        return data_sent;
    }

    public void setData_sent(String data_sent) {
        this.data_sent = data_sent;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Returns the stored list itself, so adding or removing pay heads through the result changes
     * this voucher.
     */
    public ArrayList<PayHeadMaster> getPayHeads_al() {
        return payHeads_al;
    }

    /**
     * Keeps the given reference, so later changes the caller makes to that list show up here;
     * passing null leaves the voucher with no list.
     */
    public void setPayHeads_al(ArrayList<PayHeadMaster> payHeads_al) {
        this.payHeads_al = payHeads_al;
    }
}
