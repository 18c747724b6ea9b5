/*
 * Data holder for one pay head: a name, two type strings and a primary group, filled either by the
 * four-argument constructor or by the no-argument constructor followed by setters.
 */
package com.TalveLia.desktopapp.tally.dto.payroll;

public class PayHeadMaster {

    /**
     * These fields have package access, so classes in this package can read and write them
     * directly without going through the getters and setters.
     */
    String name;
    String payType;
    String payStatType;
    String primary_group;

    public PayHeadMaster() {}

    public PayHeadMaster(String name, String payType, String payStatType, String primary_group) {
        this.name = name;
        this.payType = payType;
        this.payStatType = payStatType;
        this.primary_group = primary_group;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPayStatType() {
        return payStatType;
    }

    public void setPayStatType(String payStatType) {
        this.payStatType = payStatType;
    }

    public String getPrimary_group() {
        return primary_group;
    }

    public void setPrimary_group(String primary_group) {
        this.primary_group = primary_group;
    }
}
