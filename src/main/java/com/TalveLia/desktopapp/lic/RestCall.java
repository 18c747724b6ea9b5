package com.TalveLia.desktopapp.lic;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.utils.GETID;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Calls to the licence server at FAGlobal.domain + "/api_lic/". Each returns the reply body, or ""
 * when the call fails or is refused.
 */
public class RestCall {

    /** Returns the OTP id. */
    public static String send_otp(String phone, String email) {
        return call("GET", "send_otp", "phone", phone, "email", email);
    }

    /** "1" when the OTP is verified. */
    public static String verify_otp(String otp_id, String otp) {
        return call("GET", "verify_otp", "otp_id", otp_id, "otp", otp);
    }

    /** Returns "<mobile>|<otp id>". */
    public static String send_otp_by_key(String key) {
        return call("GET", "send_otp_by_key", "key", key);
    }

    /** Returns a JSON array with the user, or "Limit Reached" + a JSON array of {pc_name}, or a message. */
    public static String validateLicKey(String key) {
        return call("GET", "validateLicKey", "key", key, "id", GETID.get());
    }

    /** Sends the registration stored in the preferences just written. */
    public static void registrationCall() {
        MyPreferences prefs = new MyPreferences();
        System.out.println(call("POST", "registrationCall", "id", prefs.getPrefs("id"), "name", prefs.getPrefs("name"),
                "phone", prefs.getPrefs("phone"), "email", prefs.getPrefs("email"), "lan", prefs.getPrefs("lan")));
    }

    /** Frees the key from the named PC; replies like validateLicKey. */
    public static String uninstall_by_pc_name(String key, String pc_name) {
        return call("GET", "uninstall_by_pc_name", "key", key, "pc_name", pc_name, "id", GETID.get());
    }

    /** params are name, value pairs sent URL-encoded in the query string. */
    private static String call(String method, String name, String... params) {
        StringBuilder url = new StringBuilder(FAGlobal.domain + "/api_lic/" + name);
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append(i == 0 ? "?" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setRequestMethod(method);
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            System.out.println("Licence call " + name + " failed: " + e.getMessage());
            return "";
        }
    }
}
