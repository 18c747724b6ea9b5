package com.TalveLia.desktopapp.json.utils;

/**
 * A key the Tally voucher needs is absent from the transaction JSON.
 */
public class MissingJsonFieldException extends Exception {
    public MissingJsonFieldException(String field) {
        super("Missing JSON field: " + field);
    }
}
