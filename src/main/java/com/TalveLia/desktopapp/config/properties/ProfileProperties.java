package com.TalveLia.desktopapp.config.properties;

import java.io.InputStream;
import java.util.Properties;

/**
 * Values of the Maven profile the build used, read from the filtered classpath resource
 * profile.properties.
 */
public class ProfileProperties {
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = ProfileProperties.class.getClassLoader().getResourceAsStream("profile.properties")) {
            if (in != null) {
                properties.load(in);
            } else {
                System.out.println("profile.properties not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** null when the key is not in the file. */
    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
