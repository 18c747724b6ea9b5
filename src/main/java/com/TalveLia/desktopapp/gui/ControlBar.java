package com.TalveLia.desktopapp.gui;

import java.awt.FlowLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status bar at the bottom of the Dashboard. Dashboard.check() sets the token server label's icon
 * when the server's state changes; it starts as not running.
 */
public class ControlBar extends JPanel {
    private final JLabel vtLabel = new JLabel("Token Server");

    public ControlBar() {
        super(new FlowLayout(FlowLayout.LEFT));
    }

    public void initialize(Dashboard dashboard) {
        URL icon = ControlBar.class.getResource("/img/notexist.png");
        if (icon != null) {
            vtLabel.setIcon(new ImageIcon(icon));
        }
        add(vtLabel);
    }

    public JLabel getVtLabel() {
        return vtLabel;
    }
}
