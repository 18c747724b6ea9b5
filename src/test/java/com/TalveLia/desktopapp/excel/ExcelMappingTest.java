/*
 * Drives the mapping workbook both ways. download() runs ExcelGeneratorMaster.generateExcel and
 * picks the newest mapping_*.xlsx in the working directory written since the call; the tests edit
 * it with Apache POI, then ExcelUploader.process reads it back. The Tally name column then becomes
 * the ledger's alias, which is checked with an SQL query to Tally. Ids come from the clock so
 * reruns don't reuse an earlier ledger or buyer. Message dialogs are closed by dismissMessages.
 * The finally blocks stop that timer, delete the workbook and delete the backup files the upload
 * wrote.
 */
package com.TalveLia.desktopapp.excel;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.StandIns;
import com.TalveLia.desktopapp.tally.backup.TallyCompanyBackupTest;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Mapping > Download Excel, then Upload Excel with a Tally name filled in, read back from the Tally stand-in. */
class ExcelMappingTest {

    static Row row(Sheet sheet, int dmsId) {
        // Row 0 is the header. The third cell holds the DMS id as a number. Returns null when no
        // row matches, so callers then fail with a NullPointerException.
        for (Row row : sheet) if (row.getRowNum() > 0 && (int) row.getCell(2).getNumericCellValue() == dmsId) return row;
        return null;
    }

    static String tallyName(Sheet sheet, int dmsId) {
        // The sixth cell holds the Tally name.
        return row(sheet, dmsId).getCell(5).getStringCellValue();
    }

    /** Mapping > Download Excel; returns the workbook file it wrote. */
    static File download() {
        // One second of slack, so a file whose modification time the file system rounds down still
        // counts as new.
        long start = System.currentTimeMillis() - 1000;
        try {
            ExcelGeneratorMaster.generateExcel();
        } catch (RuntimeException noDesktop) {
            // written, but no desktop here to open it
        }
        // Takes the newest matching file. The filter drops an older one, so orElseThrow fails the
        // test when this call wrote nothing.
        return List.of(new File(".").listFiles((dir, name) -> name.matches("mapping_.*\\.xlsx"))).stream()
                .max(Comparator.comparing(File::lastModified)).filter(f -> f.lastModified() >= start).orElseThrow();
    }

    @Test
    void downloadThenUploadSetsTheAlias() throws Exception {
        StandIns.behindTheDashboard();
        javax.swing.Timer dismiss = StandIns.dismissMessages();
        // Ids fall in 800000–899999. The other tests use the 700000 and 600000 bases, so they
        // don't collide.
        int id = 800000 + (int) (System.currentTimeMillis() % 100000);
        String ledger = "Excel Ledger " + id;
        // a Tally ledger and a DMS buyer that nothing matches yet
        StandIns.tally(new RequestXMLServiceImpl().get("add_new_ledger", new HashMap<>(Map.of("ledger_name", ledger, "ledger_parent", "Sundry Debtors"))));
        // Queued on the master queue before download, so the workbook lists this buyer.
        StandIns.master("buyer", new JSONObject().put("id", id).put("name", "Excel Buyer " + id).put("erpId", "B-" + id));
        long start = System.currentTimeMillis() - 1000;
        File file = download();
        try (Workbook workbook = WorkbookFactory.create(new FileInputStream(file))) {
            Sheet ledgers = workbook.getSheet("Ledgers"), products = workbook.getSheet("Products");
            assertEquals("Sharma Retail", tallyName(ledgers, 101));
            assertEquals("Mehta Distributors", tallyName(ledgers, 202));
            assertEquals("Widget B", tallyName(products, 502));
            // The new buyer has no matched Tally ledger, so its name cell is empty.
            assertEquals("", tallyName(ledgers, id));
            // Fills in the ledger name and saves the file before the upload reads it.
            row(ledgers, id).getCell(5).setCellValue(ledger);
            try (FileOutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }

            ExcelUploader.process(file.getPath());
            // The upload must give the ledger the buyer's DMS id as its alias.
            assertTrue(StandIns.rows("select $_Alias from Ledger where $Name = '" + ledger + "'").contains("<COL>" + id + "</COL>"));
        } finally {
            dismiss.stop();
            file.delete();
            // Only files newer than start are deleted, so earlier backups are kept.
            for (File f : TallyCompanyBackupTest.backups().listFiles(f -> f.lastModified() >= start)) f.delete(); // the backup Upload makes when there is none
        }
    }

    @Test
    void downloadListsMastersWithoutAName() throws Exception {
        StandIns.behindTheDashboard();
        int id = 700000 + (int) (System.currentTimeMillis() % 100000);
        StandIns.master("buyer", new JSONObject().put("id", id).put("erpId", "B-" + id));
        Map<Integer, JSONObject> items = FAGlobal.itemMessageMap;
        new Thread(() -> { // once the products are requested, the DMS also queues one without a name
            try {
                // Waits up to 600 × 100 ms = 60 s for FAGlobal.itemMessageMap to be replaced by a
                // new map. This is a reference comparison, and the replacement marks that products
                // were requested. The product is queued even if the wait runs out.
                for (int i = 0; i < 600 && FAGlobal.itemMessageMap == items; i++) Thread.sleep(100);
            } catch (InterruptedException stop) {
            }
            StandIns.master("product", new JSONObject().put("productId", id).put("productErpId", "P-" + id));
        }).start();
        File file = download();
        try (Workbook workbook = WorkbookFactory.create(new FileInputStream(file))) {
            // The fifth cell, the name, is empty, but the nameless product and buyer are still
            // listed.
            assertEquals("", row(workbook.getSheet("Products"), id).getCell(4).getStringCellValue());
            assertEquals("", row(workbook.getSheet("Ledgers"), id).getCell(4).getStringCellValue());
        } finally {
            file.delete();
        }
    }

    @Test
    void uploadReadsAWorkbookOfThreeSheets() throws Exception {
        StandIns.behindTheDashboard();
        javax.swing.Timer dismiss = StandIns.dismissMessages();
        // A separate 600000 base keeps this id away from the other tests.
        int id = 600000 + (int) (System.currentTimeMillis() % 100000);
        String ledger = "Excel Ledger " + id;
        StandIns.tally(new RequestXMLServiceImpl().get("add_new_ledger", new HashMap<>(Map.of("ledger_name", ledger, "ledger_parent", "Sundry Debtors"))));
        long start = System.currentTimeMillis() - 1000;
        // the mapping workbook with its last sheet, Unmatched Tally Products, removed
        File file = File.createTempFile("mapping", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet ledgers = workbook.createSheet("Ledgers");
            ledgers.createRow(0).createCell(0).setCellValue("Entity Type");
            Row row = ledgers.createRow(1);
            // Each cell goes at the current cell count, so the six values fill cells 0–5: the DMS
            // id lands in cell 2 and the ledger in cell 5, where row() and tallyName() read them.
            for (String value : List.of("buyer", "B-" + id, "" + id, "", "Excel Buyer " + id, ledger))
                row.createCell(row.getPhysicalNumberOfCells()).setCellValue(value);
            workbook.createSheet("Unmatched Tally Ledgers");
            workbook.createSheet("Products").createRow(0).createCell(0).setCellValue("Entity Type");
            workbook.write(out);
        }
        try {
            // Fails if the upload cannot handle a workbook without the fourth sheet.
            ExcelUploader.process(file.getPath());
            assertTrue(StandIns.rows("select $_Alias from Ledger where $Name = '" + ledger + "'").contains("<COL>" + id + "</COL>"));
        } finally {
            dismiss.stop();
            file.delete();
            for (File f : TallyCompanyBackupTest.backups().listFiles(f -> f.lastModified() >= start)) f.delete();
        }
    }
}
