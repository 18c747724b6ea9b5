/*
 * Declares four ways to obtain request XML: by report name alone, or by template name merged with
 * an XMLParam, a map or a Voucher.
 */
package com.TalveLia.desktopapp.tally.service;

import com.TalveLia.desktopapp.models.Voucher;
import com.TalveLia.desktopapp.tally.dto.XMLParam;

import java.util.Map;

public interface RequestXMLService {
    String get(String report_name);

    String get(String report_name, XMLParam xmlParam);

    String get(String template_name, Map params);

    String get(String template_name, Voucher voucher);
}
