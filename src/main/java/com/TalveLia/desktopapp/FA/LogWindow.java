package com.TalveLia.desktopapp.FA;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Runs a command through the OS shell in the background and shows its output in a small window.
 * The constructor returns at once.
 */
public class LogWindow {
    private JTextArea textArea;

    /** flag is passed by VirtualServer (false) and not used. */
    public LogWindow(String command, boolean flag) {
        // Posted before any output line, so the text area exists when lines arrive.
        SwingUtilities.invokeLater(() -> {
            textArea = new JTextArea(15, 70);
            textArea.setEditable(false);
            JFrame frame = new JFrame(command);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(new JScrollPane(textArea));
            frame.pack();
            frame.setVisible(true);
        });
        Thread thread = new Thread(() -> run(command));
        thread.setDaemon(true);
        thread.start();
    }

    private void run(String command) {
        ProcessBuilder builder = System.getProperty("os.name").toLowerCase().startsWith("windows")
                ? new ProcessBuilder("cmd", "/c", command)
                : new ProcessBuilder("sh", "-c", command);
        builder.redirectErrorStream(true);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(builder.start().getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line + "\n";
                SwingUtilities.invokeLater(() -> textArea.append(text));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
