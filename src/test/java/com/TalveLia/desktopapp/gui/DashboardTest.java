/*
 * Opens the real Dashboard on the event thread through Application.openDashboard and checks its
 * menus, checkboxes, company combo, saved toggles, log window and watchdog icon. The tests change
 * user preferences and FAGlobal and CurrentProperties flags. The static fields capture those
 * values when the class loads, and restore() writes them back after all tests and disposes every
 * Dashboard opened. Ui helpers find components by type and text, click them and answer the dialogs
 * that follow. Most tests share the Dashboard opened in @BeforeAll; the settings test opens a
 * second one to play a restart.
 */
package com.TalveLia.desktopapp.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.lic.Application;
import com.TalveLia.desktopapp.lic.MyPreferences;
import com.github.lgooddatepicker.components.DatePicker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Dashboard as Application.openDashboard() opens it, with the stand-ins running. */
class DashboardTest {
    /**
     * Pairs by index with the first four entries of PREFS.
     */
    static final String[] TOGGLES = {"Round Off", "Item ERPid Concat", "Item Variant Concat", "Prefix GST Ledgers"};
    static final String[] PREFS = {"round_off", "item_erpid_concat", "item_variant_concat", "prefix_gst_ledgers",
            "last_used_from_date", "last_used_to_date"};
    static final MyPreferences prefs = new MyPreferences();
    /**
     * Read at class load, before any test changes them, so restore() can put them back.
     */
    static final String[] saved = Arrays.stream(PREFS).map(prefs::getPrefs).toArray(String[]::new);
    /**
     * Order matters: restore() reads back entries 0 to 5 by position.
     */
    static final boolean[] flags = {FAGlobal.round_off, FAGlobal.item_erpid_concat, FAGlobal.item_variant_concat,
            FAGlobal.prefix_gst_ledgers, FAGlobal.delete_message_after_consume, CurrentProperties.is_tally_educational};
    static final List<Dashboard> opened = new ArrayList<>();
    static Dashboard dashboard;

    @BeforeAll
    static void open() throws Exception {
        dashboard = open_dashboard();
    }

    static Dashboard open_dashboard() throws Exception {
        // invokeAndWait builds the window on the event thread and returns only once
        // Application.dashboard is set, so the next line reads the new frame.
        SwingUtilities.invokeAndWait(Application::openDashboard);
        opened.add(Application.dashboard);
        return Application.dashboard;
    }

    @AfterAll
    static void restore() {
        opened.forEach(Dashboard::dispose);
        // Writes back each saved preference under the same index as its key.
        for (int i = 0; i < PREFS.length; i++) {
            prefs.setPrefs(PREFS[i], saved[i]);
        }
        FAGlobal.round_off = flags[0];
        FAGlobal.item_erpid_concat = flags[1];
        FAGlobal.item_variant_concat = flags[2];
        FAGlobal.prefix_gst_ledgers = flags[3];
        FAGlobal.delete_message_after_consume = flags[4];
        CurrentProperties.is_tally_educational = flags[5];
    }

    @Test
    void opensWithAllMenusAndCheckboxes() {
        assertEquals("Tally - FA API Integration", dashboard.getTitle());
        assertEquals(List.of("File", "Log", "Backup", "Mapping", "Run", "Settings", "Help"),
                Arrays.stream(dashboard.getJMenuBar().getSubElements()).map(m -> ((JMenu) m).getText()).toList());
        List<String> boxes = new ArrayList<>();
        collect(dashboard.getContentPane(), boxes);
        // collect walks components depth-first in container order, so this list follows the layout
        // order of the boxes.
        assertEquals(List.of("Master Upload", "Sales Order Download", "Sales Upload", "Ledgers Download", "Invoice Download",
                "Credit Note Upload", "Products Download", "Credit Note Download", "Other Upload", "Warehouse Download",
                "PI Download", "Payment Collection"), boxes);
    }

    private static void collect(Container c, List<String> boxes) {
        for (Component k : c.getComponents()) {
            // JCheckBox is itself a Container, so it is matched first and not searched inside.
            if (k instanceof JCheckBox box) {
                boxes.add(box.getText());
            } else if (k instanceof Container sub) {
                collect(sub, boxes);
            }
        }
    }

    @Test
    void companyComboListsTallyCompaniesAndSetsTheChosenOne() throws Exception {
        // A null text matches the first JComboBox of any text.
        JComboBox<?> combo = Ui.find(dashboard.getContentPane(), JComboBox.class, null);
        // Opens the popup first, as a user would, before reading the items.
        SwingUtilities.invokeAndWait(combo::showPopup);
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            listed.add(combo.getItemAt(i));
        }
        assertTrue(listed.containsAll(List.of("Demo Traders", "Second Traders")), listed.toString());
        SwingUtilities.invokeAndWait(() -> {
            combo.setSelectedItem("Second Traders");
            combo.hidePopup();
            // Runs on the event thread. getSelectedCompanyName must return true and store the
            // choice in CurrentProperties.selected_company.
            assertTrue(dashboard.getSelectedCompanyName());
        });
        assertEquals("Second Traders", CurrentProperties.selected_company);
    }

    @Test
    void settingsPersistAcrossRestartAndHelpFlagsAndLastDates() throws Exception {
        boolean[] now = new boolean[TOGGLES.length];
        for (int i = 0; i < TOGGLES.length; i++) {
            JCheckBoxMenuItem item = Ui.find(dashboard.getJMenuBar(), JCheckBoxMenuItem.class, TOGGLES[i]);
            // Each click flips the toggle; answer(null) then closes the dialog that follows, and
            // the preference must read "on" or "off" to match.
            Ui.click(item);
            Ui.answer(null);
            now[i] = item.isSelected();
            assertEquals(now[i] ? "on" : "off", prefs.getPrefs(PREFS[i]));
        }
        // A new start has the flags as declared; the restarted Dashboard applies the saved ones.
        FAGlobal.round_off = FAGlobal.item_erpid_concat = FAGlobal.item_variant_concat = false;
        // Puts back fresh-start values, so only saved preferences can explain what the restarted
        // Dashboard shows.
        FAGlobal.prefix_gst_ledgers = FAGlobal.delete_message_after_consume = true;
        CurrentProperties.is_tally_educational = false;
        Dashboard restarted = open_dashboard();
        for (int i = 0; i < TOGGLES.length; i++) {
            assertEquals(now[i], Ui.find(restarted.getJMenuBar(), JCheckBoxMenuItem.class, TOGGLES[i]).isSelected(), TOGGLES[i]);
        }
        // The restart must also copy the saved toggles into FAGlobal.
        assertEquals(List.of(now[0], now[1], now[2], now[3]), List.of(FAGlobal.round_off, FAGlobal.item_erpid_concat,
                FAGlobal.item_variant_concat, FAGlobal.prefix_gst_ledgers));

        // These two are checked by their effect on the flags, after the values forced above.
        Ui.click(Ui.find(restarted.getJMenuBar(), JCheckBoxMenuItem.class, "Educational Mode"));
        Ui.answer(null);
        assertTrue(CurrentProperties.is_tally_educational);
        Ui.click(Ui.find(restarted.getJMenuBar(), JCheckBoxMenuItem.class, "Delete After Consume"));
        Ui.answer(null);
        assertFalse(FAGlobal.delete_message_after_consume);

        // Dates in the "yyyy/M/d" form; the Ctrl+P (Cmd+P on macOS) action below must load them
        // into the date pickers.
        prefs.setPrefs("last_used_from_date", "2024/4/1");
        prefs.setPrefs("last_used_to_date", "2024/4/30");
        JRootPane root = restarted.getRootPane();
        Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        // Calls the bound action directly with a null event, just as the key would trigger it.
        SwingUtilities.invokeAndWait(() -> root.getActionMap().get(key).actionPerformed(null));
        // The first DatePicker found is taken as the From date.
        DatePicker from = Ui.find(restarted.getContentPane(), DatePicker.class, null);
        assertEquals(LocalDate.of(2024, 4, 1), from.getDate());
    }

    /** Ctrl+L, keeping the test's own System.out and System.err. */
    static LogConsoleFrame open_log() throws Exception {
        // Saved because opening the log redirects System.out and System.err; they are set back
        // right after.
        PrintStream out = System.out, err = System.err;
        JRootPane root = dashboard.getRootPane();
        Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_L,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        SwingUtilities.invokeAndWait(() -> root.getActionMap().get(key).actionPerformed(null));
        System.setOut(out);
        System.setErr(err);
        // Fails if the shortcut opened no LogConsoleFrame.
        return Arrays.stream(Window.getWindows()).filter(LogConsoleFrame.class::isInstance)
                .map(LogConsoleFrame.class::cast).findFirst().orElseThrow();
    }

    @Test
    void ctrlLShowsTheLogInTheBundledFont() throws Exception {
        LogConsoleFrame log = open_log();
        // The log area must use the font bundled with the app.
        assertEquals("JetBrains Mono", Ui.find(log.getContentPane(), JTextArea.class, null).getFont().getFamily());
        SwingUtilities.invokeAndWait(log::dispose);
    }

    @Test
    void logSearchHighlightsTheMatchAfterADottedCapitalI() throws Exception {
        LogConsoleFrame log = open_log();
        JTextArea text = Ui.find(log.getContentPane(), JTextArea.class, null);
        JTextField search = (JTextField) Ui.find(log.getContentPane(), JComboBox.class, null).getEditor().getEditorComponent();
        SwingUtilities.invokeAndWait(() -> {
            text.setText("Ledger \u0130\u0130\u0130 Traders saved\nVoucher 7 saved\n");
            search.setText("voucher");
            // postActionEvent fires the field's action as Enter would.
            search.postActionEvent();
        });
        Highlighter.Highlight[] found = text.getHighlighter().getHighlights();
        // Lowercase "voucher" must match "Voucher" once, so the search ignores case.
        assertEquals(1, found.length);
        assertEquals(text.getText().indexOf("Voucher"), found[0].getStartOffset());
        SwingUtilities.invokeAndWait(log::dispose);
    }

    @Test
    void watchdogShowsTheTokenServerRunning() throws Exception {
        ControlBar bar = Ui.find(dashboard.getContentPane(), ControlBar.class, null);
        // Polls up to 100 × 100 ms = 10 s for the icon whose description ends in "/exist.png".
        for (int i = 0; i < 100 && !((ImageIcon) bar.getVtLabel().getIcon()).getDescription().endsWith("/exist.png"); i++) {
            Thread.sleep(100);
        }
        assertTrue(((ImageIcon) bar.getVtLabel().getIcon()).getDescription().endsWith("/exist.png"));
    }
}
