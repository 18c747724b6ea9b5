/*
 * Builds the main window: it checks startup conditions, restores saved toggles into FAGlobal, and
 * lets the user pick a company and a date range before running the selected download and upload
 * jobs. Actions on the selected company follow one path. getSelectedCompanyName, and often
 * validDates, copy the UI state into static CurrentProperties fields. A fresh token is read into
 * FAGlobal.token. Then a SwingWorker or a direct call runs the FA or backup routines, which read
 * those globals. A static check method, scheduled every seven seconds from the constructor, probes
 * FAGlobal.VT_URL, updates the server icon on the shared static controlBar, and starts
 * VirtualServer when the server is down. Four Settings menu toggles write both an FAGlobal flag
 * and a MyPreferences value, and the constructor reads those values back on the next start.
 */
package com.TalveLia.desktopapp.gui;

import com.TalveLia.desktopapp.FA.DownloadMaster;
import com.TalveLia.desktopapp.FA.DownloadVoucher;
import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.FA.TallyGroupFetch;
import com.TalveLia.desktopapp.FA.Token;
import com.TalveLia.desktopapp.FA.UpdateHSNDetails;
import com.TalveLia.desktopapp.FA.UpdateLedgerDetails;
import com.TalveLia.desktopapp.FA.UploadItems;
import com.TalveLia.desktopapp.FA.UploadLedgers;
import com.TalveLia.desktopapp.FA.UploadVoucher;
import com.TalveLia.desktopapp.FA.UploadWarehouse;
import com.TalveLia.desktopapp.FA.VirtualServer;
import com.TalveLia.desktopapp.VoucherTypeName;
import com.TalveLia.desktopapp.config.Settings;
import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.config.properties.ProfileProperties;
import com.TalveLia.desktopapp.excel.ExcelGeneratorMaster;
import com.TalveLia.desktopapp.lic.MyPreferences;
import com.TalveLia.desktopapp.tally.backup.TallyCompanyBackup;
import com.TalveLia.desktopapp.tally.utils.TallyCompanyUtils;
import com.TalveLia.desktopapp.utils.GETID;
import com.TalveLia.desktopapp.utils.OtherUtils;
import com.TalveLia.desktopapp.utils.OverrideDefaultCharset;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

/**
 * Instance handlers read the controls declared as fields at the end of the class. The static
 * members (check, isServerRunning, controlBar and the server status flag) serve the scheduled
 * probe, which holds no Dashboard reference.
 */
public class Dashboard extends JFrame {
    private static String unique_id = "";
    /**
     * Read from the version key of myproject.properties in the constructor. It is passed to
     * LogConsoleFrame.getInstance by both the Show Log menu item and the Ctrl+L shortcut, and
     * stays null if that key is absent.
     */
    public static String version;
    private JTextArea textArea;
    private JToggleButton autoScrollToggle;
    private static boolean autoScrollEnabled = true;
    /**
     * Maps each shortened combo entry to its full company name. It is null until the company popup
     * first finds companies, and each later refresh with a non-empty list replaces it with a new
     * map.
     */
    private HashMap<String, String> companies_hm;
    /**
     * Created and loaded from preferences in the constructor, then shared with
     * AutoSyncSettingsFrame, so settings changed there reach the same manager that _autosync
     * starts and _autosyncstop stops.
     */
    private com.TalveLia.desktopapp.AutoSync.AutoSyncManager autoSyncManager;
    /**
     * Setup order matters here. The look and feel is installed before initComponents creates the
     * controls, controlBar.initialize runs only after initComponents has created controlBar, and
     * saved preferences are applied to menu items only once those items exist.
     */
    public Dashboard() {
        try {
            Charset defaultCharset = Charset.defaultCharset();
            String current_characterset = defaultCharset.name();
            
            System.out.println("Default Charset: " + current_characterset);
            
            // Any default charset other than UTF-8 shows a message and ends the process, so
            // nothing below runs on such a JVM.
            if(!current_characterset.equals("UTF-8")) {
                JOptionPane.showMessageDialog(null, "Please set the default character set to UTF-8");
                System.exit(0);
            }

            // Load profile properties and configuration
            String profileName = ProfileProperties.getProperty("profile.name");
            System.out.println("profile.name: " + profileName);
            
            // A client.name that still starts with ${ is taken to mean no profile was selected,
            // and the app shows a message and exits before any window is built.
            String clientName = ProfileProperties.getProperty("client.name");
            if(clientName.startsWith("${")) {
                JOptionPane.showMessageDialog(null, "No profile Selected");
                System.exit(0);
            }

            // Set look and feel and initialize components
            UIManager.setLookAndFeel(new FlatIntelliJLaf());
            // The manager reads its saved state here, before any auto sync can be started from the
            // Run menu handler.
            autoSyncManager = new com.TalveLia.desktopapp.AutoSync.AutoSyncManager();
            autoSyncManager.initializeFromPreferences();
            initComponents();
            // This fixed size is applied after the pack() call inside initComponents, so it
            // replaces the packed size; setLocationRelativeTo(null) then centres the frame again
            // for the new size.
            setSize(912, 612);
            setLocationRelativeTo(null);

            // Set charset and initialize control bar
            OverrideDefaultCharset.update();

            // controlBar is static and created in initComponents, so this call must follow that
            // method; the scheduled check later reaches the same instance to set its server icon.
            controlBar.initialize(this);

            // Load version from properties file
            try {
                // getResourceAsStream returns null when myproject.properties is not on the
                // classpath, and Properties.load then throws NullPointerException, which the
                // IOException catch below does not handle.
                Properties properties = new Properties();
                properties.load(getClass().getClassLoader().getResourceAsStream("myproject.properties"));
                version = (String) properties.get("version");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Start periodic server check
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            // Runs check immediately and then every 7 seconds on one background thread. Each run
            // can block up to 5 seconds inside check, and a fixed-rate executor does not start the
            // next run until the previous one has returned, so runs never overlap.
            executor.scheduleAtFixedRate(Dashboard::check, 0, 7, TimeUnit.SECONDS);

            // Replaces the title set inside initComponents.
            setTitle("Tally - FA API Integration");

            // Load settings
            new Settings().setSettings();

            // Initialize preferences
            MyPreferences prefs = new MyPreferences();

            // Round off settings
            if (prefs.getPrefs("round_off").equals("on")) {
                // Only the stored value "on" enables round off; any other value leaves both the
                // menu item and FAGlobal.round_off at their defaults.
                checkBoxMenuItem_roundoff.setSelected(true);
                FAGlobal.round_off = true;
            }

            // Item variant concat settings
            if (prefs.getPrefs("item_variant_concat").equals("on")) {
                checkBoxMenuItem2.setSelected(true);
                FAGlobal.item_variant_concat = true;
            }

            // GST ledger prefix settings
            String prefixGstLedgersPref = prefs.getPrefs("prefix_gst_ledgers");
            // Unlike the other toggles, prefix_gst_ledgers defaults to on. Any stored value other
            // than "on" or "off" is rewritten as "on" and saved, so the menu item and
            // FAGlobal.prefix_gst_ledgers agree from the first run.
            if (!"on".equals(prefixGstLedgersPref) && !"off".equals(prefixGstLedgersPref)) {
                // Default to on for new installations or invalid values
                prefs.setPrefs("prefix_gst_ledgers", "on");
                prefixGstLedgersPref = "on";
            }
            checkBoxMenuItemPrefixGST.setSelected("on".equals(prefixGstLedgersPref));
            FAGlobal.prefix_gst_ledgers = "on".equals(prefixGstLedgersPref);

            // Item ERP ID concat settings
            if (prefs.getPrefs("item_erpid_concat").equals("on")) {
                // Same pattern as round off: the saved "on" both checks the menu item and sets the
                // global flag that upload code reads.
                checkBoxMenuItem1.setSelected(true);
                FAGlobal.item_erpid_concat = true;
            }

            // Educational mode settings
            if (CurrentProperties.is_tally_educational) {
                // Educational mode is not read from MyPreferences. The menu item only mirrors
                // CurrentProperties.is_tally_educational, which the Educational Mode handler
                // changes for the current session.
                menu_educational_mode.setSelected(true);
            } else {
                menu_educational_mode.setState(false);
            }

            // Hide loading label initially
            label_loading.setVisible(false);

            // Initial date setup
            LocalDate earliestDate = LocalDate.of(2022, 1, 1);

            // Configure date picker settings
            DatePickerSettings datePickerSettings_from_date = new DatePickerSettings();
            // Each picker gets its own DatePickerSettings object. The range limits are applied
            // after that object is attached to its picker: 1 January 2022 is the earliest
            // selectable date, and the null upper bound leaves later dates open.
            datePicker_from_date.setSettings(datePickerSettings_from_date);
            datePickerSettings_from_date.setDateRangeLimits(earliestDate, null);

            DatePickerSettings datePickerSettings_to_date = new DatePickerSettings();
            datePicker_to_date.setSettings(datePickerSettings_to_date);
            datePickerSettings_to_date.setDateRangeLimits(earliestDate, null);

            // Set default dates
            datePicker_from_date.setDate(OtherUtils.getFirstDateOfFinancialYear(LocalDate.now()));
            // The from date starts at whatever OtherUtils.getFirstDateOfFinancialYear returns for
            // today, and the to date at today. Ctrl+P can replace both with the last dates stored
            // by save_dates.
            datePicker_to_date.setDate(LocalDate.now());

            // Setup date picker button icons
            URL dateImageURL = getClass().getResource("/img/datepickerbutton1.png");
            // One icon instance is shared by both calendar toggle buttons, and their text is
            // cleared so only the image shows.
            Image dateExampleImage = Toolkit.getDefaultToolkit().getImage(dateImageURL);
            ImageIcon dateExampleIcon = new ImageIcon(dateExampleImage);

            JButton datePickerButton_to_date = datePicker_to_date.getComponentToggleCalendarButton();
            datePickerButton_to_date.setText("");
            datePickerButton_to_date.setIcon(dateExampleIcon);

            JButton datePickerButton_from_date = datePicker_from_date.getComponentToggleCalendarButton();
            datePickerButton_from_date.setText("");
            datePickerButton_from_date.setIcon(dateExampleIcon);

            // Configure company combo box listener
            jcomboBoxCompany.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // Reloads the company list every time the popup is about to open, so companies
                    // that appear later show up without a restart. An empty result returns early
                    // and keeps the previous model and map.
                    try {
                        String[] companies = TallyCompanyUtils.getCompanies();
                        if(companies.length == 0) {
                            return;
                        }

                        companies_hm = new HashMap<>();

                        // Each name is shortened with a limit of 45 for display and mapped back to
                        // its full name. If two names shorten to the same text they share one key,
                        // and the later one overwrites the earlier mapping.
                        for(int i = 0; i < companies.length; i++) {
                            String company = companies[i];
                            String truncated = OtherUtils.truncateStringForCombobox(companies[i], 45);
                            companies_hm.put(truncated, company);
                            companies[i] = truncated;
                        }

                        // The array now holds the shortened names, so the selected item is display
                        // text; getSelectedCompanyName and resolveSelectedCompany translate it
                        // back to the full name.
                        jcomboBoxCompany.setModel(new DefaultComboBoxModel<>(companies));

                        jcomboBoxCompany.setRenderer(new DefaultListCellRenderer() {
                            @Override
                            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                                // Entries containing "..." are treated as shortened and get their
                                // full name from companies_hm as a tooltip. The tooltip is cleared
                                // for other entries because the same renderer component is reused
                                // for every row.
                                if (value.toString().contains("...")) {
                                    String toolTipText = companies_hm.get(value.toString());
                                    setToolTipText(toolTipText);
                                } else {
                                    setToolTipText(null);
                                }
                                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                            }
                        });

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {}
            });

            // Configure voucher type names for JRMS
            if(CurrentProperties.map_url.contains("jrms")) {
                // When CurrentProperties.map_url contains the checked substring, the four
                // VoucherTypeName fields are given the alternate voucher type names assigned here,
                // replacing whatever they held before.
                VoucherTypeName.contra = "E Contra";
                VoucherTypeName.journal = "E JOURNAL";
                VoucherTypeName.payment = "E PAYMENTS";
                VoucherTypeName.receipt = "E Receipt";
            }

            // Setup keyboard shortcuts
            setupKeyboardShortcuts();

            // The frame is shown only after every setting above is applied. An
            // UnsupportedLookAndFeelException from setLookAndFeel skips all of the constructor
            // after it, including this setVisible, and leaves the frame hidden.
            setVisible(true);
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the selected date range.
     * Checks if both from and to dates are set and are within valid SQL date range.
     *
     * @return true if dates are valid, false otherwise
     */
    public boolean validDates() {
        // Copies the picker dates into CurrentProperties in three forms, then leaves the range
        // decision to OtherUtils.isValidSqlDateRange, which reads those fields. For 1 April 2024
        // the yyyy/M/d form is 2024/4/1 and the yyyyMMdd form is 20240401. The fields stay written
        // even when the range check then returns false.
        try {
            // Check if both dates are set
            if (datePicker_from_date.getDate() == null || datePicker_to_date.getDate() == null) {
                JOptionPane.showMessageDialog(null, "Invalid Date");
                return false;
            }

            // Update current properties with selected dates
            CurrentProperties.from_date_localdate = datePicker_from_date.getDate();
            CurrentProperties.to_date_localdate = datePicker_to_date.getDate();

            // Set date strings in different formats
            CurrentProperties.from_date = datePicker_from_date.getDate()
                .format(DateTimeFormatter.ofPattern("yyyy/M/d"));
            CurrentProperties.to_date = datePicker_to_date.getDate()
                .format(DateTimeFormatter.ofPattern("yyyy/M/d"));
            CurrentProperties.from_date_tallyformat = datePicker_from_date.getDate()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            CurrentProperties.to_date_tallyformat = datePicker_to_date.getDate()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd"));

            // Validate date range
            return OtherUtils.isValidSqlDateRange();

        } catch (Exception e) {
            // Any exception while formatting or validating is reported with the same Invalid Date
            // message and counts as invalid.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Invalid Date");
            return false;
        }
    }

    /**
     * Sets all sync operations to off.
     * Used to reset sync settings to default state.
     */
    public static void setAllOff() {
        // Master data settings
        CurrentProperties.masters = "off";

        // Sales related settings
        CurrentProperties.sales_vouchers = "off";
        // Flags are strings, not booleans. start_importing calls setAllOff before every run, so no
        // sync type switched on earlier carries into the next run.
        CurrentProperties.sales_return = "off";
        CurrentProperties.sales_rate_difference_gain = "off";

        // Purchase related settings
        CurrentProperties.purchase_vouchers = "off";
        CurrentProperties.purchase_return = "off";
        CurrentProperties.purchase_rate_difference_gain = "off";

        // Note settings
        CurrentProperties.debit_note = "off";
        CurrentProperties.credit_note = "off";

        // Transaction settings
        CurrentProperties.payment = "off";
        CurrentProperties.receipt = "off";
        CurrentProperties.contra = "off";
        CurrentProperties.journal_voucher = "off";
        CurrentProperties.payroll_voucher = "off";

        // Other settings
        CurrentProperties.e_invoice = "off";
        CurrentProperties.sales_and_purchase = "off";

        // Wholesale settings
        CurrentProperties.wholesale = "off";
        CurrentProperties.wholesale_return = "off";
    }

    /**
     * Handles the exit menu item click event
     * @param e The action event that triggered this method
     */
    private void menuItem_exit(ActionEvent e) {
        // System.exit ends every thread, including the server check executor and any running
        // SwingWorker, the same way the frame's EXIT_ON_CLOSE does.
        System.exit(0);
    }

    /**
     * Displays the about dialog with application information
     * @param e The action event that triggered this method
     */
    private void menuItem_about_us_on_click(ActionEvent e) {
        // The dialog body is an Object array, which JOptionPane stacks vertically: components are
        // shown as they are, and strings are shown as labels.
        JLabel titleLabel = new JLabel("Tally API Integration");
        titleLabel.setFont(FlatUIUtils.nonUIResource(UIManager.getFont("h1.font")));

        String link = "";
        JLabel linkLabel = new JLabel("<html><a href=\"#\">" + link + "</a></html>");
        linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        linkLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(link));
                } catch (IOException | URISyntaxException ex) {
                    JOptionPane.showMessageDialog(linkLabel, "Failed to open '"+link+"' in browser.", "About", JOptionPane.PLAIN_MESSAGE);
                }
            }
        });

        JOptionPane.showMessageDialog(
                this,
                new Object[]{
                        titleLabel,
                        "Database to Tally via API",
                        " ",
                        "Copyright 2012-" + Year.now(),
                        linkLabel
                },
                "About",
                JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Displays the token dialog with the current API token
     * @param e The action event that triggered this method
     */
    private void menu_item_set_api_key_on_click(ActionEvent e) {
        JLabel titleLabel = new JLabel();
        titleLabel.setText("Token");

        // Reads the token again each time the dialog opens and stores it in FAGlobal.token, so
        // opening this dialog also refreshes the token that later jobs use.
        FAGlobal.token = new Token().getToken();
        String initialValue = FAGlobal.token;

        JTextArea textArea = new JTextArea(15, 35);
        textArea.setText(initialValue);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        // A read-only, word-wrapped area inside a scroll pane lets a long token be viewed and
        // copied but not edited here.
        textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textArea);

        JOptionPane optionPane = new JOptionPane();
        optionPane.setMessage(new Object[] { "", scrollPane });
        optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
        optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);

        Object[] options = { "Ok", "Cancel" };

        Window window = SwingUtilities.windowForComponent(this);
        // The JOptionPane built above only supplies the message, option type and message type to
        // showOptionDialog. The returned choice is ignored, so Ok and Cancel both just close the
        // dialog.
        JOptionPane.showOptionDialog(window, optionPane.getMessage(), titleLabel.getText(),
                optionPane.getOptionType(), optionPane.getMessageType(), null, options, options[0]);
    }

    /**
     * Checks all checkboxes in the panel
     * @param e The mouse event that triggered this method
     */
    private void label_check_allMouseClicked(MouseEvent e) {
        checkbox_check_uncheck(true);
    }

    /**
     * Unchecks all checkboxes in the panel
     * @param e The mouse event that triggered this method
     */
    private void label_uncheck_allMouseClicked(MouseEvent e) {
        checkbox_check_uncheck(false);
    }

    /**
     * Helper method to check or uncheck all checkboxes in the panel
     * @param value true to check all, false to uncheck all
     */
    private void checkbox_check_uncheck(boolean value) {
        // Looks one level down only: it visits each JPanel child of panel1 and sets every
        // JCheckBox found directly inside that child to the given value.
        for (Component subpanel : panel1.getComponents()) {
            if (subpanel instanceof JPanel) {
                for (Component component : ((JPanel) subpanel).getComponents()) {
                    if (component instanceof JCheckBox) {
                        JCheckBox checkbox = (JCheckBox) component;
                        checkbox.setSelected(value);
                    }
                }
            }
        }
    }

    /**
     * Gets the selected company name from the combobox
     * @return true if a company is selected, false otherwise
     */
    public boolean getSelectedCompanyName() {
        // A null selection or empty display text stops the action with a message. Callers rely on
        // the false return to abort before CurrentProperties.selected_company is touched.
        if(jcomboBoxCompany.getSelectedItem() == null || jcomboBoxCompany.getSelectedItem().toString().isEmpty()) {
            JOptionPane.showMessageDialog(null, "Select Company first.");
            return false;
        }

        String selectedCompany = jcomboBoxCompany.getSelectedItem().toString();

        // Check if company name is truncated and get full name if needed
        if (companies_hm != null && !companies_hm.isEmpty()) {
            // Only entries containing "..." are looked up, so an unshortened name is stored as
            // shown. If the map holds no such key, the lookup yields null and that null is stored.
            if(selectedCompany.contains("...")) {
                selectedCompany = companies_hm.get(selectedCompany);
            }
        }

        // Other code reads the company from this static field, so every action that calls this
        // method works on the full name resolved here.
        CurrentProperties.selected_company = selectedCompany;
        return true;
    }

    private void jbutton_start_onclick(ActionEvent e) {
        start_importing();
    }

    /**
     * Runs validDates first, then getSelectedCompanyName, and only then clears the sync flags and
     * starts the worker. Because || stops at the first failed check, an invalid date skips the
     * company check and its message.
     */
    private void start_importing() {
        if (!validDates() || !getSelectedCompanyName()) {
            return;
        }

        setAllOff();
        // Dates are saved only after both checks pass, so Ctrl+P restores the range of the last
        // run that actually started.
        save_dates();
        new syncTask().execute();
    }

    private void save_dates() {
        // The yyyy/M/d pattern must match the one load_last_used_dates parses; for 5 March 2024 it
        // stores 2024/3/5.
        String from_date = datePicker_from_date.getDate()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy/M/d"));
        String to_date = datePicker_to_date.getDate().format(java.time.format.DateTimeFormatter.ofPattern("yyyy/M/d"));

        MyPreferences prefs = new MyPreferences();
        prefs.setPrefs("last_used_from_date", from_date);
        prefs.setPrefs("last_used_to_date", to_date);
    }

    private void load_last_used_dates() {
        MyPreferences prefs = new MyPreferences();
        String from_date = prefs.getPrefs("last_used_from_date");
        String to_date = prefs.getPrefs("last_used_to_date");

        // A missing or empty preference leaves that picker unchanged, so on a first run the
        // default dates stay in place.
        if (from_date != null && !from_date.isEmpty()) {
            datePicker_from_date.setDate(
                    java.time.LocalDate.parse(from_date, java.time.format.DateTimeFormatter.ofPattern("yyyy/M/d")));
        }

        if (to_date != null && !to_date.isEmpty()) {
            datePicker_to_date.setDate(
                    java.time.LocalDate.parse(to_date, java.time.format.DateTimeFormatter.ofPattern("yyyy/M/d")));
        }
    }

    // Maps a possibly truncated combobox entry back to the full company name
    private String resolveSelectedCompany() {
        // Unlike getSelectedCompanyName, this maps any entry present as a key, not only entries
        // containing "...". An entry missing from the map is returned as shown. Callers first pass
        // getSelectedCompanyName, which rejects a null selection before this runs.
        String selectedItem = jcomboBoxCompany.getSelectedItem().toString();
        if (companies_hm != null && companies_hm.containsKey(selectedItem)) {
            return companies_hm.get(selectedItem);
        }
        return selectedItem;
    }

    /**
     * Runs the checked jobs one after another in a fixed order: master downloads, then the master
     * upload, then voucher downloads, then voucher uploads. Each job reads the company, dates and
     * token from static globals, so a later job sees whatever earlier jobs left there.
     */
    class syncTask extends SwingWorker<Boolean, Void> {
        @Override
        public Boolean doInBackground() {
            label_loading.setVisible(true);

            // Resolves the company from the combo box again at run time, overwriting the value
            // that getSelectedCompanyName stored before execute().
            CurrentProperties.selected_company = resolveSelectedCompany();
            FAGlobal.token = new Token().getToken();
            // An empty token aborts before any job runs, and returning false makes done() skip its
            // Done message.
            if(FAGlobal.token.isEmpty()) {
                JOptionPane.showMessageDialog(null, "Token not found");
                return false;
            }

            if (checkBox_ledger13.isSelected()) {
                DownloadMaster.fetch("ledger", true, true);
            }
            if (checkBox_ledger17.isSelected()) {
                DownloadMaster.fetch("product", true, true);
            }
            if (checkBox_ledger18.isSelected()) {
                DownloadMaster.fetch("warehouse", true, true);
            }
            if (checkBox_ledger15.isSelected()) {
                // Warehouses are uploaded first, then ledgers, then items.
                UploadWarehouse.main(null);
                UploadLedgers.main(null);
                UploadItems.main(null);
            }
            if (checkBox_ledger14.isSelected()) {
                // Each download type gets its own one-element list and its own fetch call. When
                // several types are checked, they run as separate fetches rather than one combined
                // request.
                ArrayList<String> entity_type_al = new ArrayList<>();
                entity_type_al.add("sales_order");
                DownloadVoucher.fetch(entity_type_al, true);
            }
            if (checkBox_ledger19.isSelected()) {
                ArrayList<String> entity_type_al = new ArrayList<>();
                entity_type_al.add("invoice");
                DownloadVoucher.fetch(entity_type_al, true);
            }
            if (checkBox_ledger20.isSelected()) {
                ArrayList<String> entity_type_al = new ArrayList<>();
                entity_type_al.add("credit_note");
                DownloadVoucher.fetch(entity_type_al, true);
            }
            if (checkBox_ledger21.isSelected()) {
                ArrayList<String> entity_type_al = new ArrayList<>();
                entity_type_al.add("purchase_invoice");
                DownloadVoucher.fetch(entity_type_al, true);
            }
            if (checkBox_ledger22.isSelected()) {
                ArrayList<String> entity_type_al = new ArrayList<>();
                entity_type_al.add("payment_collection");
                DownloadVoucher.fetch(entity_type_al, true);
            }
            if (checkBox_ledger16.isSelected()) {
                // allowedVoucherType is a shared static list, so it is cleared before each upload
                // and refilled with only this checkbox's types. Without the clear, the types from
                // the previous checkbox would be uploaded again in this pass.
                FAGlobal.allowedVoucherType.clear();
                FAGlobal.allowedVoucherType.add("Sales");
                UploadVoucher.retriveVouchers("date_range");
            }
            if (checkBox_ledger23.isSelected()) {
                FAGlobal.allowedVoucherType.clear();
                FAGlobal.allowedVoucherType.add("Credit Note");
                UploadVoucher.retriveVouchers("date_range");
            }
            if (checkBox_ledger24.isSelected()) {
                FAGlobal.allowedVoucherType.clear();
                // Other Upload sends five voucher types in a single retriveVouchers pass.
                FAGlobal.allowedVoucherType.add("Sales Order");
                FAGlobal.allowedVoucherType.add("Purchase");
                FAGlobal.allowedVoucherType.add("Purchase Order");
                FAGlobal.allowedVoucherType.add("Debit Note");
                FAGlobal.allowedVoucherType.add("Receipt");
                UploadVoucher.retriveVouchers("date_range");
            }
            // Also reached when no checkbox is selected, so done() still shows Done in that case.
            return true;
        }

        @Override
        public void done() {
            try {
                label_loading.setVisible(false);

                // get() returns the doInBackground result or throws. Both kinds of failure are
                // rethrown as RuntimeException on the event dispatch thread, after the loading
                // label has already been hidden.
                boolean status = get();
                if (status) {
                    System.out.println("Done");
                    JOptionPane.showMessageDialog(null, "Done");
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void _start_import(ActionEvent e) {
        start_importing();
    }

    private void _settings(ActionEvent e) {
        new SettingsForm().setVisible(true);
    }

    private void _show_log(ActionEvent e) {
        LogConsoleFrame.getInstance(version);
    }

    private void _autosync(ActionEvent e) {
        // Checks the company before the dates, the reverse of start_importing. Both must pass and
        // the token must be non-empty before auto sync starts with the interval saved in
        // preferences.
        if(getSelectedCompanyName() && validDates()) {
            FAGlobal.token = new Token().getToken();
            if(FAGlobal.token.isEmpty()) {
                JOptionPane.showMessageDialog(null, "Invalid Token");
                return;
            }
            autoSyncManager.startAutoSync(autoSyncManager.getIntervalFromPrefs());
        }
    }

    private void _autosyncstop(ActionEvent e) {
        autoSyncManager.stopAutoSync();
    }

    private void menu_educational_mode(ActionEvent e) {
        if (e.getSource() == menu_educational_mode) {
            // Changes only CurrentProperties.is_tally_educational for this session; unlike the
            // Settings menu toggles, it is not saved to MyPreferences.
            CurrentProperties.is_tally_educational = menu_educational_mode.isSelected();
            if (CurrentProperties.is_tally_educational) {
                JOptionPane.showMessageDialog(null, "Educational Mode enabled");
            } else {
                JOptionPane.showMessageDialog(null, "Educational Mode disabled");
            }
        }
    }

    private void menu_delete_after_consume(ActionEvent e) {
        if (e.getSource() == menu_delete_after_consume) {
            // The global is copied from the menu item only when the item is clicked. The item
            // starts checked in initComponents, and the new state is not saved to preferences.
            FAGlobal.delete_message_after_consume = menu_delete_after_consume.isSelected();
            if (FAGlobal.delete_message_after_consume) {
                JOptionPane.showMessageDialog(null, "Delete After Consume enabled");
            } else {
                JOptionPane.showMessageDialog(null, "Delete After Consume disabled");
            }
        }
    }

    private void _clear_queue_master(ActionEvent e) {
        // Runs directly on the event dispatch thread, so the window does not respond until
        // ClearQueue.clear returns.
        com.TalveLia.desktopapp.FA.ClearQueue.clear();
    }

    /**
     * Returns the count from UpdateLedgerDetails.updateIntoTally, which done() shows as Ledgers
     * Updated once the background work ends.
     */
    class updateGSTTask extends SwingWorker<Integer, Void> {
        @Override
        public Integer doInBackground() {
            label_loading.setVisible(true);

            CurrentProperties.selected_company = resolveSelectedCompany();
            FAGlobal.token = new Token().getToken();

            return UpdateLedgerDetails.updateIntoTally();
        }

        @Override
        public void done() {
            try {
                label_loading.setVisible(false);
                System.out.println("Done");
                // get() rethrows a background failure, which is wrapped in RuntimeException after
                // the label is hidden, so no count message appears in that case.
                JOptionPane.showMessageDialog(null, "Ledgers Updated: " + get());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same flow as updateGSTTask, but calls UpdateHSNDetails and reports the returned count as
     * Items Updated.
     */
    class updateHSNTask extends SwingWorker<Integer, Void> {
        @Override
        public Integer doInBackground() {
            label_loading.setVisible(true);

            CurrentProperties.selected_company = resolveSelectedCompany();
            FAGlobal.token = new Token().getToken();

            return UpdateHSNDetails.updateIntoTally();
        }

        @Override
        public void done() {
            try {
                label_loading.setVisible(false);
                System.out.println("Done");
                JOptionPane.showMessageDialog(null, "Items Updated: " + get());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Last server state seen by check. It starts false, so the first probe that finds the server
     * up counts as a change and sets the icon. It is read and written under serverLock.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean server_previousStatus = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Serializes the status comparison and the VirtualServer start between the thread that
     * completes the probe and the event dispatch thread used by the failure path.
     */
    private static final Object serverLock = new Object();

    /**
     * Checks if the local server is running by attempting to connect to its endpoint.
     * Updates the UI to reflect server status and starts a virtual server if needed.
     */
    public static void check() {
        // Create async task to check server status
        CompletableFuture<Void> serverCheck = isServerRunning().thenAccept(isRunning -> {
            // Runs on the thread that completes the probe future. Once the status is updated
            // below, server_previousStatus equals isRunning, so the later start condition reduces
            // to !isRunning. As a result, each probe that finds the server down calls
            // start_virtual_server, not only the first one.
            synchronized (serverLock) {
                // Update status if changed
                if (isRunning != server_previousStatus.get()) {
                    System.out.println("Server running: " + isRunning);
                    server_previousStatus.set(isRunning);

                    // Update UI on EDT
                    SwingUtilities.invokeLater(() -> {
                        try {
                            // Swing components must be changed on the event dispatch thread, so
                            // the icon update is posted there. A missing image resource makes the
                            // ImageIcon constructor throw, which the catch turns into a log line.
                            ImageIcon icon = new ImageIcon(Dashboard.class.getResource(
                                    isRunning ? "/img/exist.png" : "/img/notexist.png"));
                            controlBar.getVtLabel().setIcon(icon);
                        } catch (Exception e) {
                            System.err.println("Failed to update server status icon: " + e.getMessage());
                        }
                    });
                }

                // Start virtual server if not running
                if (!isRunning && !server_previousStatus.get()) {
                    try {
                        VirtualServer.start_virtual_server();
                    } catch (Exception e) {
                        System.err.println("Failed to start virtual server: " + e.getMessage());
                    }
                }
            }
        }).exceptionally(e -> {
            // isServerRunning turns its own exceptions into false, so this branch handles a
            // failure raised in the stage above. It marks the status as running before starting
            // VirtualServer, so a later check that finds the server up sees no change and leaves
            // the icon as it is.
            System.err.println("Server check failed: " + e.getMessage());
            // Try to start virtual server on check failure
            SwingUtilities.invokeLater(() -> {
                try {
                    synchronized (serverLock) {
                        if (!server_previousStatus.get()) {
                            server_previousStatus.set(true);
                            try {
                                VirtualServer.start_virtual_server();
                            } catch (Exception ex) {
                                System.err.println("Failed to start virtual server after error: " + ex.getMessage());
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.err.println("Error handling server check failure: " + ex.getMessage());
                }
            });
            // Returning null completes the future normally, so the get below does not report this
            // failure a second time.
            return null;
        });

        // Wait for check to complete with timeout
        try {
            // Blocks the scheduler thread for up to 5 seconds. The probe's connect and read
            // timeouts are 2 seconds each, so a run usually ends sooner. A timeout only logs; the
            // probe keeps running and may still update the state afterwards.
            serverCheck.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            System.err.println("Server check timed out");
        } catch (InterruptedException | ExecutionException e) {
            System.err.println("Server check failed: " + e.getMessage());
        }
    }

    /**
     * Asynchronously checks if the local server is running
     * @return CompletableFuture<Boolean> true if server is running, false otherwise
     */
    public static CompletableFuture<Boolean> isServerRunning() {
        // supplyAsync runs the probe on the common ForkJoinPool. A HEAD request fetches only
        // headers, and any status from 200 through 399 counts as running, so a 302 redirect means
        // up while 404 or 500 means down. A refused connection, a timeout or a malformed VT_URL
        // all give false.
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(FAGlobal.VT_URL).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(2000); // 2 seconds timeout
                connection.setReadTimeout(2000);    // 2 seconds timeout
                int responseCode = connection.getResponseCode();
                return (200 <= responseCode && responseCode <= 399);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private void _mapping(ActionEvent e) {
        // Continues only when GETID.get() returns exactly this fixed string; for any other value
        // the item returns without a message.
        if(!GETID.get().equals("00000000-0000-0000-0000-000000000000/0000000000000000/DESKTOP-EXAMPLE")) {
            return;
        }

        // The token is checked before the company, and either failure returns. Only after both
        // pass is MappingPanel created, later, on the event dispatch thread.
        FAGlobal.token = new Token().getToken();
        if(FAGlobal.token.isEmpty()) {
            JOptionPane.showMessageDialog(null, "Token not found");
            return;
        }

        if(!getSelectedCompanyName()) {
            return;
        }
        // invokeLater defers building the panel until the current event has finished.
        EventQueue.invokeLater(() -> {
            new MappingPanel().setVisible(true);
        });
    }

    /**
     * Bindings go on the root pane with WHEN_IN_FOCUSED_WINDOW, so they fire whichever child has
     * focus. getMenuShortcutKeyMaskEx gives the platform's menu modifier: Ctrl on Windows and
     * Linux, Command on macOS. Ctrl+P has no menu item; the other two shortcuts also set
     * accelerators so the menus show their keys.
     */
    private void setupKeyboardShortcuts() {
        // Get the root pane for key bindings
        JRootPane rootPane = this.getRootPane();

        // Create actions for shortcuts
        Action showLogAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LogConsoleFrame.getInstance(version);
            }
        };

        // For loading last used dates
        Action loadDatesAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                load_last_used_dates();
            }
        };

        // For showing token dialog
        Action showTokenAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // menu_item_set_api_key_on_click ignores its event argument, so a synthetic event
                // built here lets the shortcut reuse that handler.
                ActionEvent dummyEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
                menu_item_set_api_key_on_click(dummyEvent);
            }
        };

        // Define keyboard shortcuts
        KeyStroke ctrlL = KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        KeyStroke ctrlP = KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        KeyStroke ctrlT = KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

        // Register key bindings
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = rootPane.getActionMap();

        // Ctrl+L for log, Ctrl+P for load dates, Ctrl+T for token
        inputMap.put(ctrlL, "showLog");
        actionMap.put("showLog", showLogAction);
        menuItem_show_log.setAccelerator(ctrlL);

        inputMap.put(ctrlP, "loadDates");
        actionMap.put("loadDates", loadDatesAction);


        inputMap.put(ctrlT, "showToken");
        actionMap.put("showToken", showTokenAction);
        menuItem_set_api_key.setAccelerator(ctrlT);
    }

    private void item_custom_menu(ActionEvent e) {
        if(!getSelectedCompanyName()) {
            return;
        }
        // The local variable is never read again, so the CheckboxListFrame constructor does all
        // the work. The group fetch runs on the event dispatch thread.
        CheckboxListFrame item_frame = new CheckboxListFrame("stockitem", TallyGroupFetch.getItemGroups());
    }

    private void ledger_custom_menu(ActionEvent e) {
        if(!getSelectedCompanyName()) {
            return;
        }

        CheckboxListFrame ledger_frame = new CheckboxListFrame("ledger", TallyGroupFetch.getLedgerGroups());
    }

    /**
     * Sets the global and saves "on" or "off", so the constructor restores the same state on the
     * next start. The message is shown before the preference is written.
     */
    private void _roundoff(ActionEvent e) {
        if(e.getSource() == checkBoxMenuItem_roundoff) {
            FAGlobal.round_off = checkBoxMenuItem_roundoff.isSelected();
            if(FAGlobal.round_off) {
                JOptionPane.showMessageDialog(null, "Round off enabled");
                new MyPreferences().setPrefs("round_off", "on");
            } else {
                JOptionPane.showMessageDialog(null, "Round off disabled");
                new MyPreferences().setPrefs("round_off", "off");
            }
        }
    }

    private void _updategstno(ActionEvent e) {
        if(!getSelectedCompanyName()) {
            return;
        }

        // Nothing changes until the user confirms; any other answer, including closing the dialog,
        // leaves the ledgers untouched.
        int dialogButton = JOptionPane.YES_NO_OPTION;
        int dialogResult = JOptionPane.showConfirmDialog(null,
                "This alter Tally ledgers with address, state, country, pincode, and GST details from DMS.",
                "Warning",
                dialogButton);

        if (dialogResult == JOptionPane.YES_OPTION){
            new updateGSTTask().execute();
        }
    }

    private void item_erpid_concat(ActionEvent e) {
        if(e.getSource() == checkBoxMenuItem1) {
            // Same toggle pattern as round off: the global flag, the message, and an "on" or "off"
            // preference that the constructor reads back.
            FAGlobal.item_erpid_concat = checkBoxMenuItem1.isSelected();
            if(FAGlobal.item_erpid_concat) {
                JOptionPane.showMessageDialog(null, "Item ERPid Concat enabled");
                new MyPreferences().setPrefs("item_erpid_concat", "on");
            } else {
                JOptionPane.showMessageDialog(null, "Item ERPid Concat disabled");
                new MyPreferences().setPrefs("item_erpid_concat", "off");
            }
        }
    }

    private void item_variant_concat(ActionEvent e) {
        if(e.getSource() == checkBoxMenuItem2) {
            // Same toggle pattern, for the item_variant_concat flag and preference.
            FAGlobal.item_variant_concat = checkBoxMenuItem2.isSelected();
            if(FAGlobal.item_variant_concat) {
                JOptionPane.showMessageDialog(null, "Item Variant Concat enabled");
                new MyPreferences().setPrefs("item_variant_concat", "on");
            } else {
                JOptionPane.showMessageDialog(null, "Item Variant Concat disabled");
                new MyPreferences().setPrefs("item_variant_concat", "off");
            }
        }
    }

    private void _download_excel(ActionEvent e) {
        if(!getSelectedCompanyName()) {
            return;
        }

        // Create a SwingWorker to run the Excel generation in a background thread
        SwingWorker<Void, Void> excelGeneratorWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                label_loading.setVisible(true);
                ExcelGeneratorMaster.generateExcel();
                return null;
            }

            @Override
            protected void done() {
                label_loading.setVisible(false);
                try {
                    get(); // Will throw exception if doInBackground threw one
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "Error generating Excel: " + ex.getMessage());
                }
            }
        };

        // Execute the worker
        excelGeneratorWorker.execute();
    }

    private void _upload_excel(ActionEvent e) {
        if(!getSelectedCompanyName()) {
            return;
        }

        // Create a SwingWorker to run the Excel import in a background thread
        SwingWorker<Void, Void> excelImportWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // ExcelImport is constructed and shown from the worker thread, and done() only
                // prints any exception raised there.
                ExcelImport excelImport = new ExcelImport();
                excelImport.setVisible(true);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get(); // Will throw exception if doInBackground threw one
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // Execute the worker
        excelImportWorker.execute();
    }

    /**
     * Creates a backup of the selected Tally company.
     * Prompts user for confirmation before proceeding.
     *
     * @param e The action event that triggered this method
     */
    private void _create_backup(ActionEvent e) {
        // Check if company is selected
        if (!getSelectedCompanyName()) {
            return;
        }

        // Get user confirmation for backup
        int dialogButton = JOptionPane.YES_NO_OPTION;
        // The confirmation shows CurrentProperties.selected_company, which getSelectedCompanyName
        // has already resolved to the full name.
        int dialogResult = JOptionPane.showConfirmDialog(null,
            "Tally Company to backup: " + CurrentProperties.selected_company,
            "Confirm",
            dialogButton);

        // Any answer other than Yes, including closing the dialog, stops before the backup runs.
        if (dialogResult != JOptionPane.YES_OPTION) {
            return;
        }

        // Execute backup
        boolean backupOk = TallyCompanyBackup.backupCompanyWithProgressDialog();

        // Show result
        if (backupOk) {
            // The backup runs on the event dispatch thread, and only its boolean result decides
            // which of the two messages is shown.
            JOptionPane.showMessageDialog(null, "Backup successful.");
        } else {
            JOptionPane.showMessageDialog(null, "Backup failed!");
        }
    }

    private void _backup_location(ActionEvent e) {
        TallyCompanyBackup.open_backup_folder_location();
    }

    private void _autosync_settings(ActionEvent e) {
        if (!getSelectedCompanyName()) {
            return;
        }
        
        // Create and show the settings frame
        com.TalveLia.desktopapp.AutoSync.AutoSyncSettingsFrame settingsFrame = 
            new com.TalveLia.desktopapp.AutoSync.AutoSyncSettingsFrame(this, autoSyncManager);
        // The frame receives this window and the shared autoSyncManager, so changes made there act
        // on the manager created in the constructor.
        settingsFrame.setVisible(true);
    }
    
    private void _updatehsn(ActionEvent e) {
        if(!getSelectedCompanyName()) {
            return;
        }

        int dialogButton = JOptionPane.YES_NO_OPTION;
        int dialogResult = JOptionPane.showConfirmDialog(null,
            "This alter Tally items with HSN and tax rates from DMS.",
            "Warning",
            dialogButton);

        // Item details are altered only after the user answers Yes; the worker then reports how
        // many items were updated.
        if (dialogResult == JOptionPane.YES_OPTION){
            new updateHSNTask().execute();
        }
    }

    private void prefixGST(ActionEvent e) {
        if (e.getSource() == checkBoxMenuItemPrefixGST) {
            // The saved value is read back by the constructor, which treats anything other than on
            // or off as on.
            FAGlobal.prefix_gst_ledgers = checkBoxMenuItemPrefixGST.isSelected();
            if (FAGlobal.prefix_gst_ledgers) {
                JOptionPane.showMessageDialog(null, "GST ledger will have prefix 'Input' and 'Output'");
                new MyPreferences().setPrefs("prefix_gst_ledgers", "on");
            } else {
                JOptionPane.showMessageDialog(null, "GST ledger prefix disabled");
                new MyPreferences().setPrefs("prefix_gst_ledgers", "off");
            }
        }
    }

    /**
     * Creates every control, wires each menu item to its handler through a lambda, and assembles
     * three areas: the north bar (company and dates), the center (checkbox grid and Start button),
     * and the static controlBar at the bottom.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        menuBar1 = new JMenuBar();
        this.menu1 = new JMenu();
        menuItem_set_api_key = new JMenuItem();
        menuItem_settings = new JMenuItem();
        menuItem1 = new JMenu();
        ledger_custom_menu = new JMenuItem();
        menuItem3 = new JMenuItem();
        menu_mapping = new JMenuItem();
        menuItem_autosync_settings = new JMenuItem();
        menuItem_exit = new JMenuItem();
        this.menu3 = new JMenu();
        menuItem_show_log = new JMenuItem();
        menu_backup = new JMenu();
        menuItem_create_backup = new JMenuItem();
        menuItem_backup_location = new JMenuItem();
        this.menu5 = new JMenu();
        menuItem_download_excel = new JMenuItem();
        menuItem_upload_excel = new JMenuItem();
        menu3_run = new JMenu();
        menuItem_start_import = new JMenuItem();
        menuItem_autosync = new JMenuItem();
        menuItem_autosyncstop = new JMenuItem();
        menuItem_updategstno = new JMenuItem();
        menuItem_updatehsn = new JMenuItem();
        this.menu4 = new JMenu();
        checkBoxMenuItem_roundoff = new JCheckBoxMenuItem();
        checkBoxMenuItem1 = new JCheckBoxMenuItem();
        checkBoxMenuItem2 = new JCheckBoxMenuItem();
        checkBoxMenuItemPrefixGST = new JCheckBoxMenuItem();
        this.menu2 = new JMenu();
        menu_educational_mode = new JCheckBoxMenuItem();
        menu_delete_after_consume = new JCheckBoxMenuItem();
        checkBoxMenuItem_clear_queue_master = new JMenuItem();
        menuItem_about_us = new JMenuItem();
        north = new JPanel();
        label7 = new JLabel();
        jcomboBoxCompany = new JComboBox<>();
        label8 = new JLabel();
        datePicker_from_date = new DatePicker();
        label9 = new JLabel();
        datePicker_to_date = new DatePicker();
        controlBar = new ControlBar();
        center = new JPanel();
        panel8 = new JPanel();
        panel1 = new JPanel();
        checkBox_ledger15 = new JCheckBox();
        checkBox_ledger14 = new JCheckBox();
        checkBox_ledger16 = new JCheckBox();
        checkBox_ledger13 = new JCheckBox();
        checkBox_ledger19 = new JCheckBox();
        checkBox_ledger23 = new JCheckBox();
        checkBox_ledger17 = new JCheckBox();
        checkBox_ledger20 = new JCheckBox();
        checkBox_ledger24 = new JCheckBox();
        checkBox_ledger18 = new JCheckBox();
        checkBox_ledger21 = new JCheckBox();
        checkBox_ledger22 = new JCheckBox();
        panel2 = new JPanel();
        jbutton_start = new JButton();
        label_loading = new JLabel();

        //======== this ========
        setTitle("Tally Connects");
        // Closing the window exits the JVM, the same as the Exit menu item.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);
        var contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== this.menu1 ========
        {
            this.menu1.setText("File");

            //---- menuItem_set_api_key ----
            menuItem_set_api_key.setText("Token");
            menuItem_set_api_key.addActionListener(e -> menu_item_set_api_key_on_click(e));
            this.menu1.add(menuItem_set_api_key);

            //---- menuItem_settings ----
            menuItem_settings.setText("Settings");
            menuItem_settings.addActionListener(e -> _settings(e));
            this.menu1.add(menuItem_settings);

            //======== menuItem1 ========
            {
                menuItem1.setText("Custom Master");

                //---- ledger_custom_menu ----
                ledger_custom_menu.setText("Ledger");
                ledger_custom_menu.addActionListener(e -> ledger_custom_menu(e));
                menuItem1.add(ledger_custom_menu);

                //---- menuItem3 ----
                menuItem3.setText("Stock Items");
                menuItem3.addActionListener(e -> item_custom_menu(e));
                menuItem1.add(menuItem3);
            }
            this.menu1.add(menuItem1);

            //---- menu_mapping ----
            menu_mapping.setText("Master Mapping");
            menu_mapping.addActionListener(e -> _mapping(e));
            this.menu1.add(menu_mapping);

            //---- menuItem_autosync_settings ----
            menuItem_autosync_settings.setText("AutoSync Settings");
            menuItem_autosync_settings.addActionListener(e -> _autosync_settings(e));
            this.menu1.add(menuItem_autosync_settings);

            //---- menuItem_exit ----
            menuItem_exit.setText("Exit");
            menuItem_exit.addActionListener(e -> menuItem_exit(e));
            this.menu1.add(menuItem_exit);
        }
        menuBar1.add(this.menu1);

        //======== this.menu3 ========
        {
            this.menu3.setText("Log");

            //---- menuItem_show_log ----
            menuItem_show_log.setText("Show Log");
            menuItem_show_log.addActionListener(e -> _show_log(e));
            this.menu3.add(menuItem_show_log);
        }
        menuBar1.add(this.menu3);

        //======== menu_backup ========
        {
            menu_backup.setText("Backup");

            //---- menuItem_create_backup ----
            menuItem_create_backup.setText("Create Backup");
            menuItem_create_backup.addActionListener(e -> _create_backup(e));
            menu_backup.add(menuItem_create_backup);

            //---- menuItem_backup_location ----
            menuItem_backup_location.setText("Backup Location");
            menuItem_backup_location.addActionListener(e -> _backup_location(e));
            menu_backup.add(menuItem_backup_location);
        }
        menuBar1.add(menu_backup);

        //======== this.menu5 ========
        {
            this.menu5.setText("Mapping");

            //---- menuItem_download_excel ----
            menuItem_download_excel.setText("Download Excel");
            menuItem_download_excel.addActionListener(e -> _download_excel(e));
            this.menu5.add(menuItem_download_excel);

            //---- menuItem_upload_excel ----
            menuItem_upload_excel.setText("Upload Excel");
            menuItem_upload_excel.addActionListener(e -> _upload_excel(e));
            this.menu5.add(menuItem_upload_excel);
        }
        menuBar1.add(this.menu5);

        //======== menu3_run ========
        {
            menu3_run.setText("Run");

            //---- menuItem_start_import ----
            menuItem_start_import.setText("Start Import");
            menuItem_start_import.addActionListener(e -> _start_import(e));
            menu3_run.add(menuItem_start_import);

            //---- menuItem_autosync ----
            menuItem_autosync.setText("Auto Sync Start");
            // Both auto sync items in the Run menu are created hidden, so they do not show in the
            // menu as built here, though their handlers are wired.
            menuItem_autosync.setVisible(false);
            menuItem_autosync.addActionListener(e -> _autosync(e));
            menu3_run.add(menuItem_autosync);

            //---- menuItem_autosyncstop ----
            menuItem_autosyncstop.setText("Auto Sync Stop");
            menuItem_autosyncstop.setVisible(false);
            menuItem_autosyncstop.addActionListener(e -> _autosyncstop(e));
            menu3_run.add(menuItem_autosyncstop);

            //---- menuItem_updategstno ----
            menuItem_updategstno.setText("Update Ledger Details");
            menuItem_updategstno.addActionListener(e -> _updategstno(e));
            menu3_run.add(menuItem_updategstno);

            //---- menuItem_updatehsn ----
            menuItem_updatehsn.setText("Update Item Details");
            menuItem_updatehsn.addActionListener(e -> _updatehsn(e));
            menu3_run.add(menuItem_updatehsn);
        }
        menuBar1.add(menu3_run);

        //======== this.menu4 ========
        {
            this.menu4.setText("Settings");

            //---- checkBoxMenuItem_roundoff ----
            checkBoxMenuItem_roundoff.setText("Round Off");
            checkBoxMenuItem_roundoff.addActionListener(e -> _roundoff(e));
            this.menu4.add(checkBoxMenuItem_roundoff);

            //---- checkBoxMenuItem1 ----
            checkBoxMenuItem1.setText("Item ERPid Concat");
            checkBoxMenuItem1.addActionListener(e -> item_erpid_concat(e));
            this.menu4.add(checkBoxMenuItem1);

            //---- checkBoxMenuItem2 ----
            checkBoxMenuItem2.setText("Item Variant Concat");
            checkBoxMenuItem2.addActionListener(e -> item_variant_concat(e));
            this.menu4.add(checkBoxMenuItem2);

            //---- checkBoxMenuItemPrefixGST ----
            checkBoxMenuItemPrefixGST.setText("Prefix GST Ledgers");
            checkBoxMenuItemPrefixGST.addActionListener(e -> prefixGST(e));
            this.menu4.add(checkBoxMenuItemPrefixGST);
        }
        menuBar1.add(this.menu4);

        //======== this.menu2 ========
        {
            this.menu2.setText("Help");

            //---- menu_educational_mode ----
            menu_educational_mode.setText("Educational Mode");
            menu_educational_mode.addActionListener(e -> menu_educational_mode(e));
            this.menu2.add(menu_educational_mode);
            this.menu2.addSeparator();

            //---- menu_delete_after_consume ----
            menu_delete_after_consume.setText("Delete After Consume");
            // Starts checked, but the handler runs only on a click, so this initial state is not
            // copied into FAGlobal.delete_message_after_consume here.
            menu_delete_after_consume.setSelected(true);
            menu_delete_after_consume.addActionListener(e -> menu_delete_after_consume(e));
            this.menu2.add(menu_delete_after_consume);

            //---- checkBoxMenuItem_clear_queue_master ----
            checkBoxMenuItem_clear_queue_master.setText("Clear Queue Master");
            checkBoxMenuItem_clear_queue_master.addActionListener(e -> _clear_queue_master(e));
            this.menu2.add(checkBoxMenuItem_clear_queue_master);

            //---- menuItem_about_us ----
            menuItem_about_us.setText("About Us");
            menuItem_about_us.addActionListener(e -> menuItem_about_us_on_click(e));
            this.menu2.add(menuItem_about_us);
        }
        menuBar1.add(this.menu2);
        setJMenuBar(menuBar1);

        //======== north ========
        {
            north.setPreferredSize(new Dimension(1286, 60));
            // Eight fill columns on one 24-pixel row. Column 0 stays empty, column 2 holds the
            // 275-pixel company box, and hidemode 3 lets invisible components take no space.
            north.setLayout(new MigLayout(
                "fill,insets 0,hidemode 3,gap 4 4",
                // columns
                "[fill][fill][275,fill]" +
                "[fill][fill][fill][fill]" +
                "[fill]",
                // rows
                "[24,center]"));

            //---- label7 ----
            label7.setText("Company:");
            label7.setHorizontalAlignment(SwingConstants.RIGHT);
            north.add(label7, "cell 1 0");

            //---- jcomboBoxCompany ----
            jcomboBoxCompany.setMaximumSize(new Dimension(500, 32767));
            north.add(jcomboBoxCompany, "cell 2 0");

            //---- label8 ----
            label8.setText("From:");
            label8.setHorizontalAlignment(SwingConstants.RIGHT);
            north.add(label8, "cell 3 0");

            //---- datePicker_from_date ----
            datePicker_from_date.setText("January 1, 2023");
            datePicker_from_date.setFont(new Font("Segoe UI", Font.PLAIN, 18));
            north.add(datePicker_from_date, "cell 4 0");

            //---- label9 ----
            label9.setText("To:");
            label9.setHorizontalAlignment(SwingConstants.RIGHT);
            north.add(label9, "cell 5 0");

            //---- datePicker_to_date ----
            datePicker_to_date.setText("January 2, 2023");
            datePicker_to_date.setFont(new Font("Segoe UI", Font.PLAIN, 18));
            north.add(datePicker_to_date, "cell 6 0");
        }
        contentPane.add(north, BorderLayout.NORTH);

        //---- controlBar ----
        controlBar.setBorder(new CompoundBorder());
        // controlBar is static, so building a second Dashboard would replace the instance that
        // check() updates.
        contentPane.add(controlBar, BorderLayout.SOUTH);

        //======== center ========
        {

            //======== panel8 ========
            {
                // One 788-pixel column with two rows: the checkbox panel on top with 302 pixels,
                // and the Start button panel below with 138.
                panel8.setLayout(new MigLayout(
                    "hidemode 3",
                    // columns
                    "[788,fill]",
                    // rows
                    "[302]" +
                    "[138]"));

                //======== panel1 ========
                {
                    panel1.setBorder(new TitledBorder("Type"));
                    // Three columns of 183 to 184 pixels and twenty rows. The checkboxes fill rows
                    // 2 to 6, and rows 0, 1 and 7 onward stay empty. Each checkbox's position
                    // comes from its cell constraint, not from the order it is added.
                    panel1.setLayout(new MigLayout(
                        "insets 0,hidemode 3,gap 4 4",
                        // columns
                        "[184,fill]" +
                        "[183,fill]" +
                        "[183,fill]",
                        // rows
                        "[fill]" +
                        "[]" +
                        "[fill]" +
                        "[fill]" +
                        "[fill]" +
                        "[]" +
                        "[]" +
                        "[fill]" +
                        "[fill]" +
                        "[fill]" +
                        "[fill]" +
                        "[fill]" +
                        "[fill]" +
                        "[]" +
                        "[fill]" +
                        "[fill]" +
                        "[]" +
                        "[]" +
                        "[]" +
                        "[]"));

                    //---- checkBox_ledger15 ----
                    checkBox_ledger15.setText("Master Upload");
                    checkBox_ledger15.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger15, "cell 0 2");

                    //---- checkBox_ledger14 ----
                    checkBox_ledger14.setText("Sales Order Download");
                    checkBox_ledger14.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger14, "cell 1 2");

                    //---- checkBox_ledger16 ----
                    checkBox_ledger16.setText("Sales Upload");
                    checkBox_ledger16.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger16, "cell 2 2");

                    //---- checkBox_ledger13 ----
                    checkBox_ledger13.setText("Ledgers Download");
                    checkBox_ledger13.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger13, "cell 0 3");

                    //---- checkBox_ledger19 ----
                    checkBox_ledger19.setText("Invoice Download");
                    checkBox_ledger19.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger19, "cell 1 3");

                    //---- checkBox_ledger23 ----
                    checkBox_ledger23.setText("Credit Note Upload");
                    checkBox_ledger23.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger23, "cell 2 3");

                    //---- checkBox_ledger17 ----
                    checkBox_ledger17.setText("Products Download");
                    checkBox_ledger17.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger17, "cell 0 4");

                    //---- checkBox_ledger20 ----
                    checkBox_ledger20.setText("Credit Note Download");
                    checkBox_ledger20.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger20, "cell 1 4");

                    //---- checkBox_ledger24 ----
                    checkBox_ledger24.setText("Other Upload");
                    checkBox_ledger24.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger24, "cell 2 4");

                    //---- checkBox_ledger18 ----
                    checkBox_ledger18.setText("Warehouse Download");
                    checkBox_ledger18.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger18, "cell 0 5");

                    //---- checkBox_ledger21 ----
                    checkBox_ledger21.setText("PI Download");
                    checkBox_ledger21.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger21, "cell 1 5");

                    //---- checkBox_ledger22 ----
                    checkBox_ledger22.setText("Payment Collection");
                    checkBox_ledger22.setFont(new Font("JetBrains Mono", Font.PLAIN, 14));
                    panel1.add(checkBox_ledger22, "cell 1 6");
                }
                panel8.add(panel1, "cell 0 0");

                //======== panel2 ========
                {
                    // With a null layout, children are placed by setBounds, so the preferred size
                    // has to be computed by hand below.
                    panel2.setLayout(null);

                    //---- jbutton_start ----
                    jbutton_start.setText("Start");
                    jbutton_start.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    jbutton_start.addActionListener(e -> jbutton_start_onclick(e));
                    panel2.add(jbutton_start);
                    jbutton_start.setBounds(0, 0, 110, 40);

                    //---- label_loading ----
                    label_loading.setIcon(new ImageIcon(getClass().getResource("/img/loading.gif")));
                    panel2.add(label_loading);
                    label_loading.setBounds(120, -10, 60, 70);

                    { // compute preferred size
                        // Preferred size is the furthest right and bottom edge of any child, plus
                        // the right and bottom insets. With the button at 0,0,110,40 and the label
                        // at 120,-10,60,70, the width is max(110, 180) = 180 and the height
                        // max(40, 60) = 60, before insets.
                        Dimension preferredSize = new Dimension();
                        for(int i = 0; i < panel2.getComponentCount(); i++) {
                            Rectangle bounds = panel2.getComponent(i).getBounds();
                            preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
                            preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
                        }
                        Insets insets = panel2.getInsets();
                        preferredSize.width += insets.right;
                        preferredSize.height += insets.bottom;
                        panel2.setMinimumSize(preferredSize);
                        panel2.setPreferredSize(preferredSize);
                    }
                }
                // growx 0 keeps the button panel at its computed width, so alignx center can
                // centre it in the column.
                panel8.add(panel2, "cell 0 1,alignx center,growx 0");
            }

            // panel8 is fixed at 626 by 422 pixels. Horizontally, a flexible leading gap pushes it
            // right and a fixed 138-pixel gap follows it; vertically, it sits at the top with a
            // flexible gap below.
            GroupLayout centerLayout = new GroupLayout(center);
            center.setLayout(centerLayout);
            centerLayout.setHorizontalGroup(
                centerLayout.createParallelGroup()
                    .addGroup(GroupLayout.Alignment.TRAILING, centerLayout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(panel8, GroupLayout.PREFERRED_SIZE, 626, GroupLayout.PREFERRED_SIZE)
                        .addGap(138, 138, 138))
            );
            centerLayout.setVerticalGroup(
                centerLayout.createParallelGroup()
                    .addGroup(centerLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(panel8, GroupLayout.PREFERRED_SIZE, 422, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        }
        contentPane.add(center, BorderLayout.CENTER);
        // pack() sizes the frame from the layouts, but the constructor then sets a fixed 912 by
        // 612 size, which replaces it.
        pack();
        setLocationRelativeTo(null);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }


    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JMenuBar menuBar1;
    private JMenu menu1;
    private JMenuItem menuItem_set_api_key;
    private JMenuItem menuItem_settings;
    private JMenu menuItem1;
    private JMenuItem ledger_custom_menu;
    private JMenuItem menuItem3;
    private JMenuItem menu_mapping;
    private JMenuItem menuItem_autosync_settings;
    private JMenuItem menuItem_exit;
    private JMenu menu3;
    private JMenuItem menuItem_show_log;
    private JMenu menu_backup;
    private JMenuItem menuItem_create_backup;
    private JMenuItem menuItem_backup_location;
    private JMenu menu5;
    private JMenuItem menuItem_download_excel;
    private JMenuItem menuItem_upload_excel;
    private JMenu menu3_run;
    private JMenuItem menuItem_start_import;
    private JMenuItem menuItem_autosync;
    private JMenuItem menuItem_autosyncstop;
    private JMenuItem menuItem_updategstno;
    private JMenuItem menuItem_updatehsn;
    private JMenu menu4;
    private JCheckBoxMenuItem checkBoxMenuItem_roundoff;
    private JCheckBoxMenuItem checkBoxMenuItem1;
    private JCheckBoxMenuItem checkBoxMenuItem2;
    private JCheckBoxMenuItem checkBoxMenuItemPrefixGST;
    private JMenu menu2;
    private JCheckBoxMenuItem menu_educational_mode;
    private JCheckBoxMenuItem menu_delete_after_consume;
    private JMenuItem checkBoxMenuItem_clear_queue_master;
    private JMenuItem menuItem_about_us;
    private JPanel north;
    private JLabel label7;
    /**
     * Raw type. Its items are the display strings set by the popup listener, which may be
     * shortened.
     */
    private JComboBox jcomboBoxCompany;
    private JLabel label8;
    private DatePicker datePicker_from_date;
    private JLabel label9;
    private DatePicker datePicker_to_date;
    /**
     * Static so that the static check method can set the server icon without a Dashboard
     * reference.
     */
    private static ControlBar controlBar;
    private JPanel center;
    private JPanel panel8;
    private JPanel panel1;
    /**
     * The number in each checkbox name does not follow its panel position. The job a checkbox
     * triggers in syncTask matches the text set in initComponents; for example, checkBox_ledger15
     * is Master Upload.
     */
    private JCheckBox checkBox_ledger15;
    private JCheckBox checkBox_ledger14;
    private JCheckBox checkBox_ledger16;
    private JCheckBox checkBox_ledger13;
    private JCheckBox checkBox_ledger19;
    private JCheckBox checkBox_ledger23;
    private JCheckBox checkBox_ledger17;
    private JCheckBox checkBox_ledger20;
    private JCheckBox checkBox_ledger24;
    private JCheckBox checkBox_ledger18;
    private JCheckBox checkBox_ledger21;
    private JCheckBox checkBox_ledger22;
    private JPanel panel2;
    private JButton jbutton_start;
    private JLabel label_loading;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
