/*
 * Reads a workbook through a temporary copy of the given file, so the source file is opened only
 * for the byte copy. Once the copy is open, the third and fourth sheets are parsed into two static
 * lists through ExcelReaderSheet3. The requested sheet is then parsed with the same row and cell
 * rules into the returned list. A finally block closes the workbook and deletes the copy whether
 * the read succeeds or fails. An IOException is reported in a dialog and yields null, so callers
 * must tell null (failure) from an empty list (no rows).
 */
package com.TalveLia.desktopapp.excel.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReaderSummary {
	
	/**
	 * Replaced on each call that gets past opening the copy; if the copy or the open fails, the
	 * lists from an earlier call stay.
	 */
	public static ArrayList<ExcelDataModel> sheet3_excelDataModels_al;
	public static ArrayList<ExcelDataModel> sheet4_excelDataModels_al;
	
	/**
	 * Copies file_path to a new temporary file, reads the copy, then deletes it, also when the
	 * read fails.
	 */
	public static ArrayList<ExcelDataModel> readExcel(String file_path, int sheetIndex, int first_row_index)
	{
		// Both start as null so the finally block can tell which resources were created before a
		// failure.
		Workbook workbook = null;
		String destFile = null;
		try {
			
			/****************************COPY TO TEMPORARY FILE START*********************************************/
			destFile = File.createTempFile("excel", ".xlsx").getPath();
			
			File sourceFile = new File(file_path);
			File destinationFile = new File(destFile);
			try (FileInputStream fileInputStream = new FileInputStream(sourceFile);
					FileOutputStream fileOutputStream = new FileOutputStream(destinationFile)) {
				int bufferSize;
				byte[] bufffer = new byte[512];
				// Copying stops when read returns -1 at end of stream; each pass writes only the
				// bytes actually read into the 512-byte buffer.
				while((bufferSize = fileInputStream.read(bufffer))>0)
				{
					fileOutputStream.write(bufffer, 0, bufferSize);
				}
			}
			/****************************COPY TO TEMPORARY FILE END*********************************************/
			
			workbook = WorkbookFactory.create(new File(destFile));
			
			// Fills both static lists from the third and fourth sheets, keeping all rows; a sheet
			// the workbook lacks gives an empty list. Each call may show its own "Empty Excel" dialog.
			sheet3_excelDataModels_al = workbook.getNumberOfSheets() > 2 ? ExcelReaderSheet3.readExcel(workbook,2,0) : new ArrayList<ExcelDataModel>();
			sheet4_excelDataModels_al = workbook.getNumberOfSheets() > 3 ? ExcelReaderSheet3.readExcel(workbook,3,0) : new ArrayList<ExcelDataModel>();
			
			// The requested sheet may be one of the two just read; in that case it is parsed a
			// second time here. Only IOException is caught below, so an unchecked exception, such
			// as one from an index outside the workbook, propagates after the finally block has
			// cleaned up.
			Sheet sheet = workbook.getSheetAt(sheetIndex);
	        DataFormatter dataFormatter = new DataFormatter();
	        Iterator<Row> rowIterator = sheet.rowIterator();
	        ArrayList<ExcelDataModel> itemDataModels_al = new ArrayList<ExcelDataModel>();
	        // first_row_index counts the rows the iterator returns, starting at 1, so values 0 and
	        // 1 both keep every row.
	        int firstDataRow = first_row_index;
	        int row_index = 0;
	        
	        while (rowIterator.hasNext()) {
	            Row row = rowIterator.next();
	            ExcelDataModel itemDataModel = new ExcelDataModel();
	            
	            //initialize cell values to ""
	            for(int i=0;i<itemDataModel.cell.length;i++)
	            	itemDataModel.cell[i] = "";
	            
	            Iterator<Cell> cellIterator = row.cellIterator();
	            int previousCell = -1;
	            
	            while (cellIterator.hasNext()) {
	                Cell cell = cellIterator.next();
	                
	                // Cells past column 199 don't fit the 200-slot array and are skipped.
	                if(cell.getColumnIndex() > 199)
	                {
	                	System.out.println("More than 200 columns in sheet");
	                	continue;
	                }
	                
	                int currentCell = cell.getColumnIndex();
	                if(previousCell!=currentCell-1)
	                {
	                	//there are ""(empty) cell values in-between
	                	for(int i=previousCell+1;i<=currentCell-1;i++)
	                		itemDataModel.cell[i] = "";
	                }
	                
	                String cellValue = dataFormatter.formatCellValue(cell);
	                
	                // Cached formula results are used rather than recalculated; a cached number
	                // becomes Double text such as "5.0".
	                switch (cell.getCellTypeEnum()) {
	                    case FORMULA:
	                        CellType formulaResultType = cell.getCachedFormulaResultTypeEnum();
	                        switch (formulaResultType) {
	                            case NUMERIC:
	                                cellValue = "" + cell.getNumericCellValue();
	                                break;
	                            case STRING:
	                                cellValue = "" + cell.getRichStringCellValue();
	                                break;
	                        }
	                        break;
	                }
	                itemDataModel.cell[currentCell] = cellValue.trim();
	                
	                // Date-formatted numeric cells replace the formatted text with day, short
	                // month and year run together; formula cells are never rewritten here.
	                if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
	                	Calendar calendar = GregorianCalendar.getInstance();
	                	calendar.setTime(DateUtil.getJavaDate(cell.getNumericCellValue()));
	                	DateFormat sdf = new SimpleDateFormat("ddMMMyyyy");
	                	itemDataModel.cell[currentCell] = sdf.format(calendar.getTime());
	                }
	                previousCell = currentCell;
	            }
	            row_index++;
	            //parse from row mentioned in firstDataRow
	            if(row_index>=firstDataRow)
	            	itemDataModels_al.add(itemDataModel);
	        }
	        
	        // The dialog is shown, but the empty list, not null, is still returned.
	        if(itemDataModels_al.size()==0) {
	        	JOptionPane.showMessageDialog(null, "Empty Excel");
	    	}
	        
			return itemDataModels_al;
		} catch (IOException e) {
			// This is the only path that returns null.
			JOptionPane.showMessageDialog(null, e.toString());
			e.printStackTrace();
			return null;
		} finally {
			// Closing first releases the workbook's hold on the copy before it is deleted; errors
			// here are only printed, so they never replace the method's result.
			try {
				if(workbook != null)
					workbook.close();
				if(destFile != null)
					Files.deleteIfExists(Paths.get(destFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Prints one cell followed by a tab, showing a formula's text instead of its result and dates
	 * through getDateCellValue.
	 */
	private static void printCellValue(Cell cell) {
        switch (cell.getCellTypeEnum()) {
            case BOOLEAN:
                System.out.print(cell.getBooleanCellValue());
                break;
            case STRING:
                System.out.print(cell.getRichStringCellValue().getString());
                break;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    System.out.print(cell.getDateCellValue());
                } else {
                    System.out.print(cell.getNumericCellValue());                        
                }
                break;
            case FORMULA:
                System.out.print(cell.getCellFormula());
                break;
            case BLANK:
                System.out.print("");
                break;
            default:
            	System.out.print("");
        }

        System.out.print("\t");
    }
}
