/*
 * Plain data holder for one ledger's name, primary group and tax details, with Lombok-generated
 * accessors and constructors.
 */
package com.TalveLia.desktopapp.FA;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class daoAllLedgers {
    String name;
    String primary_group;
    String tax_type;
    String gst_duty_head;
    String rate_of_tax;
    String gst_number;
}
