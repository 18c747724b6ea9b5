/*
 * Drives a MappingPanel through Swing from the test thread and checks the ledger aliases Tally
 * holds afterwards. Each test seeds Sundry Debtors ledgers through add_new_ledger requests built
 * by RequestXMLServiceImpl. It loads the buyers with loadBuyers and reads aliases back with alias,
 * which runs an SQL select through StandIns.rows. pick posts its table click with invokeLater and
 * then polls the open windows. That keeps the test thread free to find the option dialog, choose
 * in its list, wait for the dialog to close and then flush the event queue.
 */
package com.TalveLia.desktopapp.gui;

import com.TalveLia.desktopapp.StandIns;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** Master Mapping opened directly: Load Tally Master, Download DMS Masters and FA name picks, read back from the Tally stand-in. */
class MappingPanelTest {

    /** The first component of that type (and text, for buttons) inside c. */
    static <T> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            // With text given, every component of the type is cast to AbstractButton, so text may
            // only be passed with a button type. The search is depth-first and returns the first
            // match in component order.
            if (type.isInstance(k) && (text == null || ((AbstractButton) k).getText().equals(text))) return type.cast(k);
            T found = k instanceof Container ? find((Container) k, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    static void click(Component c) {
        // A lone MOUSE_CLICKED at (1, 1), with no press or release before it, is delivered on
        // whichever thread calls this.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }

    /** The model row of that Tally name. */
    static int row(JTable table, String tallyName) {
        // Returns a model index, or -1 when no row has that name; code that works in view
        // coordinates must convert it, as pick does.
        for (int i = 0; i < table.getModel().getRowCount(); i++) if (table.getModel().getValueAt(i, 0).equals(tallyName)) return i;
        return -1;
    }

    /** Clicks the FA Name cell of that Tally name and picks option in the dialog that opens. */
    static void pick(JTable table, String tallyName, String option) throws Exception {
        // Column 2 is the FA Name cell. The row goes through convertRowIndexToView because the
        // rectangle is in view coordinates, and a sorted table may show the row elsewhere.
        Rectangle cell = table.getCellRect(table.convertRowIndexToView(row(table, tallyName)), 2, false);
        SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 1, false)));
        Window dialog = null;
        // Polls for up to 100 rounds of 100 ms, about 10 seconds, for a showing
        // SearchableOptionDialog.
        for (int i = 0; dialog == null && i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof MappingPanel.SearchableOptionDialog) dialog = w;
        }
        assertNotNull(dialog, "no option dialog showed");
        JList<?> list = find(dialog, JList.class, null);
        SwingUtilities.invokeLater(() -> {
            // JList clears the selection when option is not in its model, which the second test
            // relies on when the picker has no options.
            list.setSelectedValue(option, false);
            click(list);
        });
        for (int i = 0; dialog.isShowing() && i < 100; i++) Thread.sleep(100);
        assertFalse(dialog.isShowing(), "the option dialog stayed open");
        SwingUtilities.invokeAndWait(() -> { }); // the pick's request to Tally has been answered
    }

    /** Shows the panel and loads Tally's buyers into its table. */
    static JTable loadBuyers(MappingPanel panel) throws Exception {
        JTable table = find(panel.getContentPane(), JTable.class, null);
        SwingUtilities.invokeAndWait(() -> {
            panel.setVisible(true);
            find(panel.getContentPane(), AbstractButton.class, "Buyer").setSelected(true);
            find(panel.getContentPane(), AbstractButton.class, "Load Tally Master").doClick();
        });
        return table;
    }

    static String alias(String ledger) {
        return StandIns.rows("select $_Alias from Ledger where $Name = '" + ledger + "'").replaceAll(".*<COL>(.*)</COL>.*", "$1");
    }

    @Test
    void pickSetsTheAliasOrIsRefusedWhenTaken() throws Exception {
        StandIns.behindTheDashboard();
        javax.swing.Timer dismiss = StandIns.dismissMessages();
        // Always an even number between 1000000 and 1199998, so one run's pair id and id + 1 never
        // overlaps the pair of a run with a different id. For example, a time ending in 12345
        // gives 1024690 and 1024691.
        int id = 1000000 + (int) (System.currentTimeMillis() % 100000) * 2;
        String free = "Panel Buyer " + id, holder = "Panel Holder " + id;
        for (String[] l : new String[][]{{free, ""}, {holder, String.valueOf(id + 1)}})
            StandIns.tally(new RequestXMLServiceImpl().get("add_new_ledger", new HashMap<>(Map.of("ledger_name", l[0], "ledger_parent", "Sundry Debtors", "alias", l[1]))));
        StandIns.master("buyer", new JSONObject().put("id", id).put("name", "DMS Buyer " + id));
        StandIns.master("buyer", new JSONObject().put("id", id + 1).put("name", "DMS Buyer " + (id + 1)));

        MappingPanel panel = new MappingPanel();
        JTable table = loadBuyers(panel);
        assertEquals("", table.getModel().getValueAt(row(table, free), 1));
        // The holder's alias comes back as a boxed Integer, not as text.
        assertEquals(id + 1, table.getModel().getValueAt(row(table, holder), 1));

        SwingUtilities.invokeAndWait(() -> find(panel.getContentPane(), AbstractButton.class, "Download DMS Masters").doClick());
        assertEquals((id + 1) + " - DMS Buyer " + (id + 1), table.getModel().getValueAt(row(table, holder), 1));

        pick(table, free, "DMS Buyer " + id);
        assertEquals(String.valueOf(id), alias(free));
        pick(table, free, "DMS Buyer " + (id + 1)); // held by the other ledger: refused
        assertEquals(String.valueOf(id), alias(free));
        assertEquals(String.valueOf(id + 1), alias(holder));
        dismiss.stop();
        SwingUtilities.invokeAndWait(panel::dispose);
    }

    @Test
    void loadKeepsAliasesThatAreNoIdAndThePickerOpensBeforeAnyDownload() throws Exception {
        StandIns.behindTheDashboard();
        String coded = "Panel Coded " + System.currentTimeMillis(), code = "KS-" + System.currentTimeMillis();
        StandIns.tally(new RequestXMLServiceImpl().get("add_new_ledger", new HashMap<>(Map.of("ledger_name", coded, "ledger_parent", "Sundry Debtors", "alias", code))));

        MappingPanel panel = new MappingPanel();
        JTable table = loadBuyers(panel);
        assertEquals("", table.getModel().getValueAt(row(table, coded), 1)); // no FA id: unmapped
        pick(table, coded, "DMS Buyer"); // nothing downloaded: the picker opens with no options and closes
        assertEquals(code, alias(coded));
        SwingUtilities.invokeAndWait(panel::dispose);
    }
}
