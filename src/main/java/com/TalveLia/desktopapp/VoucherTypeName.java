/*
 * Holds the voucher type names as shared static strings.
 */
package com.TalveLia.desktopapp;

import lombok.Data;

@Data
public class VoucherTypeName {
    public static String payment="Payment";
    public static String receipt="Receipt";
    public static String journal="Journal";
    public static String contra="Contra";
}
