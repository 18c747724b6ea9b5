/*
 * Makes sure a helper jar exists in a TallyConnect folder under LOCALAPPDATA, downloading it from
 * the FAGlobal domain when it is missing, and then launches it through LogWindow with the Tally
 * host, Tally port and server port from CurrentProperties. start_virtual_server drives the whole
 * sequence, and a failed download ends it before any launch.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VirtualServer {
    public static void start_virtual_server() {
        try {
            String dataFolder = System.getenv("LOCALAPPDATA");
            File dirTallyConnect = new File(dataFolder + "\\TallyConnect");
            if (!dirTallyConnect.exists())
                dirTallyConnect.mkdir();
            File vtjar = new File(dataFolder + "\\TallyConnect" + "\\vt.jar");
            String vtpath = vtjar.getAbsolutePath();
            // The path built above always ends with vt.jar, so only the existence check decides
            // whether a download happens.
            if (vtpath.length() > 0 && vtpath.endsWith("vt.jar")) {
                vtjar = new File(vtpath);
                if (!vtjar.exists()) {
                    try {
                        download_vt_jar();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial jar is removed, so the next start fetches it again
                        vtjar.delete();
                        return;
                    }
                }
            }
            start_vt_jar(vtjar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void start_vt_jar(File vtjar) {
        // The jar is run from %APPDATA%, with the Tally IP and port as plain arguments and the
        // server port as a --server.port option.
        String command =
                "cd %APPDATA% && java -jar \"" + vtjar.getAbsolutePath() + "\" " + CurrentProperties.tally_ip + " " + CurrentProperties.tally_port + " --server.port=" + CurrentProperties.vt_port;
        new LogWindow(command, false);
    }

    /**
     * Streams the jar in 8192-byte chunks into LOCALAPPDATA\TallyConnect\vt.jar and overwrites any
     * existing file. Errors are printed and rethrown so the caller can delete the partial file,
     * and both streams are closed in finally either way.
     */
    public static void download_vt_jar() throws IOException {
        InputStream in = null;
        FileOutputStream out = null;

        try {
            long t1 = System.currentTimeMillis();
            URL url = new URL(FAGlobal.domain + "/api_lic/vt/vt.jar");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            in = conn.getInputStream();
            String dataFolder = System.getenv("LOCALAPPDATA");
            File dirTallyConnect = new File(dataFolder + "\\TallyConnect");
            // The folder is checked again here so the download also works when this public method
            // is called directly.
            if (!dirTallyConnect.exists())
                dirTallyConnect.mkdir();
            out = new FileOutputStream(dataFolder + "\\TallyConnect" + "\\vt.jar");

            // Save file by using buffer
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            long t2 = System.currentTimeMillis();
            System.out.println("Time for download & save file in millis:" + (t2 - t1));
        } catch (Exception e) {
            System.out.println("Erorr while executing the program: " + e.getMessage());
            throw e;
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }
}
