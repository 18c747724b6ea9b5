/*
 * Checks how TallyResponseXML reads an import reply's LINEERROR and EXCEPTIONS, and that empty,
 * null or non-XML replies give empty strings instead of failing.
 */
package com.TalveLia.desktopapp.tally.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TallyResponseXMLTest {

    @Test
    void lineErrorAndException() {
        TallyResponseXML reply = new TallyResponseXML("<RESPONSE><CREATED>0</CREATED><ERRORS>1</ERRORS><EXCEPTIONS>1</EXCEPTIONS>"
                + "<LINEERROR>Voucher Number &apos;12&apos; already exists!</LINEERROR></RESPONSE>");
        // The &apos; entities come back decoded as plain quotes.
        assertEquals("Voucher Number '12' already exists!", reply.getLineError());
        assertEquals("1", reply.getException());
        TallyResponseXML ok = new TallyResponseXML("<RESPONSE><CREATED>1</CREATED><EXCEPTIONS>0</EXCEPTIONS></RESPONSE>");
        // A reply without LINEERROR gives an empty string.
        assertEquals("", ok.getLineError());
        assertEquals("0", ok.getException());
    }

    @Test
    void emptyNullAndNonXml() {
        for (String response : new String[]{"", null, "Server is down"}) {
            TallyResponseXML reply = new TallyResponseXML(response);
            assertEquals("", reply.getLineError());
            assertEquals("", reply.getException());
        }
    }
}
