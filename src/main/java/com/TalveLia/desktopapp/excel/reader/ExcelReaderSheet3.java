/*
 * Turns each row of one workbook sheet into an ExcelDataModel whose cell array holds that row's
 * text, column by column, for columns 0 to 199. Every slot starts as "", then each present cell is
 * formatted, with cached formula results and date cells rewritten, trimmed and stored at its
 * column index. Rows are counted as the iterator returns them, and only those from the
 * first_row_index-th on are kept. An empty result shows a dialog, but the empty list is still
 * returned.
 */
package com.TalveLia.desktopapp.excel.reader;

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

public class ExcelReaderSheet3 {
	
	
	/**
	 * first_row_index is compared with a 1-based count of iterated rows, so 0 and 1 both keep
	 * every row.
	 */
	public static ArrayList<ExcelDataModel> readExcel(Workbook workbook, int sheetIndex, int first_row_index) {

        Sheet sheet = workbook.getSheetAt(sheetIndex);
        DataFormatter dataFormatter = new DataFormatter();
        Iterator<Row> rowIterator = sheet.rowIterator();
        ArrayList<ExcelDataModel> itemDataModels_al = new ArrayList<ExcelDataModel>();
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
                
                // The array has 200 slots, so cells past column 199 are logged and dropped, and
                // previousCell is not updated for them.
                if(cell.getColumnIndex() > 199)
                {
                	System.out.println("More than 200 columns in sheet");
                	continue;
                }
                
                int currentCell = cell.getColumnIndex();
                // When columns are skipped, for example previousCell 1 and currentCell 4, slots 2
                // and 3 are set to "" again; they already hold "" from the initial fill.
                if(previousCell!=currentCell-1)
                {
                	//there are ""(empty) cell values in-between
                	for(int i=previousCell+1;i<=currentCell-1;i++)
                		itemDataModel.cell[i] = "";
                }
                
                String cellValue = dataFormatter.formatCellValue(cell);
                
                // For formulas the stored value comes from the cached result, not a recalculation:
                // a cached number becomes Double text, so 5 gives "5.0", and a cached string is
                // used as is; other cached result types keep the DataFormatter text.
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
                
                // Only plain numeric cells with a date format are replaced here, so a formula
                // returning a date keeps its numeric text from above; the pattern gives day,
                // abbreviated month and four-digit year with no separators, in the default locale.
                if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                	Calendar calendar = GregorianCalendar.getInstance();
                	calendar.setTime(DateUtil.getJavaDate(cell.getNumericCellValue()));
                	DateFormat sdf = new SimpleDateFormat("ddMMMyyyy");
                	itemDataModel.cell[currentCell] = sdf.format(calendar.getTime());
                }
                previousCell = currentCell;
            }
            // Example: with first_row_index 3, the first two rows the iterator returns are parsed
            // but discarded, and the third onward are added. Rows absent from the sheet are not
            // returned by the iterator and are not counted.
            row_index++;
            //parse from row mentioned in firstDataRow
            if(row_index>=firstDataRow)
            	itemDataModels_al.add(itemDataModel);
        }
        
        if(itemDataModels_al.size()==0) {
        	JOptionPane.showMessageDialog(null, "Empty Excel");
    	}
        
        return itemDataModels_al;
    }
	
	/**
	 * Prints one cell's value followed by a tab to standard output, showing a formula's text
	 * rather than its result.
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
