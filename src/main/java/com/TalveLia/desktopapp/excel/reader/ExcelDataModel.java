package com.TalveLia.desktopapp.excel.reader;

/**
 * One sheet row: cell[i] holds the text of column i, for columns 0 to 199.
 */
public class ExcelDataModel {

	//It can be modified to dynamically store cell values
    public String[] cell=new String[200];
    public int currentRowIndex;

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }

}
