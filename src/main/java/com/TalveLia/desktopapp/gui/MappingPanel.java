/*
 * Pairs master records read through TallyIOUtils with FA records fetched by DownloadMaster, in one
 * Swing window. "Load Tally Master" fills the table with each name and its stored alias. "Download
 * DMS Masters" builds FA name-to-id maps from FAGlobal and appends FA names to id cells that
 * match. Clicking the FA Name column opens a modal picker; the chosen name's id is sent back as
 * the alias through a request from RequestXMLServiceImpl. Both buttons set current_master_type
 * from the radio buttons, and the picker and write-back branch on whichever button ran last.
 * Loading before downloading is what lets ids get names appended.
 */
package com.TalveLia.desktopapp.gui;

import com.TalveLia.desktopapp.FA.DownloadMaster;
import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.json.JSONObject;

public class MappingPanel extends javax.swing.JFrame {
  private MyTableModel tableModel;
  /**
   * Maps each name to the FA id parsed from its alias, with 0 for a missing or non-numeric alias.
   * It is rebuilt on every load as a LinkedHashMap in sorted key order.
   */
  private HashMap<String, Integer> tally_master_map;
  /**
   * Warehouse counterpart of tally_master_map: godown name to alias text, empty when the godown
   * has no second language name.
   */
  private HashMap<String, String> tally_master_warehouse_map;
  /**
   * FA display name to FA id from the last non-warehouse download. The keys are the picker options
   * and the values become the alias written back. When two records share a name, the later one
   * iterated overwrites the earlier.
   */
  private HashMap<String, Integer> ledger_faid_map = new HashMap<>();
  /**
   * Warehouse counterpart: wareHouseName to the key of
   * FAGlobal.warehouseMessageMap_warehouseErpid.
   */
  private HashMap<String, String> warehouse_faid_map = new HashMap<>();
  /**
   * Lower-case type set by whichever button ran last. While it is empty, the picker reads
   * ledger_faid_map and the write-back switch skips sending.
   */
  private String current_master_type = "";
  public MappingPanel() {
    // Must run first, because it creates buyers_table, the search field and the radio buttons used
    // below.
    initComponents();

    this.tableModel = new MyTableModel();
    buyers_table.setModel(tableModel);
    // The listener is attached to the whole table and checks the clicked column itself.
    setUpFANameColumn(buyers_table, buyers_table.getColumnModel().getColumn(2));

    // Same object as the field, read back from the table for the generic sorter type.
    MyTableModel tableModel = (MyTableModel) buyers_table.getModel();
    // Once filtering is on, view row numbers differ from model row numbers, which is why
    // openSearchableOptionDialog converts the index.
    TableRowSorter<MyTableModel> sorter = new TableRowSorter<>(tableModel);
    buyers_table.setRowSorter(sorter);

    // Every insert or remove reapplies the filter, and blank text clears it. regexFilter with no
    // column indices matches a row if any column matches. Pattern.quote makes typed characters
    // literal, so "a.b" matches only the text "a.b".
    textField_buyer_search.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        String text = textField_buyer_search.getText();
        if (text.trim().length() == 0) {
          sorter.setRowFilter(null);
        } else {
          sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text))); // (?i) makes the search case insensitive
        }
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        String text = textField_buyer_search.getText();
        if (text.trim().length() == 0) {
          sorter.setRowFilter(null);
        } else {
          sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text))); // (?i) makes the search case insensitive
        }
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
      }
    });
  }

  /**
   * Fetches FA records for the selected type, rebuilds the picker maps from the matching FAGlobal
   * map, then labels the table's id cells. It returns at once when no type is chosen;
   * getSelectedMasterType has already shown the prompt. The two FAGlobal flags are set before any
   * fetch.
   */
  private void _download_master(ActionEvent e) {
    String selectedRadioButton = getSelectedMasterType();
    if (selectedRadioButton == null) {
      return;
    }
    FAGlobal.is_sync_mapped_url = false;
    FAGlobal.delete_message_after_consume = false;
    HashMap<Integer, JSONObject> masterMessageMap = new HashMap<>();
    HashMap<String, JSONObject> warehouseMessageMap = new HashMap<>();

    switch (selectedRadioButton) {
      // Buyer and Seller both fetch "ledger" and read the same map, so the picker lists the same
      // FA ledgers for both.
      case "Buyer":
        current_master_type = "buyer";
        DownloadMaster.fetch("ledger", true, false);
        masterMessageMap = FAGlobal.ledgerMessageMap;
        break;
      case "Seller":
        current_master_type = "seller";
        DownloadMaster.fetch("ledger", true, false);
        masterMessageMap = FAGlobal.ledgerMessageMap;
        break;
      case "Product":
        current_master_type = "product";
        DownloadMaster.fetch("product", true, false);
        masterMessageMap = FAGlobal.itemMessageMap;
        break;
      case "Warehouse":
        current_master_type = "warehouse";
        DownloadMaster.fetch("warehouse", true, false);
        warehouseMessageMap = FAGlobal.warehouseMessageMap_warehouseErpid;
        break;
      default:
    }

    // Both maps are rebuilt on every download, so the picker offers only the last downloaded type.
    // Before the first download they are empty, and the picker offers nothing.
    ledger_faid_map = new HashMap<>();
    warehouse_faid_map = new HashMap<>();

    // Keys are names, so the picker shows each FA name once.
    if (current_master_type.equals("warehouse")) {
      warehouseMessageMap.forEach((k, v) -> {
        System.out.println("Key: " + k + " Value: " + v);
        warehouse_faid_map.put(v.getJSONObject("data").getString("wareHouseName"), k);
      });
    } else {
      masterMessageMap.forEach((k, v) -> {
        System.out.println("Key: " + k + " Value: " + v);
        ledger_faid_map.put(v.getJSONObject("data").getString("name"), k);
      });
    }

    // For each row with a known id in column 1, the FA name is appended: an id 12 whose record is
    // named Acme becomes "12 - Acme". For ledgers and products only Integer cells match. The
    // appended cell is a String, so a second download leaves it alone. Ids typed into the editable
    // column are Strings too and are skipped.
    for (int i = 0; i < tableModel.getRowCount(); i++) {
      if (current_master_type.equals("warehouse")) {
        if (tableModel.getValueAt(i, 1) instanceof Integer || tableModel.getValueAt(i, 1) instanceof String) {
          // Warehouse aliases are Strings, so the String-keyed warehouse map is looked up with the
          // cell value directly.
          if (warehouseMessageMap.containsKey(tableModel.getValueAt(i, 1))) {
            JSONObject faMessage = warehouseMessageMap.get(tableModel.getValueAt(i, 1));
            tableModel.setValueAt(tableModel.getValueAt(i, 1) + " - "
                    + faMessage.getJSONObject("data").get("wareHouseName"), i, 1);
          }
        }
      } else if (tableModel.getValueAt(i, 1) instanceof Integer) {
        if (masterMessageMap.containsKey(tableModel.getValueAt(i, 1))) {
          JSONObject faMessage = masterMessageMap.get(tableModel.getValueAt(i, 1));
          tableModel.setValueAt(tableModel.getValueAt(i, 1) + " - " + faMessage.getJSONObject("data").get("name"), i, 1);
        }
      }
    }
  }

  /**
   * Combo boxes registered here keep mutually exclusive selections through ComboBoxItemListener.
   */
  private List<JComboBox<String>> comboBoxList = new ArrayList<>();

  /**
   * On SELECTED, the item is removed from every other combo in comboBoxList; on DESELECTED, it is
   * added back at the end of the others. With A and B holding x and y, selecting x in A removes x
   * from B. Switching A to y first fires DESELECTED for x, which restores it to B, then SELECTED
   * for y, which removes y from B.
   */
  private class ComboBoxItemListener implements ItemListener {
    private JComboBox<String> sourceComboBox;

    public ComboBoxItemListener(JComboBox<String> comboBox) {
      this.sourceComboBox = comboBox;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        String selectedItem = (String) e.getItem();

        // Remove the selected item from all other ComboBoxes
        comboBoxList.forEach(comboBox -> {
          // Reference comparison, so only the combo that fired is skipped.
          if (comboBox != sourceComboBox) {
            DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) comboBox.getModel();
            if (model.getIndexOf(selectedItem) >= 0) {
              model.removeElement(selectedItem);
            }
          }
        });
      } else if (e.getStateChange() == ItemEvent.DESELECTED) {
        String deselectedItem = (String) e.getItem();

        // Add the deselected item back to all other ComboBoxes
        comboBoxList.forEach(comboBox -> {
          if (comboBox != sourceComboBox) {
            // This check keeps a restored item from appearing twice in a combo.
            if (((DefaultComboBoxModel<String>) comboBox.getModel()).getIndexOf(deselectedItem) == -1) {
              ((DefaultComboBoxModel<String>) comboBox.getModel()).addElement(deselectedItem);
            }
          }
        });
      }
    }

  }

  private HashMap<String, Integer> ledgerFaidMap;

  /**
   * Clears the table before checking the selection, so it empties even when no type is chosen. It
   * then requests the template for the type, parses the response into name/alias pairs, sorts them
   * by name and adds one row per name.
   */
  private void _load_tally_master(ActionEvent e) {
    tableModel.data.clear();
    tableModel.fireTableDataChanged();
    String selectedRadioButton = getSelectedMasterType();
    if (selectedRadioButton == null) {
      return;
    }
    // Clearing the text fires the search listener's removeUpdate, which drops the old filter so it
    // cannot hide the new rows.
    textField_buyer_search.setText("");
    // Used only by the non-warehouse branch; the warehouse branch passes its template name
    // directly.
    String template_name = "";
    switch (selectedRadioButton) {
      case "Buyer":
        current_master_type = "buyer";
        template_name = "Live Ledger Buyer Alias";
        break;
      case "Seller":
        current_master_type = "seller";
        template_name = "Live Ledger Seller Alias";
        break;
      case "Product":
        current_master_type = "product";
        template_name = "Live Item Alias";
        break;
      case "Warehouse":
        current_master_type = "warehouse";
        template_name = "Live Godown Alias";
        break;
      default:
    }

    // Both maps are renewed so names from a previously loaded type do not carry over.
    tally_master_map = new HashMap<>();
    tally_master_warehouse_map = new HashMap<>();

    if (current_master_type.equals("warehouse")) {
      // ToObject.toObject turns the response into nested maps; the two super_search calls narrow
      // it to COLLECTION and then GODOWN.
      String godown_xml = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Godown Alias", new XMLParam()));
      Map<String, Object> godown_data = ToObject.toObject(godown_xml);
      List<Object> godown_matches = ToObject.super_search(
              ToObject.super_search(godown_data, "COLLECTION"), "GODOWN");
      // Only the first GODOWN match is read: a list of godowns, or one godown as a Map.
      Object godowns = godown_matches.get(0);
      // If the search finds no GODOWN, get(0) throws before any row is added and the table stays
      // empty.
      List<Object> godownList = godowns instanceof Map ? List.of(godowns) : (List<Object>) godowns;
      for (Object godown : godownList) {
        // Each godown is parsed in its own try, so a malformed entry is printed and skipped while
        // the others still load.
        try {
          if (godown instanceof HashMap) {
            List<Object> name_list = ToObject.hashMapper_search_map(
                    (Map<String, Object>) godown, "NAME", new ArrayList<Object>());
            List<Object> language_list = ToObject.hashMapper_search_map(
                    (Map<String, Object>) godown, "LANGUAGENAME.LIST", new ArrayList<Object>());
            String name = "";
            String alias = "";
            // When several NAME values are found, the last one wins. A LinkedList value
            // contributes its first element.
            if (name_list.size() > 0) {
              for (int i = 0; i < name_list.size(); i++) {
                if (name_list.get(i) instanceof String) {
                  name = name_list.get(i).toString();
                }
                if (name_list.get(i) instanceof LinkedList) {
                  LinkedList values = (LinkedList) name_list.get(i);
                  name = (String) values.get(0);
                }
              }
            }
            // The alias is the second name in a NAME list under LANGUAGENAME.LIST: names [Main
            // Store, MS] give alias MS. A list with one name leaves the alias empty, and a later
            // LANGUAGENAME entry overwrites an earlier one.
            if (alias != null && alias.length() == 0 && language_list.size() > 0) {
              for (int i = 0; i < language_list.size(); i++) {
                if (language_list.get(i) instanceof HashMap) {
                  Object nameListObject = ((HashMap) language_list.get(i)).get("NAME.LIST");
                  // If NAME.LIST is absent, the get on null throws and the catch below skips this
                  // godown.
                  Object nameObject = ((HashMap) nameListObject).get("NAME");
                  if (nameObject instanceof LinkedList) {
                    LinkedList<String> names = (LinkedList<String>) nameObject;
                    if (names.size() > 1) {
                      alias = names.get(1);
                    }

                  }
                }
              }
            }
            // When two godowns share a name, the first one keeps its alias.
            tally_master_warehouse_map.putIfAbsent(name, alias);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      // Sorting the tally_master_warehouse_map Map
      Map<String, String> sortedWarehouseMap = new TreeMap<>(tally_master_warehouse_map);
      tally_master_warehouse_map = new LinkedHashMap<>(sortedWarehouseMap);

      // Each row holds the name, the alias and an empty FA Name cell.
      tally_master_warehouse_map.forEach((k, v) -> tableModel.addRow(new Object[]{k, v, ""}));

    } else {
      String alias;
      List<Object> master_cols = ToObject.super_search(
              ToObject.super_search(
                      ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get(template_name, new XMLParam()))), "RESULTDATA"), "COL");
      // A COL entry is either a [name, alias] list or a bare name with no alias. An empty alias, or
      // one that is no FA id (not a number), is stored as 0, meaning unmapped.
      for (Object selected_col_values : master_cols) {
        if (selected_col_values instanceof LinkedList) {
          LinkedList values = (LinkedList) selected_col_values;
          // Each list entry is read as exactly [name, alias].
          String ledger_name = (String) values.get(0);
          alias = (String) values.get(1);

          try {
            // ["Acme","12"] stores 12, ["Acme",""] stores 0, and ["Acme","abc"] fails to parse and
            // stores 0. When names repeat, the first one wins.
            tally_master_map.putIfAbsent(ledger_name, (alias.isEmpty() ? 0 : Integer.parseInt(alias)));
          } catch (NumberFormatException ex) {
            tally_master_map.putIfAbsent(ledger_name, 0);
          }
        } else {
          tally_master_map.putIfAbsent((String) selected_col_values, 0);
        }
      }

      // Sorting the tally_master_map Map
      Map<String, Integer> sortedLedgersMap = new TreeMap<String, Integer>(tally_master_map);
      tally_master_map = new LinkedHashMap<>(sortedLedgersMap);

      tally_master_map.forEach((k, v)
              -> {
        // Unmapped rows show a blank id cell. Mapped rows keep an Integer, which is the type
        // _download_master looks for.
        if (v == 0) {
          tableModel.addRow(new Object[] { k, "", "" });
        } else {
          tableModel.addRow(new Object[] { k, v, "" });
        }
      });
    }

    buyers_table.setModel(tableModel);
  }

  /**
   * Returns the label of the first selected radio button; the ButtonGroup allows at most one. When
   * none is selected, it shows a prompt and returns null. Callers switch on the label text, so the
   * labels set in initComponents must match their case strings.
   */
  private String getSelectedMasterType() {
    String selectedRadioButton = "";
    if (radioButton1.isSelected()) {
      selectedRadioButton = radioButton1.getText();
    } else if (radioButton2.isSelected()) {
      selectedRadioButton = radioButton2.getText();
    } else if (radioButton3.isSelected()) {
      selectedRadioButton = radioButton3.getText();
    } else if (radioButton4.isSelected()) {
      selectedRadioButton = radioButton4.getText();
    }
    if (selectedRadioButton != null && selectedRadioButton.length() == 0) {
      JOptionPane.showMessageDialog(this, "Please select a master type");
      return null;
    }
    return selectedRadioButton;
  }

  /**
   * Column 0 holds the name, column 1 the alias or id, and column 2 the chosen FA name. Rows are
   * fixed-size lists from Arrays.asList, so cells can be set but a row cannot grow or shrink. Rows
   * are only ever removed all at once, through data.clear.
   */
  class MyTableModel extends AbstractTableModel {

    private String[] columnNames = {"Tally Name", "Tally FA ID", "FA Name"};
    /**
     * The outer class clears this list directly and must follow that with fireTableDataChanged so
     * the table and sorter resynchronise.
     */
    private List<List<Object>> data = new ArrayList<>();

    public int getRowCount() {
      return data.size();
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      return data.get(rowIndex).get(columnIndex);
    }

    public String getColumnName(int column) {
      return columnNames[column];
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Only the id column can be edited in the table. Column 2 is set by code after a pick.
      return columnIndex == 1;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      data.get(rowIndex).set(columnIndex, aValue);
      // The notification makes the sorter refilter and the view repaint the cell.
      fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void addRow(Object[] rowData) {
      data.add(Arrays.asList(rowData));
      // Reports the one new row at the last index.
      fireTableRowsInserted(data.size() - 1, data.size() - 1);
    }
  }

  /**
   * Any click whose table column is 2 opens the picker for the clicked view row.
   */
  private void setUpFANameColumn(JTable table, TableColumn faNameColumn) {
    table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int row = table.rowAtPoint(e.getPoint());
        int column = table.columnAtPoint(e.getPoint());

        // The searchable dropdown is triggered
        // for column 2 (FA Name)
        if (column == 2) {
          openSearchableOptionDialog(row);
        }
      }
    });
  }

  /**
   * Shows the modal picker for the current type's names and rejects a name another row already
   * holds. It then writes the name into column 2 for the row with this name and sends the mapped
   * id back as that record's alias.
   */
  private void openSearchableOptionDialog(int viewRow) {
    // The row comes from the view, which the search filter may have shortened, so it is converted
    // before the model is read.
    int modelRow = buyers_table.convertRowIndexToModel(viewRow);
    List<String> options;
    if (current_master_type.equals("warehouse")) {
      options = new ArrayList<>(warehouse_faid_map.keySet());
    } else {
      options = new ArrayList<>(ledger_faid_map.keySet());
    }
    SearchableOptionDialog dialog = new SearchableOptionDialog(this, options);
    // The dialog is modal, so this call blocks until the dialog hides itself on a click or Enter,
    // or is closed.
    dialog.setVisible(true);
    // Here the selected option of the dialog box is stored in the selectedOption String Variable
    String selectedOption = dialog.getSelectedOption();

    String tallyName = (String) tableModel.getValueAt(modelRow, 0);

    // Null when the dialog was closed without a choice; nothing changes then.
    if (selectedOption != null) {
      for (int i = 0; i < tableModel.getRowCount(); i++) {
        // If row 3 already shows Acme, choosing Acme for row 5 stops here with a message and sends
        // nothing. Picking the same name again for the same row is allowed.
        if (i != modelRow && selectedOption.equals(tableModel.getValueAt(i, 2))) {
          JOptionPane.showMessageDialog(this, "Cannot set, already set to another account.");
          return;
        }
      }

      for (int i = 0; i < tableModel.getRowCount(); i++) {
        // Rows are matched by name; the names came from map keys, so one row matches.
        if (tallyName.equals(tableModel.getValueAt(i, 0))) {
          tableModel.setValueAt(selectedOption, i, 2);
          String alias = "";
          HashMap<String, String> alt_param = new HashMap<>();
          if (current_master_type.equals("warehouse")) {
            // Looks up the chosen name's id; toString turns it into the alias text that is sent.
            alias = warehouse_faid_map.get(selectedOption).toString();
            alt_param.put("godown_name", tallyName);
            alt_param.put("alias", alias);
          } else {
            alias = ledger_faid_map.get(selectedOption).toString();
            alt_param.put("name", tallyName);
            alt_param.put("alias", alias);
          }

          String mastertype = "";
          // Buyer and seller both use alt_ledger. Any other type, including the empty one before
          // any action, continues and sends nothing.
          switch (current_master_type) {
            case "buyer":
              mastertype = "alt_ledger";
              break;
            case "seller":
              mastertype = "alt_ledger";
              break;
            case "product":
              mastertype = "alt_item";
              break;
            case "warehouse":
              mastertype = "alt_godown";
              break;
            default:
              continue;
          }

          // Builds the request from the template named by mastertype and sends it; both request
          // and response are printed.
          String alt_requestxml = new RequestXMLServiceImpl().get(mastertype, alt_param);
          System.out.println(alt_requestxml);
          String alt_response = TallyIOUtils.getTallyResponseAsString(alt_requestxml);
          System.out.println(alt_response);
          // Column 2 has already been updated, so the table keeps the new name even when the
          // response reports "already exists!".
          if (alt_response.contains("already exists!")) {
            JOptionPane.showMessageDialog(this, "Already Mapped to another account");
          }
        }
      }
    }
  }

  /**
   * Modal list of options with a filter field above it. selectedOption stays null until a list
   * click or Enter picks a value; options stays the full list that each filter starts from.
   */
  public class SearchableOptionDialog extends JDialog {

    private JTextField searchField;
    private JList<String> optionList;
    private DefaultListModel<String> listModel;
    private List<String> options;
    private String selectedOption;

    public SearchableOptionDialog(Frame owner, List<String> options) {
      // The true flag makes it modal, so the caller's setVisible(true) returns only after the
      // dialog hides.
      super(owner, "Select Option", true);
      this.options = options;
      setLayout(new BorderLayout());

      searchField = new JTextField();
      add(searchField, BorderLayout.NORTH);

      listModel = new DefaultListModel<>();
      options.forEach(listModel::addElement);

      optionList = new JList<>(listModel);
      add(new JScrollPane(optionList), BorderLayout.CENTER);

      // Runs on key release, so the field text already includes the typed key.
      searchField.addKeyListener(new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
          filterOptions(searchField.getText());
        }
      });

      optionList.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          selectedOption = optionList.getSelectedValue();
          setVisible(false);
        }
      });

      optionList.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
          // Down arrow moves one item forward and stops at the last item; with nothing selected
          // (index -1) it selects the first.
          if (e.getKeyCode() == KeyEvent.VK_DOWN) {
            int selectedIndex = optionList.getSelectedIndex();
            if (selectedIndex < listModel.getSize() - 1) {
              optionList.setSelectedIndex(selectedIndex + 1);
            }
            // Consumed, so the list's own down-arrow action does not move the selection a second time.
            e.consume();
          } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // Enter takes the highlighted value. If nothing is highlighted this is null, which the
            // caller treats as no choice.
            selectedOption = optionList.getSelectedValue();
            setVisible(false);
          }
        }
      });

      setSize(300, 400);
      // A null argument centres the dialog on the screen.
      setLocationRelativeTo(null);
    }

    public String getSelectedOption() {
      return selectedOption;
    }

    /**
     * Case-insensitive substring match against the full option list, keeping the original order.
     * "ac" keeps Acme and Tracy, and empty text keeps everything. Rebuilding the model clears the
     * list selection.
     */
    private void filterOptions(String text) {
      List<String> filteredOptions = options.stream()
              .filter(option -> option.toLowerCase().contains(text.toLowerCase()))
              .collect(Collectors.toList());
      listModel.clear();
      filteredOptions.forEach(listModel::addElement);
    }

  }

  /**
   * Builds the window with absolute positioning. Because a null layout gives no preferred size,
   * each container's preferred size is computed from the furthest edges of its children before
   * pack. The four radio buttons go into one ButtonGroup with none selected.
   */
  private void initComponents() {
    panel1 = new javax.swing.JPanel();
    scrollPane1 = new javax.swing.JScrollPane();
    buyers_table = new javax.swing.JTable();
    textField_buyer_search = new javax.swing.JTextField();
    button_download_master = new javax.swing.JButton();
    button2 = new javax.swing.JButton();
    button_load_tally_master = new javax.swing.JButton();
    radioButton1 = new javax.swing.JRadioButton();
    radioButton2 = new javax.swing.JRadioButton();
    radioButton3 = new javax.swing.JRadioButton();
    radioButton4 = new javax.swing.JRadioButton();

    //======== this ========
    Container contentPane = getContentPane();
    // With a null layout, a child keeps zero size unless setBounds is called, so every component
    // below gets explicit bounds.
    contentPane.setLayout(null);

    //======== panel1 ========
    {
      panel1.setLayout(null);

      //======== scrollPane1 ========
      {
        scrollPane1.setViewportView(buyers_table);
      }
      panel1.add(scrollPane1);
      scrollPane1.setBounds(0, 45, 895, 565);
      panel1.add(textField_buyer_search);
      textField_buyer_search.setBounds(0, 5, 355, textField_buyer_search.getPreferredSize().height);

      { // compute preferred size
        // The scroll pane at y 45 with height 565 gives a height of 610 and a width of 895, plus
        // the right and bottom insets.
        Dimension preferredSize = new Dimension();
        for(int i = 0; i < panel1.getComponentCount(); i++) {
          Rectangle bounds = panel1.getComponent(i).getBounds();
          preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
          preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
        }
        Insets insets = panel1.getInsets();
        preferredSize.width += insets.right;
        preferredSize.height += insets.bottom;
        panel1.setMinimumSize(preferredSize);
        panel1.setPreferredSize(preferredSize);
      }
    }
    contentPane.add(panel1);
    panel1.setBounds(40, 95, panel1.getPreferredSize().width, 575);

    //---- button_download_master ----
    button_download_master.setText("Download DMS Masters");
    button_download_master.addActionListener(e -> _download_master(e));
    contentPane.add(button_download_master);
    button_download_master.setBounds(new Rectangle(new Point(370, 15), button_download_master.getPreferredSize()));

    //---- button2 ----
    button2.setText("Sync Into Tally");
    contentPane.add(button2);
    button2.setBounds(585, 15, 140, button2.getPreferredSize().height);

    //---- button_load_tally_master ----
    button_load_tally_master.setText("Load Tally Master");
    button_load_tally_master.addActionListener(e -> _load_tally_master(e));
    contentPane.add(button_load_tally_master);
    button_load_tally_master.setBounds(new Rectangle(new Point(200, 15), button_load_tally_master.getPreferredSize()));

    //---- radioButton1 ----
    radioButton1.setText("Buyer");
    // The radio labels set here are the strings getSelectedMasterType returns and the switches
    // compare against, so renaming one changes which case is taken.
    contentPane.add(radioButton1);
    radioButton1.setBounds(new Rectangle(new Point(285, 65), radioButton1.getPreferredSize()));

    //---- radioButton2 ----
    radioButton2.setText("Seller");
    contentPane.add(radioButton2);
    radioButton2.setBounds(385, 65, 65, 27);

    //---- radioButton3 ----
    radioButton3.setText("Product");
    contentPane.add(radioButton3);
    radioButton3.setBounds(new Rectangle(new Point(478, 65), radioButton3.getPreferredSize()));

    //---- radioButton4 ----
    radioButton4.setText("Warehouse");
    contentPane.add(radioButton4);
    radioButton4.setBounds(600, 65, 130, 27);

    { // compute preferred size
      Dimension preferredSize = new Dimension();
      for(int i = 0; i < contentPane.getComponentCount(); i++) {
        Rectangle bounds = contentPane.getComponent(i).getBounds();
        preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
        preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
      }
      Insets insets = contentPane.getInsets();
      preferredSize.width += insets.right;
      preferredSize.height += insets.bottom;
      contentPane.setMinimumSize(preferredSize);
      contentPane.setPreferredSize(preferredSize);
    }
    // Runs after the content pane's preferred size is set, so the frame fits the computed extent.
    pack();
    setLocationRelativeTo(getOwner());

    //---- group1 ----
    ButtonGroup group1 = new ButtonGroup();
    // The group makes selection exclusive. No button starts selected, so each action prompts until
    // one is chosen.
    group1.add(radioButton1);
    group1.add(radioButton2);
    group1.add(radioButton3);
    group1.add(radioButton4);
  }

  private javax.swing.JPanel panel1;
  private javax.swing.JScrollPane scrollPane1;
  private javax.swing.JTable buyers_table;
  private javax.swing.JTextField textField_buyer_search;
  private javax.swing.JButton button_download_master;
  private javax.swing.JButton button2;
  private javax.swing.JButton button_load_tally_master;
  private javax.swing.JRadioButton radioButton1;
  private javax.swing.JRadioButton radioButton2;
  private javax.swing.JRadioButton radioButton3;
  private javax.swing.JRadioButton radioButton4;
}
