/*
 * KEYS and LABELS are parallel arrays: index i pairs a preference key with its label and its text
 * field. A new setting must be added to both arrays at the same position.
 */
package com.TalveLia.desktopapp.gui;

import com.TalveLia.desktopapp.config.Settings;
import com.TalveLia.desktopapp.lic.MyPreferences;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the stored Tally server, Tally port and token server port. Save stores them and reloads
 * the settings.
 */
public class SettingsForm extends JFrame {
    private static final String[] KEYS = {"local_server", "port", "vtport"};
    private static final String[] LABELS = {"Tally Server:", "Tally Port:", "Token Server Port:"};

    public SettingsForm() {
        setTitle("Settings");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Zero rows with two columns means any number of rows, so each label sits directly left of
        // its field.
        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        MyPreferences prefs = new MyPreferences();
        JTextField[] fields = new JTextField[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            fields[i] = new JTextField(prefs.getPrefs(KEYS[i]), 15);
            fields[i].setName(KEYS[i]);
            panel.add(new JLabel(LABELS[i]));
            panel.add(fields[i]);
        }
        JButton save = new JButton("Save");
        save.addActionListener(e -> {
            for (int i = 0; i < KEYS.length; i++) {
                // Trimmed text is stored even when blank; Settings then uses its default for it,
                // e.g. an empty port runs as 9000 while "" stays saved.
                prefs.setPrefs(KEYS[i], fields[i].getText().trim());
            }
            // Reloading before dispose puts the new values into CurrentProperties without a
            // restart.
            new Settings().setSettings();
            dispose();
        });
        // The empty label fills the left cell, so Save lines up under the fields.
        panel.add(new JLabel());
        panel.add(save);
        setContentPane(panel);
        pack();
        setLocationRelativeTo(null);
    }
}
