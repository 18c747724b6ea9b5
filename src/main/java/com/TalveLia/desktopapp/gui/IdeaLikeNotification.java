/*
 * Demo that, on the event dispatch thread, shows a 600x400 frame and then an undecorated popup
 * with a centred message on a light yellow, orange-bordered panel. The popup sits near the frame's
 * right edge and the bottom of the screen and is disposed after five seconds by a one-shot Swing
 * timer.
 */
package com.TalveLia.desktopapp.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class IdeaLikeNotification {

    private static void createAndShowGUI() {

        JFrame frame = new JFrame("Main Frame");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(600, 400);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // Called after setVisible(true), since getLocationOnScreen needs the frame to be showing.
        showIdeaLikeNotification(frame, "Connection failed (Connect timed out). Please check network connection and try again.");
    }

    private static void showIdeaLikeNotification(JFrame frame, String message) {
        final JWindow popup = new JWindow();

        JPanel contentPanel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                setBackground(new Color(255, 236, 193)); // Light yellow background
            }
        };
        contentPanel.setBorder(BorderFactory.createLineBorder(Color.ORANGE, 2)); // Orange border
        contentPanel.add(new JLabel(message, SwingConstants.CENTER), BorderLayout.CENTER);
        contentPanel.setPreferredSize(new Dimension(400, 50)); // You can adjust the size

        popup.getContentPane().add(contentPanel);

        // Align the notification with the frame's right edge, near the bottom of the screen
        Point location = frame.getLocationOnScreen();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Frame at x=100 with width 600 and a 400-wide panel gives 100+600-400-5 = 295, so the
        // popup's right edge sits 5 px inside the frame's.
        int x = (int)(location.getX() + frame.getWidth() - contentPanel.getPreferredSize().getWidth() - 5);
        // On a 1080-pixel-high screen with a 50-pixel panel, y = 1080-50-35 = 995.
        int y = (int)(screenSize.getHeight() - contentPanel.getPreferredSize().getHeight() - 35); // A little margin from the bottom of the screen

        popup.setLocation(x, y);
        popup.pack();
        popup.setVisible(true);

        // Close the notification after a few seconds
        Timer timer = new Timer(5000, e -> popup.dispose());
        // Without this the timer would keep firing dispose every 5000 ms.
        timer.setRepeats(false);
        timer.start();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(IdeaLikeNotification::createAndShowGUI);
    }
}
