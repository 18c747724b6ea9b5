package com.TalveLia.desktopapp.FA;

import org.json.JSONObject;

/**
 * The bearer token of the local token server.
 */
public class Token {
    /** Last token whose queue settings were loaded. */
    private static String loaded_token = "";

    /**
     * Asks the token server and keeps its companyId / faId in FAGlobal. A token not seen before
     * becomes FAGlobal.token and TokenValidator loads its queue settings (the first check runs
     * here, later ones hourly on TokenValidator's own thread). "" when there is no token.
     */
    public String getToken() {
        JSONObject json = FARestAPI.getToken();
        String token = json.optString("token", "");
        if (token.isEmpty()) {
            return "";
        }
        FAGlobal.companyId = json.optInt("companyId", FAGlobal.companyId);
        FAGlobal.distributor_id = json.optInt("faId", FAGlobal.distributor_id);
        synchronized (Token.class) {
            if (!token.equals(loaded_token)) {
                loaded_token = token;
                FAGlobal.token = token;
                TokenValidator.main(new String[0]);
            }
        }
        return token;
    }
}
