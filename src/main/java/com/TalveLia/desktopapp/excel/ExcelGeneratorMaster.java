/*
 * Builds an Excel workbook that lines up DMS ledger and product masters against Tally masters,
 * writes it to a timestamped .xlsx file in the working directory and opens it with the desktop's
 * default application. generateExcel drives the run: it makes sure FAGlobal holds a token, calls
 * the four master fetches, then builds four sheets into the shared static workbook, each reading
 * FAGlobal's maps. Ledgers are paired with Tally ledgers by GSTIN and products with Tally stock
 * items by name, both ignoring case, and Tally entries left unpaired go to their own sheets. Those
 * unmatched sheets must exist before the dropdown validation, which points the "Tally Name" column
 * of each main sheet at column A of its unmatched sheet.
 */
package com.TalveLia.desktopapp.excel;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.FA.Token;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;

/**
 * Has only static members, and the private constructor prevents instances.
 */
public class ExcelGeneratorMaster
{

    private ExcelGeneratorMaster()
    {
        // static
    }

    private static final String LEDGER_SHEET_NAME = "Ledgers";
    private static final String LEDGER_UNMATCHED_SHEET_NAME = "Unmatched Tally Ledgers";
    private static final String PRODUCTS_SHEET_NAME = "Products";
    private static final String PRODUCTS_UNMATCHED_SHEET_NAME = "Unmatched Tally Products";

    /**
     * Shared by every helper below, which all add styles, fonts or sheets to it. generateExcel
     * assigns a fresh workbook on each run, so no helper may run before that assignment, and the
     * finally block there closes it.
     */
    private static XSSFWorkbook workbook;

    public static void generateExcel()
    {
        try
        {
            workbook = new XSSFWorkbook();

            // An empty token triggers one fetch through Token, and the result is stored in
            // FAGlobal so later runs can reuse it.
            if(FAGlobal.token.isEmpty())
            {
                FAGlobal.token = new Token().getToken();
            }

            // If the fetch still yields nothing, the user is told and the method returns before
            // any master fetch or file write; the finally block still closes the workbook just
            // created.
            if(FAGlobal.token.isEmpty())
            {
                System.out.println("Token not found");
                JOptionPane.showMessageDialog(null, "Token not found");
                return;
            }

            // Runs before any sheet is built, because every sheet builder reads the FAGlobal
            // ledger and item maps.
            fetchAllMasters();

            // Create all sheets
            Sheet ledgerSheet = createLedgerSheet();
            // The unmatched sheets are built before the validation calls, because
            // addDataValidationForTallyName sizes its list range from their last row.
            Sheet unmatchedLedgerSheet = createUnmatchedTallyLedgerSheet();
            Sheet productsSheet = createProductsSheet();
            Sheet unmatchedProductsSheet = createUnmatchedTallyProductsSheet();


            // Tally Name column in the Ledgers sheet
            addDataValidationForTallyName(
                    ledgerSheet,
                    unmatchedLedgerSheet,
                    LEDGER_UNMATCHED_SHEET_NAME,
                    5   // zero-based column index for "Tally Name"
            );

            // Tally Name column in the Products sheet
            addDataValidationForTallyName(
                    productsSheet,
                    unmatchedProductsSheet,
                    PRODUCTS_UNMATCHED_SHEET_NAME,
                    5  // zero-based column index for "Tally Name" in product sheet
            );


            String fileName = generateFileName("mapping");

            writeAndOpenFile(fileName);
        }
        catch (IOException e)
        {
            // An IOException from writing or opening the file is rethrown unchecked, and the
            // finally block still closes the workbook first.
            throw new RuntimeException(e);
        }
        finally
        {
            try
            {
                workbook.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void fetchAllMasters()
    {
        GetTallyMasterForExcel.fetch("ledger");
        GetDMSMasterForExcel.fetch("ledger");
        GetTallyMasterForExcel.fetch("product");
        GetDMSMasterForExcel.fetch("product");
    }


    /**
     * Writes DMS ledgers in columns A to E and, when a Tally ledger shares the GSTIN, its details
     * in columns F to I.
     */
    private static Sheet createLedgerSheet()
    {
        Sheet sheet = workbook.createSheet(LEDGER_SHEET_NAME);

        // Header row
        createLedgerHeaderRow(sheet);

        // With no DMS ledgers only the header row is written, and the columns are still auto-sized
        // so the header text fits.
        if(FAGlobal.ledgerMessageMap.isEmpty())
        {
            autoSizeColumns(sheet, 9);
            return sheet;
        }

        List<JSONObject> matchedList = new ArrayList<>();
        List<JSONObject> unmatchedList = new ArrayList<>();

        for (int key : FAGlobal.ledgerMessageMap.keySet())
        {
            JSONObject ledger = FAGlobal.ledgerMessageMap.get(key);
            JSONObject data = ledger.getJSONObject("data");
            // A ledger without a GSTIN can't be paired, so it goes straight to the unmatched list.
            String gstin = data.optString("gstin", "").trim();

            if (gstin.isEmpty())
            {
                unmatchedList.add(ledger);
                continue;
            }

            // Pairing scans all Tally ledgers for each DMS ledger and compares GSTINs ignoring
            // case, so n DMS and m Tally ledgers cost up to n×m comparisons.
            boolean isMapped = FAGlobal.ledgerTallyMap.values().stream()
                    .anyMatch(tl -> tl.getGstn().equalsIgnoreCase(gstin));

            if (isMapped)
            {
                matchedList.add(ledger);
            }
            else
            {
                unmatchedList.add(ledger);
            }
        }

        // Sorting both lists by name (case-insensitive)
        matchedList.sort(Comparator.comparing(o -> o.getJSONObject("data").optString("name", ""), String.CASE_INSENSITIVE_ORDER));
        // Matched rows come first, then unmatched rows, each block sorted by name; a missing name
        // sorts as an empty string, ahead of every other name.
        unmatchedList.sort(Comparator.comparing(o -> o.getJSONObject("data").optString("name", ""), String.CASE_INSENSITIVE_ORDER));

        CellStyle numberCellStyle = createNumberCellStyle();

        // Row 0 holds the header, so data starts at index 1: two matched ledgers and one unmatched
        // ledger land at indexes 1, 2 and 3, which are Excel rows 2 to 4.
        int rowIndex = 1;

        // Write matched ledgers
        for (JSONObject ledger : matchedList)
        {
            Row row = sheet.createRow(rowIndex++);
            JSONObject data = ledger.getJSONObject("data");

            fillLedgerRow(row, ledger, data, numberCellStyle);

            // Fill tally details for matched
            String gstin = data.optString("gstin", "").trim();
            fillMappedTallyLedger(row, gstin);
        }

        // Write unmatched ledgers (leave the tally fields blank)
        for (JSONObject ledger : unmatchedList)
        {
            Row row = sheet.createRow(rowIndex++);
            JSONObject data = ledger.getJSONObject("data");

            fillLedgerRow(row, ledger, data, numberCellStyle);

            // Leave tally part blank
            for (int col = 5; col <= 8; col++)
            {
                // Creates the four Tally cells, F to I, as empty text rather than leaving them
                // absent.
                row.createCell(col).setCellValue("");
            }
        }

        autoSizeColumns(sheet, 9);
        return sheet;
    }

    /**
     * Lists every Tally ledger that no DMS ledger paired with, so its names can feed the Tally
     * Name dropdown on the Ledgers sheet.
     */
    private static Sheet createUnmatchedTallyLedgerSheet()
    {
        Sheet sheet = workbook.createSheet(LEDGER_UNMATCHED_SHEET_NAME);

        createUnmatchedTallyLedgerHeaderRow(sheet);

        // Step 1: collect all matched gstins (case-insensitive)
        Set<String> matchedGstins = new HashSet<>();
        for (JSONObject ledger : FAGlobal.ledgerMessageMap.values())
        {
            JSONObject data = ledger.getJSONObject("data");
            String gstin = data.optString("gstin", "").trim();

            if (!gstin.isEmpty())
            {
                boolean isMapped = FAGlobal.ledgerTallyMap.values().stream()
                        .anyMatch(tl -> tl.getGstn().equalsIgnoreCase(gstin));

                if (isMapped)
                {
                    // Stored lower-cased, and the lookup below lower-cases the Tally GSTIN as
                    // well, so a DMS "AbC" and a Tally "aBc" both become "abc" and count as a
                    // match.
                    matchedGstins.add(gstin.toLowerCase());
                }
            }
        }

        // Step 2: find unmatched tally entries
        List<TallyLedger> unmatchedTallyLedgers = new ArrayList<>();

        for (TallyLedger tl : FAGlobal.ledgerTallyMap.values())
        {
            String tallyGstin = tl.getGstn() != null ? tl.getGstn() : "";

            // A Tally ledger with a null or empty GSTIN can never have been matched, so it is
            // always listed here.
            if (tallyGstin.isEmpty() || !matchedGstins.contains(tallyGstin.toLowerCase()))
            {
                unmatchedTallyLedgers.add(tl);
            }
        }

        // Sorting the unmatchedTallyLedgers by name (case-insensitive)
        unmatchedTallyLedgers.sort(Comparator.comparing(TallyLedger::getName, String.CASE_INSENSITIVE_ORDER));

        // rows
        int rowIndex = 1;

        for (TallyLedger tallyLedger : unmatchedTallyLedgers)
        {
            Row row = sheet.createRow(rowIndex++);
            row.createCell(0).setCellValue(tallyLedger.getName());
            row.createCell(1).setCellValue(tallyLedger.getGstn());
            row.createCell(2).setCellValue(tallyLedger.getGuid());
            row.createCell(3).setCellValue(tallyLedger.getGroup());
        }

        // Four columns, matching the four headers of this sheet.
        autoSizeColumns(sheet, 4);
        return sheet;
    }

    /**
     * Same layout as the ledger sheet, but pairs DMS products with Tally stock items by name, and
     * the Tally part has three columns, F to H.
     */
    private static Sheet createProductsSheet()
    {
        Sheet sheet = workbook.createSheet(PRODUCTS_SHEET_NAME);

        // Header row
        createProductsHeaderRow(sheet);

        // With no DMS products only the header row is written.
        if(FAGlobal.itemMessageMap.isEmpty())
        {
            autoSizeColumns(sheet, 8);
            return sheet;
        }

        List<JSONObject> matchedList = new ArrayList<>();
        List<JSONObject> unmatchedList = new ArrayList<>();

        // Classify all products into matched and unmatched lists
        for (int key : FAGlobal.itemMessageMap.keySet())
        {
            JSONObject product = FAGlobal.itemMessageMap.get(key);
            JSONObject data = product.getJSONObject("data");
            String productName = data.optString("name", "").trim();

            // A product without a name can't be paired by name, so it is unmatched.
            if (productName.isEmpty())
            {
                unmatchedList.add(product);
                continue;
            }

            boolean isMapped = FAGlobal.stockitemTallyMap.values().stream()
                    .anyMatch(tp -> tp.getName().equalsIgnoreCase(productName));

            if (isMapped)
            {
                matchedList.add(product);
            }
            else
            {
                unmatchedList.add(product);
            }
        }

        // Sorting both lists by product name (case-insensitive)
        matchedList.sort(Comparator.comparing(o -> o.getJSONObject("data").getString("name"), String.CASE_INSENSITIVE_ORDER));
        // The matched sort above reads the name with getString, which throws when the key is
        // absent, but every matched product has a non-empty name. The unmatched list can hold
        // products without a name, hence optString here.
        unmatchedList.sort(Comparator.comparing(o -> o.getJSONObject("data").optString("name", ""), String.CASE_INSENSITIVE_ORDER));

        CellStyle numberCellStyle = createNumberCellStyle();

        int rowIndex = 1;

        // Write matched products
        for (JSONObject product : matchedList)
        {
            Row row = sheet.createRow(rowIndex++);
            JSONObject data = product.getJSONObject("data");

            fillProductRow(row, product, data, numberCellStyle);

            // Fill tally details for matched products
            String productName = data.optString("name", "").trim();
            // Uses the same case-insensitive name test as isMapped, so a Tally product is always
            // found here; if several share the name, the first in the map's iteration order is
            // used.
            TallyProduct matchedProduct = FAGlobal.stockitemTallyMap.values().stream()
                    .filter(tp -> tp.getName().equalsIgnoreCase(productName))
                    .findFirst()
                    .orElse(null);

            if (matchedProduct != null)
            {
                // The order here is name, group, code, which follows the product header where
                // Tally Group comes before Tally Code, unlike the ledger sheet.
                row.createCell(5).setCellValue(matchedProduct.getName());
                row.createCell(6).setCellValue(matchedProduct.getGroup());
                row.createCell(7).setCellValue(matchedProduct.getGuid());
            }
        }

        // Write unmatched products (leave the tally fields blank)
        for (JSONObject product : unmatchedList)
        {
            Row row = sheet.createRow(rowIndex++);
            JSONObject data = product.getJSONObject("data");

            fillProductRow(row, product, data, numberCellStyle);

            // Leave tally part blank
            for (int col = 5; col < 8; col++)
            {
                // Columns 5 to 7 are the three Tally product columns, with an exclusive bound,
                // whereas the ledger loop covers four columns up to 8 inclusive.
                row.createCell(col).setCellValue("");
            }
        }

        autoSizeColumns(sheet, 8);
        return sheet;
    }

    /**
     * Lists the Tally stock items that no DMS product matched by name; column A feeds the Tally
     * Name dropdown on the Products sheet.
     */
    private static Sheet createUnmatchedTallyProductsSheet() {
        Sheet sheet = workbook.createSheet(PRODUCTS_UNMATCHED_SHEET_NAME);

        createUnmatchedTallyProductsHeaderRow(sheet);

        // With no Tally products the sheet keeps only its header, so the later validation step
        // skips the Products dropdown.
        if(FAGlobal.stockitemTallyMap.isEmpty())
        {
            autoSizeColumns(sheet, 4);
            return sheet;
        }

        // Step 1: collect all matched product names (case-insensitive)
        Set<String> matchedProductNames = new HashSet<>();
        for (JSONObject product : FAGlobal.itemMessageMap.values())
        {
            JSONObject data = product.getJSONObject("data");
            String productName = data.optString("name", "").trim();

            if (!productName.isEmpty())
            {
                boolean matched = FAGlobal.stockitemTallyMap.values().stream()
                        .anyMatch(tp -> tp.getName().equalsIgnoreCase(productName));

                if (matched) {
                    matchedProductNames.add(productName.toLowerCase());
                }
            }
        }

        // Step 2: find all tally products not in the matched list
        List<TallyProduct> unmatchedTallyProducts = new ArrayList<>();
        for (TallyProduct tallyProduct : FAGlobal.stockitemTallyMap.values())
        {
            String tallyName = tallyProduct.getName() != null ? tallyProduct.getName() : "";
            // A Tally product is left out only when its name is non-empty and some DMS product has
            // that name, ignoring case; a null name counts as empty and is kept.
            if (!tallyName.isEmpty() && matchedProductNames.contains(tallyName.toLowerCase())) {
                continue;
            }
            unmatchedTallyProducts.add(tallyProduct);
        }

        // Sort unmatched list by name (case-insensitive)
        unmatchedTallyProducts.sort(Comparator.comparing(TallyProduct::getName, String.CASE_INSENSITIVE_ORDER));

        // Step 3: fill rows
        int rowIndex = 1;
        for (TallyProduct tallyProduct : unmatchedTallyProducts)
        {
            Row row = sheet.createRow(rowIndex++);
            row.createCell(0).setCellValue(tallyProduct.getName());
            // Column B, headed "Tally Alias", holds the alias. A null value becomes an
            // empty cell.
            row.createCell(1).setCellValue(tallyProduct.getAlias() != null ? tallyProduct.getAlias() : "");
            row.createCell(2).setCellValue(tallyProduct.getGuid());
            row.createCell(3).setCellValue(tallyProduct.getGroup());
        }

        autoSizeColumns(sheet, 4);
        return sheet;
    }

    /**
     * Apply a dropdown (Data Validation) on the "Tally Name" column of the targetSheet,
     * referencing the Tally Names in column A of the sourceSheet as valid values.
     */
    private static void addDataValidationForTallyName(Sheet targetSheet, Sheet sourceSheet, String sourceSheetName, int targetColumn)
    {
        // getLastRowNum gives the zero-based index of the last row, so a value below 1 means at
        // most the header exists and the list would be empty, and no dropdown is added.
        int lastRow = sourceSheet.getLastRowNum();
        if (lastRow < 1)
        {
            // If no data in the "Unmatched Tally Ledgers" or "Unmatched Tally Products" sheet, skip validation
            return;
        }

        // Build the range in the source sheet
        // For example, if sourceSheetName = "Unmatched Tally Ledgers" and the column A is Tally Name
        // zero header row => data from row 2..(lastRow+1).
        // Excel rows are 1-based in formula => row 1 is the header so data starts at row 2.
        String firstCell = "$A$2";
        // The zero-based lastRow maps to Excel row lastRow + 1: a header plus 12 data rows gives
        // lastRow 12 and the range $A$2:$A$13.
        String lastCell = "$A$" + (lastRow + 1);
        // The sheet name is quoted because both unmatched sheet names contain spaces, giving for
        // example 'Unmatched Tally Ledgers'!$A$2:$A$13.
        String formulaRange = "'" + sourceSheetName + "'!" + firstCell + ":" + lastCell;

        DataValidationHelper dvHelper = targetSheet.getDataValidationHelper();
        DataValidationConstraint dvConstraint = dvHelper.createFormulaListConstraint(formulaRange);

        // Apply to the column in the target sheet, rows 2..10001 (0-based: row1..row10000)
        int firstRow = 1;     // row 2 in Excel
        int lastDataRow = 10_000;  // apply for thousands of rows (tweak as needed)
        // Covers only targetColumn (column F for index 5); data rows past index 10000 get no
        // dropdown.
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastDataRow, targetColumn, targetColumn);

        DataValidation dataValidation = dvHelper.createValidation(dvConstraint, addressList);

        // If using XSSF, show the dropdown arrow and the error box
        if (dataValidation instanceof XSSFDataValidation)
        {
            dataValidation.setSuppressDropDownArrow(true);
            // The error box makes Excel reject a typed value that is not in the list.
            dataValidation.setShowErrorBox(true);
        }

        targetSheet.addValidationData(dataValidation);
    }

    private static void writeAndOpenFile(String fileName) throws IOException
    {
        // try-with-resources closes the stream before the file is opened, so the workbook is fully
        // on disk by then.
        try (FileOutputStream fileOut = new FileOutputStream(fileName))
        {
            workbook.write(fileOut);
        }

        // Open the file (cross-platform)
        Desktop.getDesktop().open(new File(fileName));
    }

    /**
     * Builds names of the form prefix_yyyyMMdd_HHmmss.xlsx.
     */
    private static String generateFileName(String prefix)
    {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
        // The name is relative, so the file lands in the process's working directory; two runs
        // within the same second produce the same name, and the later write replaces the earlier
        // file.
        return prefix + "_" + now.format(formatter) + ".xlsx";
    }

    private static void fillLedgerRow(Row row, JSONObject ledger, JSONObject data, CellStyle numberCellStyle)
    {
        // getString here and getInt for the id below throw a JSONException when entityType or id
        // is missing, which aborts the whole export; the other fields fall back to empty text.
        row.createCell(0).setCellValue(ledger.getString("entityType"));
        row.createCell(1).setCellValue(data.optString("erpId", ""));

        Cell faidCell = row.createCell(2);
        // FAID is stored as a number, not text, with the whole-number "0" format.
        faidCell.setCellStyle(numberCellStyle);
        faidCell.setCellValue(data.getInt("id"));

        row.createCell(3).setCellValue(data.optString("gstin", ""));
        row.createCell(4).setCellValue(data.optString("name", ""));
    }

    private static void fillMappedTallyLedger(Row row, String gstin)
    {
        // Writes no Tally cells when no Tally ledger has this GSTIN; the only caller passes GSTINs
        // that are already known to match.
        TallyLedger tallyLedger = FAGlobal.ledgerTallyMap.values().stream()
                .filter(tl -> tl.getGstn().equalsIgnoreCase(gstin))
                .findFirst()
                .orElse(null);

        if (tallyLedger != null)
        {
            row.createCell(5).setCellValue(tallyLedger.getName());
            row.createCell(6).setCellValue(tallyLedger.getGstn());
            row.createCell(7).setCellValue(tallyLedger.getGuid());
            row.createCell(8).setCellValue(tallyLedger.getGroup());
        }
    }

    // Similar method for products
    private static void fillProductRow(Row row, JSONObject product, JSONObject data,
                                       CellStyle numberCellStyle) {
        row.createCell(0).setCellValue(product.getString("entityType"));
        row.createCell(1).setCellValue(data.optString("productErpId", ""));

        Cell productIdCell = row.createCell(2);
        productIdCell.setCellStyle(numberCellStyle);
        // A missing productId becomes 0 instead of throwing, unlike the ledger id.
        int productId = data.has("productId") ? data.getInt("productId") : 0;
        productIdCell.setCellValue(productId);

        row.createCell(3).setCellValue(data.optString("variantName", ""));
        row.createCell(4).setCellValue(data.optString("name", ""));
    }

    private static void autoSizeColumns(Sheet sheet, int columnCount)
    {
        for (int i = 0; i < columnCount; i++)
        {
            // autoSizeColumn measures the current cell contents, so every caller runs this after
            // all rows are written.
            sheet.autoSizeColumn(i);
        }
    }

    private static CellStyle createNumberCellStyle()
    {
        // Each call adds a new style to the workbook; each sheet builder makes one and shares it
        // across all its id cells.
        CellStyle numberStyle = workbook.createCellStyle();
        DataFormat format = workbook.createDataFormat();
        numberStyle.setDataFormat(format.getFormat("0"));
        return numberStyle;
    }

    private static CellStyle createHeaderCellStyle(String hexColor)
    {
        XSSFCellStyle style = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();

        font.setBold(true);
        font.setFontHeightInPoints((short) 14);
        style.setFont(font);

        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Color.decode parses the "#RRGGBB" strings passed by the header methods and throws
        // NumberFormatException on a malformed one.
        XSSFColor color = new XSSFColor(Color.decode(hexColor), new DefaultIndexedColorMap());
        style.setFillForegroundColor(color);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);

        return style;
    }

    private static void createLedgerHeaderRow(Sheet sheet)
    {
        Row headerRow = sheet.createRow(0);

        CellStyle styleYellow = createHeaderCellStyle("#FFF467");
        CellStyle styleBlue = createHeaderCellStyle("#69CBF7");

        String[] headers = {
                "Entity Type", "ERP ID", "FAID", "DMS GSTN", "DMS Name",
                "Tally Name", "Tally GSTN", "Tally Code", "Tally Group"};

        for (int i = 0; i < headers.length; i++)
        {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);

            // Columns 0 to 4 hold DMS data and are yellow, and the Tally columns from 5 on are
            // blue, matching the split used by the row fillers.
            if (i < 5)
            {
                cell.setCellStyle(styleYellow);
            }
            else
            {
                cell.setCellStyle(styleBlue);
            }

            // The style is already centred; CellUtil sets the horizontal alignment again through
            // the cell's style.
            CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
        }
    }

    private static void createUnmatchedTallyLedgerHeaderRow(Sheet sheet)
    {
        Row headerRow = sheet.createRow(0);

        CellStyle styleBlue = createHeaderCellStyle("#69CBF7");

        String[] headers = {
                "Tally Name", "Tally GSTN", "Tally Code", "Tally Group"};

        // Every header on the unmatched sheets is blue, since these sheets hold only Tally data.
        for (int i = 0; i < headers.length; i++)
        {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
            cell.setCellStyle(styleBlue);

            CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
        }
    }

    private static void createProductsHeaderRow(Sheet sheet)
    {
        Row headerRow = sheet.createRow(0);

        CellStyle styleYellow = createHeaderCellStyle("#FFF467");
        CellStyle styleBlue = createHeaderCellStyle("#69CBF7");

        String[] headers = {
                "Entity Type", "ERP ID", "Product ID", "Variant", "Product Name",
                "Tally Name", "Tally Group", "Tally Code"};

        for (int i = 0; i < headers.length; i++)
        {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);

            // The same yellow and blue split as the ledger header: five DMS columns, then the
            // Tally columns.
            if (i < 5)
            {
                cell.setCellStyle(styleYellow);
            }
            else
            {
                cell.setCellStyle(styleBlue);
            }

            CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
        }
    }

    private static void createUnmatchedTallyProductsHeaderRow(Sheet sheet)
    {
        Row headerRow = sheet.createRow(0);

        CellStyle styleBlue = createHeaderCellStyle("#69CBF7");

        // Column B is headed "Tally Alias", and createUnmatchedTallyProductsSheet fills it with
        // each product's alias.
        String[] headers = {
                "Tally Name", "Tally Alias", "Tally Code", "Tally Group"};

        for (int i = 0; i < headers.length; i++)
        {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
            cell.setCellStyle(styleBlue);

            CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
        }
    }
}
