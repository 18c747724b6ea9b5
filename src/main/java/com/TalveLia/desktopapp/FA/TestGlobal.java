package com.TalveLia.desktopapp.FA;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Developer switches, all off. They replace the token server, the master queue or the
 * transaction fetch with local values.
 */
public class TestGlobal {
    /** DownloadVoucher reads messages from a local text file. */
    public static boolean import_from_text_file = false;
    /** DownloadMaster writes the master queue messages to masterMessages.txt. */
    public static boolean write_master_queue_messages_to_file = false;
    /** FARestAPI.getToken answers hardcoded_token and the ids taken from it. */
    public static boolean is_token_hardcoded = false;
    public static String hardcoded_token = "";
    public static String hardcoded_company_id = "";
    public static String hardcoded_fa_id = "";

    /** Fills the two ids from the companyId and faId claims of the token's JWT payload. */
    public static void decodeJWTandExtract() {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(hardcoded_token.split("\\.")[1]), StandardCharsets.UTF_8);
            JSONObject claims = new JSONObject(payload);
            hardcoded_company_id = claims.optString("companyId", hardcoded_company_id);
            hardcoded_fa_id = claims.optString("faId", hardcoded_fa_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
