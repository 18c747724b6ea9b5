/*
 * Shows a window of checkboxes, one per given string, and on Submit stores the checked strings in
 * a static FAGlobal list chosen by the type text. The frame becomes visible inside the
 * constructor, which then returns at once. The selection reaches FAGlobal only later, when Submit
 * is pressed, and the frame is then disposed.
 */
package com.TalveLia.desktopapp.gui;

import com.TalveLia.desktopapp.FA.FAGlobal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class CheckboxListFrame extends JFrame {
    private ArrayList<String> items;
    private ArrayList<JCheckBox> checkBoxes;
    private String type;
    private String label_text;

    public CheckboxListFrame(String type, ArrayList<String> items) {
        this.items = items;
        this.checkBoxes = new ArrayList<>();
        // This check is case-sensitive while submit lowercases type, so "Item" gets no label text
        // here yet still writes to selected_items_groups. With neither word, label_text stays null
        // and the label is blank; a type containing both words counts as item.
        if (type.contains("item")) {
            label_text = "Stock Item Group";
        } else if(type.contains("ledger")){
            label_text = "Ledger Group";
        }
        this.type = type;
        // initComponents sets a fixed title right after this, so the type never remains the window
        // title.
        setTitle(this.type);
        initComponents();
    }

    private void initComponents() {
    	setTitle("Custom Master Selection");
        setLayout(new BorderLayout());
        // pack below resizes the frame to its preferred size, replacing this size.
        setSize(new Dimension(800, 600));

        // Create a label
        JLabel typeLabel = new JLabel(label_text, SwingConstants.CENTER);
        add(typeLabel, BorderLayout.NORTH);

        // Create panel for checkboxes
        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.Y_AXIS));

        // Add scroll pane
        JScrollPane scrollPane = new JScrollPane(checkBoxPanel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // Add checkboxes for items
        for (String item : items) {
            JCheckBox checkBox = new JCheckBox(item);
            checkBoxes.add(checkBox);
            checkBoxPanel.add(checkBox);
        }

        // Add submit button
        JButton submitButton = new JButton("Submit");
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onsubmitButtonClick();
            }
        });

        checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        submitButton.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        add(scrollPane, BorderLayout.CENTER);
        add(submitButton, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(null); // Center the frame
        setVisible(true);
    }

    private void onsubmitButtonClick() {
        ArrayList<String> selectedItems = new ArrayList<>();
        for (JCheckBox checkBox : checkBoxes) {
            if (checkBox.isSelected()) {
                selectedItems.add(checkBox.getText());
            }
        }
        System.out.println("Selected Items: " + selectedItems);
        // The list replaces any earlier selection and is empty if nothing was checked. A type with
        // neither word stores nothing, but the frame still closes.
        if(type.toLowerCase().contains("item")){
            FAGlobal.selected_items_groups = selectedItems;
        } else if (type.toLowerCase().contains("ledger")) {
            FAGlobal.selected_ledgers_groups = selectedItems;
        }
        this.dispose();
    }

}
