/*
 * Starts the whole application once, on a machine whose stored id differs from GETID.get(), and
 * waits for the Registration window. It then checks that submitting the form or a licence key
 * leaves the preference, the dashboard and the window as they were. The tests share that one
 * window, so each must end with no dialog open. Ui.click presses buttons without blocking, and
 * Ui.answer answers the option pane that follows. The id preference is read before the start and
 * written back at the end.
 */
package com.TalveLia.desktopapp.lic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.TalveLia.desktopapp.gui.Dashboard;
import com.TalveLia.desktopapp.gui.Ui;
import com.TalveLia.desktopapp.lic.ui.Registration;
import com.TalveLia.desktopapp.utils.GETID;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start on a machine that is not registered, and the licence API stand-in that never grants. */
class RegistrationTest {
    static final String id = new MyPreferences().getPrefs("id");
    /**
     * Read during class initialisation, before start runs main, so the tests can tell that no new
     * Dashboard was assigned.
     */
    static final Dashboard dashboard = Application.dashboard;
    static Registration registration;

    @BeforeAll
    static void start() throws Exception {
        Application.main(null);
        // Waits up to about 10 seconds; registration stays null if no Registration window shows.
        for (int i = 0; i < 100 && registration == null; i++) {
            Thread.sleep(100);
            registration = (Registration) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof Registration && w.isShowing()).findFirst().orElse(null);
        }
    }

    @AfterAll
    static void close() {
        new MyPreferences().setPrefs("id", id);
        registration.dispose();
    }

    @Test
    void startOpensRegistration() {
        assertNotEquals(GETID.get(), id);
        assertTrue(registration.isShowing());
        assertSame(dashboard, Application.dashboard);
    }

    @Test
    void registerListsFailuresAndIsRefused() throws Exception {
        assertEquals("Failure: Please fill all input fields.\n Invalid Mobile Number.\n Invalid Email Id.\n", submit("", "", ""));
        // The name "Al", the email "a@b" and the mobile "+91 98765 43210" each fail their check,
        // and each failure gives one line of the message.
        assertEquals("Failure: Please valid name.\n Invalid Mobile Number.\n Invalid Email Id.\n", submit("Al", "a@b", "+91 98765 43210"));
        assertEquals("Tally Connect: Enter OTP", submit("Test User", "test@example.com", "9876543210"));
        assertRefused();
    }

    @Test
    void reactivateRefusesKey() throws Exception {
        Ui.click(Ui.find(registration.getRootPane(), JMenuItem.class, "Reactivate"));
        assertEquals("Tally Connect: Enter License Key", Ui.answer("ABCD-EFGH-1234"));
        assertRefused();
    }

    /** Fills the fields, presses SUBMIT and answers the dialog that follows (an OTP when asked). */
    private static String submit(String name, String email, String mobile) throws Exception {
        // The text fields are the content pane's direct children in the order they were added,
        // taken as name, email and mobile.
        List<JTextField> fields = Arrays.stream(registration.getContentPane().getComponents())
                .filter(JTextField.class::isInstance).map(JTextField.class::cast).toList();
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(name);
            fields.get(1).setText(email);
            fields.get(2).setText(mobile);
        });
        Ui.click(Ui.find(registration.getContentPane(), JButton.class, "SUBMIT"));
        return Ui.answer("123456");
    }

    /** No preference written, no Dashboard, Registration still open and nothing else asked. */
    private static void assertRefused() {
        assertEquals(id, new MyPreferences().getPrefs("id"));
        assertSame(dashboard, Application.dashboard);
        assertTrue(registration.isShowing());
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()));
    }
}
