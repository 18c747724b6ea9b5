package com.TalveLia.desktopapp.FA;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

public class FontLoader {

    /**
     * Returns null when reading fails or the data is not TrueType. A path without a leading '/'
     * resolves relative to this class's package.
     */
    public static Font loadFont(String path, float size) {
        try (InputStream is = FontLoader.class.getResourceAsStream(path)) {
            // Load the font as a TrueType font
            Font baseFont = Font.createFont(Font.TRUETYPE_FONT, is);
            // Derive the font with the specified size
            return baseFont.deriveFont(size);
        } catch (FontFormatException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
