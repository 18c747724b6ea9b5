/*
 * Models one invoice line and derives its money values from it. The constructor and setters parse
 * loosely formatted rate and quantity text, and may split a unit off the rate. The value getters
 * build on each other: gross is quantity times rate, net is gross minus discount, and each tax
 * getter applies its percentage to net. getGSTValue combines those tax amounts, and is_same_state
 * decides which of them can be non-zero.
 */
package com.TalveLia.desktopapp.FA;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@ToString
@EqualsAndHashCode
@Getter
@Setter
public class daoInvoiceItem {
    String name;
    BigDecimal rate;
    /**
     * Kept as text. getQtyBigDecimal and getGrossValue parse it again on every call.
     */
    String qty;
    String amount;
    String accountingAllocation;
    String godown;
    String alias;


    String hsn_code;
    String uom;

    BigDecimal igst_percent;
    BigDecimal sgst_percent;
    BigDecimal cgst_percent;
    BigDecimal utgst_percent;
    BigDecimal cess_percent;

    String mrp;
    String ptd;
    String ptSuperStockist;
    String mrpBatch;
    String description;
    /**
     * A flat amount taken off the gross value, not a percentage.
     */
    BigDecimal discount;

    /**
     * True gives SGST and CGST and forces IGST to zero; false does the reverse. The five-argument
     * constructor sets it to false.
     */
    boolean is_same_state;

    public void setRate(String rate) {
        // A rate such as "12.50/kg" carries its unit after the slash
        if (rate.contains("/")) {
            String[] parts = rate.split("/");
            String rateValue = parts[0].trim();
            String unit = parts[1].trim();
            this.uom = unit;
            this.rate = new BigDecimal(rateValue);
        } else {
            this.rate = new BigDecimal(rate);
        }
    }

    public void setQty(String qty) {
        // Removes every character except digits and dots, so "5 Nos" becomes "5". A failed parse
        // below is only logged, and the cleaned text is stored either way.
        qty = qty.replaceAll("[^0-9.]", "");

        try {
            new BigDecimal(qty);
        } catch (NumberFormatException e) {
            System.out.println("Qty is not a number: " + qty);
        }

        this.qty = qty;
    }

    /**
     * Sets the tax percentages and discount to zero, so the tax getters compare and subtract
     * against zero rather than null.
     */
    public daoInvoiceItem(String name, String rate, String qty, String amount, String accountingAllocation) {
        this.alias = "";
        this.igst_percent = BigDecimal.ZERO;
        this.sgst_percent = BigDecimal.ZERO;
        this.cgst_percent = BigDecimal.ZERO;
        this.utgst_percent = BigDecimal.ZERO;
        this.cess_percent = BigDecimal.ZERO;
        this.mrpBatch = "";
        this.description = "";
        this.discount = BigDecimal.ZERO;
        this.is_same_state = false;

        this.name = name;
        this.qty = qty;
        // Removes every minus sign, so "-250.00" is stored as "250.00". This amount is the
        // fallback value for the gross and net getters.
        this.amount = amount.replace("-" , "");
        this.accountingAllocation = accountingAllocation;

    // Same rate parsing as setRate. If parsing fails, rate stays null, and later arithmetic then
    // falls back to amount.
    try {
            if (rate.contains("/")) {
                String[] parts = rate.split("/");
                String rateValue = parts[0].trim();
                String unit = parts[1].trim();
                this.uom = unit;
                this.rate = new BigDecimal(rateValue);
            } else {
                this.rate = new BigDecimal(rate);
            }
    } catch (NumberFormatException e) {
        System.out.println("Rate is not a number: " + rate);
        }
    }

    public BigDecimal getQtyBigDecimal() {
        try {
            return new BigDecimal(qty);
        } catch (Exception e) {
            e.printStackTrace();

            return BigDecimal.ZERO;
        }
    }

    /**
     * For example, quantity "3" times rate 12.50 gives 37.50. Any failure, such as unparsable
     * quantity or a null rate, returns the stored amount instead.
     */
    public BigDecimal getGrossValue() {
        try {
            return new BigDecimal(qty).multiply(rate);
        } catch (Exception e) {
            e.printStackTrace();
            return new BigDecimal(amount);
        }
    }

    /**
     * This net value is the base that every tax getter applies its percentage to.
     */
    public BigDecimal getNetValue() {
        try {
            return getGrossValue().subtract(discount);
        } catch (Exception e) {
            e.printStackTrace();
            return new BigDecimal(amount);
        }
    }


    public BigDecimal getIGSTValue() {
        try {
            if (is_same_state) {
                return BigDecimal.ZERO;
            }

            if (igst_percent.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }

            // The percentage is divided by 100 before it is applied: net 1000 at 18 gives 0.18, so
            // 180.
            return getNetValue().multiply(igst_percent.divide(BigDecimal.valueOf(100)));
        } catch (Exception e) {
            e.printStackTrace();
            return BigDecimal.ZERO;
        }
    }

    public BigDecimal getSGSTValue() {
        try {
            // SGST, and CGST below, apply only within the same state.
            if (is_same_state == false) {
                return BigDecimal.ZERO;
            }

            if (sgst_percent.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }

            return getNetValue().multiply(sgst_percent.divide(BigDecimal.valueOf(100)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return BigDecimal.ZERO;
    }

    public BigDecimal getCGSTValue() {
        try {
            if (is_same_state == false) {
                return BigDecimal.ZERO;
            }

            if (cgst_percent.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }

            return getNetValue().multiply(cgst_percent.divide(BigDecimal.valueOf(100)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return BigDecimal.ZERO;
    }

    public BigDecimal getUTGSTValue() {
        // Not implemented
        return BigDecimal.ZERO;
    }

    /**
     * Cess does not depend on is_same_state, so it applies in both cases.
     */
    public BigDecimal getCessValue() {
        try {
            if (cess_percent.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }

            return getNetValue().multiply(cess_percent.divide(BigDecimal.valueOf(100)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return BigDecimal.ZERO;
    }

    /**
     * Uses IGST if it is non-zero, otherwise SGST plus CGST plus UTGST, and then adds cess. For a
     * same-state line with net 200 at 9% SGST and 9% CGST: 18 + 18 = 36.
     */
    public BigDecimal getGSTValue() {
        BigDecimal main_gst = getIGSTValue();
        if (main_gst.compareTo(BigDecimal.ZERO) == 0) {
            main_gst = getSGSTValue().add(getCGSTValue()).add(getUTGSTValue());
        }
        return main_gst.add(getCessValue());
    }


    /**
     * Follows the same IGST-or-split choice as getGSTValue but ignores is_same_state and leaves
     * UTGST out. For example, an IGST of 18 plus a cess of 1 gives 19.
     */
    public BigDecimal getGSTPercent() {
       BigDecimal main_gst = getIgst_percent();
       if(main_gst.compareTo(BigDecimal.ZERO) == 0) {
           main_gst = getCgst_percent().add(getSgst_percent());
       }
       return main_gst.add(getCess_percent());
    }
}
