/*
 * Settings window for auto sync. It shows the saved enabled flag and interval from an
 * AutoSyncManager and lets the user edit them. On Save it passes them to updateSettings, which
 * stores them and starts or stops the Timer. Cancel and the close button dispose the window
 * without saving.
 */
package com.TalveLia.desktopapp.AutoSync;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class AutoSyncSettingsFrame extends JFrame {
    
    /**
     * Lowest interval in minutes the window accepts; it also sets the spinner's lower bound and
     * starting value.
     */
    private static final int MINIMUM_INTERVAL = 30;

    private JCheckBox enableCheckBox;
    private JSpinner intervalSpinner;
    private AutoSyncManager autoSyncManager;

    /**
     * owner only positions the window; the manager passed in is the one whose preferences are read
     * and whose Timer is changed.
     */
    public AutoSyncSettingsFrame(Frame owner, AutoSyncManager manager) {
        super("Auto Sync Settings");
        this.autoSyncManager = manager;

        setSize(400, 220);
        setLocationRelativeTo(owner);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        initUI();
        loadCurrentSettings();
    }

    private void initUI() {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Configuration Panel
        JPanel configPanel = new JPanel(new GridBagLayout());
        configPanel.setBorder(new TitledBorder("Auto-Sync Configuration"));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);

        // Row 0: Enable checkbox
        gbc.gridx = 0; gbc.gridy = 0;
        // Labels align right and controls align left, so the two rows form a label column and a
        // control column.
        gbc.anchor = GridBagConstraints.LINE_END;
        configPanel.add(new JLabel("Enable Auto Sync: "), gbc);

        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.LINE_START;
        enableCheckBox = new JCheckBox();
        configPanel.add(enableCheckBox, gbc);

        // Row 1: Interval spinner
        gbc.gridx = 0; gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.LINE_END;
        configPanel.add(new JLabel("Sync Interval (minutes): "), gbc);

        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.LINE_START;
        // The spinner runs from 30 to 1440 minutes (24 * 60, one day) in steps of 1, starting at
        // 30.
        SpinnerNumberModel model = new SpinnerNumberModel(
            MINIMUM_INTERVAL,
            MINIMUM_INTERVAL,
            24 * 60,
            1
        );
        intervalSpinner = new JSpinner(model);
        configPanel.add(intervalSpinner, gbc);

        mainPanel.add(configPanel, BorderLayout.CENTER);

        // Button Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton saveBtn = new JButton("Save");
        JButton cancelBtn = new JButton("Cancel");

        saveBtn.addActionListener(e -> onSave());
        cancelBtn.addActionListener(e -> onCancel());

        buttonPanel.add(saveBtn);
        buttonPanel.add(cancelBtn);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(mainPanel);
    }

    /**
     * Loads existing preferences (enabled + interval) into the UI.
     */
    private void loadCurrentSettings() {
        boolean enabled = autoSyncManager.isAutoSyncEnabledInPrefs();
        int interval = autoSyncManager.getIntervalFromPrefs();
        // A stored value below 30, such as 10, is shown as 30, so saving without edits stores at
        // least 30.
        if (interval < MINIMUM_INTERVAL) {
            interval = MINIMUM_INTERVAL;
        }
        enableCheckBox.setSelected(enabled);
        intervalSpinner.setValue(interval);
    }

    private void onSave() {
        boolean enabled = enableCheckBox.isSelected();
        int interval = (Integer) intervalSpinner.getValue();

        // Keeps an interval below 30 from reaching updateSettings; after the dialog the method
        // returns and the window stays open for correction.
        if (interval < MINIMUM_INTERVAL) {
            JOptionPane.showMessageDialog(
                this,
                "Interval cannot be less than " + MINIMUM_INTERVAL + " minutes.",
                "Validation Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // Settings are stored and applied before the confirmation dialog, and the window closes
        // only after the user dismisses it.
        autoSyncManager.updateSettings(enabled, interval);
        JOptionPane.showMessageDialog(
            this,
            "Settings saved.\nAutoSync " + (enabled ? "Enabled" : "Disabled") 
                + " with interval " + interval + " min.",
            "Info",
            JOptionPane.INFORMATION_MESSAGE
        );
        dispose();
    }

    private void onCancel() {
        dispose();
    }
}
