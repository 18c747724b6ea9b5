/*
 * Registers a desktop install with a remote service or reactivates it by license key, then stores
 * the user's profile and connection defaults through MyPreferences. New users enter a name, email
 * and mobile number, which are checked locally and confirmed by an OTP through RestCall, and Task
 * then runs the registration call in the background. The Reactivate menu item sends an OTP tied to
 * a license key, verifies it, and passes the key through the static key field to ValidateTask,
 * which validates it off the event thread. When the server reports the install limit, ask_pc_name
 * prompts for a listed PC to uninstall and, on success, opens the dashboard just as a plain
 * validation does.
 */
package com.TalveLia.desktopapp.lic.ui;

import com.TalveLia.desktopapp.lic.Application;
import com.TalveLia.desktopapp.lic.MyPreferences;
import com.TalveLia.desktopapp.lic.RestCall;
import com.TalveLia.desktopapp.utils.GETID;
import com.TalveLia.desktopapp.utils.OtherUtils;
import com.formdev.flatlaf.FlatIntelliJLaf;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widgets use absolute positioning, so the bounds in initComponents have to be kept consistent by
 * hand.
 */
public class Registration extends JFrame {
    /**
     * Set by _reactivate only after the OTP is verified, and read later by ValidateTask and
     * ask_pc_name, so it must be assigned before ValidateTask runs.
     */
    public static String key = "";

    public Registration() {
        try {
            // The look and feel is installed before the components are built so they pick up its
            // styling; an unsupported one aborts construction as a RuntimeException.
            UIManager.setLookAndFeel(new FlatIntelliJLaf());
            initComponents();
            // Closing this window ends the whole application.
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // The spinner stays hidden until a server call is pending.
            label_loading.setVisible(false);
            button_submit.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String name = textFieldName.getText();
                    String email = textFieldEmail.getText();
                    String phone = textFieldMobile.getText();
                    // These are the local server address and port that a new registration stores.
                    String localserver = "localhost";
                    String port = "9000";
                    boolean isValid = true;
                    String message = "";
                    // Checks accumulate: each failed rule appends its own line to message, so with
                    // all fields empty the user sees the fill-all line plus the mobile and email
                    // lines together.
                    if (name.isEmpty() ||
                        email.isEmpty() ||
                        phone.isEmpty()
                    ) {
                        message += "Please fill all input fields.\n";
                        isValid = false;
                    }
                    // Runs only for a non-empty name, so an empty name reports the fill-all line
                    // alone; "Al" fails here and "Ann" passes.
                    if (!name.isEmpty() && name.length() < 3) {
                        message += "Please valid name.\n";
                        isValid = false;
                    }
                    // One leading digit plus 9 to 14 more means 10 to 15 digits and nothing else:
                    // "9876543210" passes, while "98765" and "+919876543210" fail.
                    Pattern pattern1 = Pattern.compile("^[0123456789]\\d{9,14}$");
                    Matcher match1 = pattern1.matcher(phone);
                    if (!match1.matches()) {
                        message += " Invalid Mobile Number.\n";
                        isValid = false;
                    }
                    Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(email);
                    if (!matcher.find()) {
                        message += " Invalid Email Id.\n";
                        isValid = false;
                    }

                    if (isValid) {
                        label_loading.setVisible(true);
                        // The returned id identifies this OTP request and is passed back to
                        // verify_otp together with the user's code.
                        String id_in_response = RestCall.send_otp(phone, email);
                        label_loading.setVisible(false);
                        String input = (String)
                                JOptionPane.showInputDialog(Registration.this,"Enter OTP", "Tally Connect", JOptionPane.PLAIN_MESSAGE, null, null, "");
                        // Cancel gives null and an empty box gives "", and both are rejected
                        // before any verification call.
                        if (input == null || input.isEmpty()){
                            JOptionPane.showMessageDialog(null, "Invalid OTP");
                        } else {
                            label_loading.setVisible(true);
                            String verify_response = RestCall.verify_otp(id_in_response,input);
                            label_loading.setVisible(false);
                            // Only a response of "1", ignoring case, counts as verified, and
                            // anything else ends the flow silently. The stored values are the id
                            // from GETID.get(), the contact details as typed, LAN flag "0", the
                            // server defaults above, and both alter ids reset to "0".
                            if (verify_response.equalsIgnoreCase("1")){                                new MyPreferences().setPrefs("id", GETID.get());
                                new MyPreferences().setPrefs("name", name);
                                new MyPreferences().setPrefs("phone", phone);
                                new MyPreferences().setPrefs("email", email);
                                new MyPreferences().setPrefs("lan", "0");
                                new MyPreferences().setPrefs("local_server", localserver);
                                new MyPreferences().setPrefs("port", port);
                                new MyPreferences().setPrefs("vtport", "8098");
                                new MyPreferences().setPrefs("vch_alter_id", "0");
                                new MyPreferences().setPrefs("mast_alter_id", "0");
                                label_loading.setVisible(true);
                                // The spinner stays visible until Task.done hides it after the
                                // registration call.
                                new Task().execute();
                            }
                        }
                    } else {
                        // The dialog is built from the JOptionPane so it can be set always-on-top
                        // and the error list is not hidden behind other windows.
                        JOptionPane optionPane = new JOptionPane(message);
                        JDialog dialog = optionPane.createDialog("Failure");
                        dialog.setAlwaysOnTop(true);
                        dialog.setVisible(true);
                    }
                }
            });
        } catch (HeadlessException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wired to the Reactivate menu item, this proves control of a license key by OTP and then
     * starts ValidateTask.
     */
    private void _reactivate(ActionEvent e) {
        String entered_key = (String)
                JOptionPane.showInputDialog(Registration.this,"Enter License Key", "Tally Connect", JOptionPane.PLAIN_MESSAGE, null, null, "");
        if (entered_key == null || entered_key.isEmpty()){
            JOptionPane.showMessageDialog(null, "Invalid key");
        } else {
            // response is "<mobile>|<otp id>"
            String response = RestCall.send_otp_by_key(entered_key);
            String[] split = response.split("\\|");
            boolean is_key_valid = false;
            // The key counts as valid only if the response splits into exactly two parts with a
            // non-empty OTP id, so "9876543210|abc" passes and "Invalid" or "9876543210|" does
            // not.
            if (split.length == 2){
                if (split[1].length() >0){
                    is_key_valid = true;
                }
            }
            if (is_key_valid){
                // substring(6) drops the first six characters of the mobile part and shows the
                // rest after six asterisks, so "9876543210" is displayed as "******3210".
                String input = (String)
                        JOptionPane.showInputDialog(Registration.this,"Enter OTP from mobile ******" + split[0].substring(6), "Tally Connect", JOptionPane.PLAIN_MESSAGE, null, null, "");
                if (input == null || input.isEmpty()) {
                    JOptionPane.showMessageDialog(null, "Invalid OTP");
                } else {
                    String verify_response = RestCall.verify_otp(split[1],input);
                    if (verify_response.equalsIgnoreCase("1")) {
                        // The key is stored before the worker starts because doInBackground reads
                        // it from the static field.
                        Registration.key = entered_key;
                        new ValidateTask().execute();
                    }
                }
            }
        }
    }
    /**
     * doInBackground runs the license check off the event thread and done() runs back on it, so
     * every dialog and preference write here happens on the event thread.
     */
    class ValidateTask extends SwingWorker<String, String> {

        @Override
        public String doInBackground() {
            String validLicKey = "";
            validLicKey = RestCall.validateLicKey(key);

            return validLicKey;
        }

        @Override
        public void done() {
            try {
                // get() returns the doInBackground result, and the exceptions below arise only if
                // that computation failed or the wait was interrupted; both are just printed.
                String response = get();
                if (response != null){
                    // install limit reached: the rest of the response lists the PCs using this key
                    if (response.contains("Limit Reached")) {
                        // Once the marker is stripped, the remainder must be a JSON array of
                        // objects that each have a pc_name, and if it is not valid JSON nothing is
                        // shown.
                        response = response.replace("Limit Reached", "");
                        if (OtherUtils.isJSONValid(response)){
                            JSONArray pc_names = new JSONArray(response);
                            String options = "Enter PC Name to Uninstall\n";
                            ArrayList<String> pc_name_al = new ArrayList<>();
                            for (int i = 0; i < pc_names.length(); i++) {
                                String pc_name = pc_names.getJSONObject(i).getString("pc_name");
                                pc_name_al.add(pc_name);
                                // The prompt lists one PC name per line below the heading, and
                                // pc_name_al keeps the same names so ask_pc_name can match the
                                // entry exactly.
                                options += pc_name + "\n";
                            }
                            ask_pc_name(options, pc_name_al);
                        }
                    } else {
                        if (OtherUtils.isJSONValid(response)){
                            JSONArray jsonArray = new JSONArray(response);
                            // Only the first user object is read, and its uname, phone, email and
                            // is_lan_user values are cast to String, so they must arrive as JSON
                            // strings.
                            JSONObject user_map = jsonArray.getJSONObject(0);

                            new MyPreferences().setPrefs("id", GETID.get());
                            new MyPreferences().setPrefs("name", (String) user_map.get("uname"));
                            new MyPreferences().setPrefs("phone", (String) user_map.get("phone"));
                            new MyPreferences().setPrefs("email", (String) user_map.get("email"));

                            new MyPreferences().setPrefs("lan", (String) user_map.get("is_lan_user"));
                            // Unlike a new registration, the LAN flag here comes from the server,
                            // while the server, port and alter-id values are the same defaults.
                            new MyPreferences().setPrefs("local_server", "localhost");
                            new MyPreferences().setPrefs("port", "9000");
                            new MyPreferences().setPrefs("vtport", "8098");
                            new MyPreferences().setPrefs("vch_alter_id", "0");
                            new MyPreferences().setPrefs("mast_alter_id", "0");

                            Application.openDashboard();
                            Registration.this.setVisible(false);

                        } else {
                            // A non-JSON response is shown to the user unchanged as the error
                            // text.
                            JOptionPane.showMessageDialog(null,get());
                        }
                    }
                } else {
                    System.out.println("Response null");
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs the registration call off the event thread and ignores its result, so done() shows the
     * same message whatever the call returned.
     */
    class Task extends SwingWorker<Void, Void> {
        @Override
        public Void doInBackground() {
            RestCall.registrationCall();
            return null;
        }

        @Override
        public void done() {
            // Runs on the event thread after the call, hiding the spinner shown before execute and
            // closing the form.
            Registration.this.label_loading.setVisible(false);
            Registration.this.setVisible(false);
            JOptionPane.showMessageDialog(null,
                    "Registration Successful. Please contact TallyConnect support to activate.");
        }
    }

    /**
     * Matching uses ArrayList.contains, so the entry must equal a listed name exactly, including
     * case and spacing. A cancelled prompt returns null, which is not in the list, so the user is
     * asked again.
     */
    private void ask_pc_name(String options, ArrayList<String> pc_name_al) {
        String input = (String)
                JOptionPane.showInputDialog(Registration.this,options, "Tally Connect", JOptionPane.PLAIN_MESSAGE, null, null, "");
        if (pc_name_al.contains(input)){
            // The uninstall request uses the same static key that ValidateTask checked, and a JSON
            // reply stores the same preferences and opens the dashboard as a direct validation
            // does.
            String select_response = RestCall.uninstall_by_pc_name(key, input);
            if (OtherUtils.isJSONValid(select_response)){
                JSONArray jsonArray = new JSONArray(select_response);
                JSONObject user_map = jsonArray.getJSONObject(0);

                new MyPreferences().setPrefs("id", GETID.get());
                new MyPreferences().setPrefs("name", (String) user_map.get("uname"));
                new MyPreferences().setPrefs("phone", (String) user_map.get("phone"));
                new MyPreferences().setPrefs("email", (String) user_map.get("email"));

                new MyPreferences().setPrefs("lan", (String) user_map.get("is_lan_user"));
                new MyPreferences().setPrefs("local_server", "localhost");
                new MyPreferences().setPrefs("port", "9000");
                new MyPreferences().setPrefs("vtport", "8098");
                new MyPreferences().setPrefs("vch_alter_id", "0");
                new MyPreferences().setPrefs("mast_alter_id", "0");

                Application.openDashboard();
                Registration.this.setVisible(false);
            } else {
                // A non-JSON reply from the uninstall call gets a generic message, and the frame
                // stays open.
                JOptionPane.showMessageDialog(null,"Something Went Wrong. Contact Support.");
            }
        }else {
            // ask again until one of the listed PC names is entered
            ask_pc_name(options, pc_name_al);
        }
    }

    /**
     * Builds the widgets with a null layout, so each position and size is the absolute pixel
     * bounds set below.
     */
    private void initComponents() {
        menuBar1 = new JMenuBar();
        menu1 = new JMenu();
        menuItem_reactivate = new JMenuItem();
        label2 = new JLabel();
        label3 = new JLabel();
        label4 = new JLabel();
        textFieldName = new JTextField();
        textFieldEmail = new JTextField();
        textFieldMobile = new JTextField();
        button_submit = new JButton();
        label_loading = new JLabel();

        //======== this ========
        setFont(new Font("Dialog", Font.BOLD, 20));
        setTitle("Tally Connect Registration");
        Container contentPane = getContentPane();
        contentPane.setLayout(null);

        //======== menuBar1 ========
        {

            //======== menu1 ========
            {
                menu1.setText("Manage License");

                //---- menuItem_reactivate ----
                menuItem_reactivate.setText("Reactivate");
                // The only entry point to the license-key flow; the lambda passes the event on to
                // _reactivate.
                menuItem_reactivate.addActionListener(e -> _reactivate(e));
                menu1.add(menuItem_reactivate);
            }
            menuBar1.add(menu1);
        }
        setJMenuBar(menuBar1);

        //---- label2 ----
        label2.setFont(new Font("Segoe UI", Font.PLAIN, 20));
        label2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label2.setText("Name :");
        contentPane.add(label2);
        label2.setBounds(105, 50, 90, 30);

        //---- label3 ----
        label3.setFont(new Font("Segoe UI", Font.PLAIN, 20));
        label3.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label3.setText("Email Id :");
        contentPane.add(label3);
        label3.setBounds(90, 100, 90, 30);

        //---- label4 ----
        label4.setFont(new Font("Segoe UI", Font.PLAIN, 20));
        label4.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label4.setText("Mobile :");
        contentPane.add(label4);
        label4.setBounds(100, 145, 90, 30);

        //---- textFieldName ----
        textFieldName.setFont(new Font("Segoe UI", Font.PLAIN, 16));
        contentPane.add(textFieldName);
        textFieldName.setBounds(190, 50, 330, 29);

        //---- textFieldEmail ----
        textFieldEmail.setFont(new Font("Segoe UI", Font.PLAIN, 16));
        contentPane.add(textFieldEmail);
        textFieldEmail.setBounds(190, 95, 330, 34);

        //---- textFieldMobile ----
        textFieldMobile.setFont(new Font("Segoe UI", Font.PLAIN, 16));
        contentPane.add(textFieldMobile);
        textFieldMobile.setBounds(190, 145, 330, 34);

        //---- button_submit ----
        button_submit.setText("SUBMIT ");
        button_submit.setFont(new Font("Segoe UI", Font.PLAIN, 20));
        contentPane.add(button_submit);
        button_submit.setBounds(230, 220, 165, 35);

        //---- label_loading ----
        label_loading.setIcon(new ImageIcon(getClass().getResource("/img/loading.gif")));
        contentPane.add(label_loading);
        label_loading.setBounds(285, 300, 75, 55);

        // With no layout manager to compute a size, the preferred size is set here and pack()
        // sizes the frame from it; a null owner centers the window on the screen.
        contentPane.setPreferredSize(new Dimension(575, 400));
        pack();
        setLocationRelativeTo(getOwner());
    }

    private JMenuBar menuBar1;
    private JMenu menu1;
    private JMenuItem menuItem_reactivate;
    private JLabel label2;
    private JLabel label3;
    private JLabel label4;
    private JTextField textFieldName;
    private JTextField textFieldEmail;
    private JTextField textFieldMobile;
    private JButton button_submit;
    private JLabel label_loading;
}
