package com.TalveLia.desktopapp.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Window test support: finds components and answers the option-pane dialogs the windows pop up. */
public class Ui {

    /** The first component of the type (with the button text, when text is given) under c, menus included. */
    public static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c instanceof JMenu menu ? menu.getMenuComponents() : c.getComponents()) {
            if (type.isInstance(k) && (text == null || k instanceof AbstractButton b && b.getText().trim().equals(text))) {
                return type.cast(k);
            }
            T found = k instanceof Container sub ? find(sub, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks on the event thread without waiting, as the dialog it opens would block. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for the next showing dialog, answers it with input (or OK) and returns "title: message". */
    public static String answer(String input) throws Exception {
        for (int i = 0; i < 150; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog dialog && dialog.isShowing()) {
                    JOptionPane pane = find(dialog, JOptionPane.class, null);
                    SwingUtilities.invokeAndWait(() -> {
                        if (input != null) {
                            pane.setInputValue(input);
                        }
                        pane.setValue(JOptionPane.OK_OPTION);
                    });
                    SwingUtilities.invokeAndWait(() -> { }); // lets the clicked handler finish
                    return dialog.getTitle() + ": " + pane.getMessage();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog showed");
    }
}
