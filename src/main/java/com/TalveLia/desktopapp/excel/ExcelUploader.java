package com.TalveLia.desktopapp.excel;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.excel.reader.ExcelDataModel;
import com.TalveLia.desktopapp.excel.reader.ExcelReaderSummary;
import com.TalveLia.desktopapp.tally.backup.TallyCompanyBackup;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

import lombok.Generated;

public class ExcelUploader {
	class Ledger {
		String name;
		String alias;
		String group;
		@Generated public Ledger() {}
		@Generated public Ledger(String name,String alias,String group) {
			this.name=name;
			this.alias=alias;
			this.group=group;
		}
		@Generated public String getName() {return name;}
		@Generated public String getAlias() {return alias;}
		@Generated public String getGroup() {return group;}
		@Generated public void setName(String name) {this.name=name;}
		@Generated public void setAlias(String alias) {this.alias=alias;}
		@Generated public void setGroup(String group) {this.group=group;}
	}
	public static void process(String excelFilePath) {
				 try {
					 if(!TallyCompanyBackup.doesBackupExistForSelectedCompany()) {
						System.out.println("Backup does not exist for the selected company. Taking Backup.");
						boolean backupOk = TallyCompanyBackup.backupCompanyWithProgressDialog();
						if(backupOk)
							JOptionPane.showMessageDialog(null, "Backup successful.");
						else {
							JOptionPane.showMessageDialog(null, "Backup failed!");
							return;
						}
					 }
					 
					 ArrayList<ExcelDataModel> excelDataModels_al;
					 excelDataModels_al = ExcelReaderSummary.readExcel(excelFilePath,0,2);
					 
					 int number_of_valid_rows=0;
					 for (int i = 0; i < excelDataModels_al.size(); i++) {

						if (excelDataModels_al.get(i).cell[0].length() == 0 || excelDataModels_al.get(i).cell[1].length() == 0) 
							continue;
						if (excelDataModels_al.get(i).cell[0].length() > 0
								&& excelDataModels_al.get(i).cell[5].length() > 0) {
							//Alter ledger alias
							System.out.println("Ledger Name: " + excelDataModels_al.get(i).cell[5]);
							if(excelDataModels_al.get(i).cell[2].length() > 0) {
								System.out.println("Mapped Id: " + excelDataModels_al.get(i).cell[2]);
								String ledger_name = excelDataModels_al.get(i).cell[5];
								String alias =  excelDataModels_al.get(i).cell[2];
								
								HashMap<String, String> alt_param = new HashMap<String, String>() {{
								    put("name", ledger_name);
								    put("alias" ,alias);
								}};
								
								String alt_requestxml = new RequestXMLServiceImpl().get("alt_ledger",alt_param);
								
								if(FAGlobal.print_xml)
									System.out.println(alt_requestxml);
								
								String alt_response = TallyIOUtils.getTallyResponseAsString(alt_requestxml);
								
								if(alt_response.contains("<ALTERED>1</ALTERED>"))
									System.out.println("Alter Response: <ALTERED>1</ALTERED>");
								else
									System.out.println("Alter Response:"+alt_response);
							}
						}
						
						number_of_valid_rows++;
					 }
					 
					 excelDataModels_al.clear();
					 excelDataModels_al = ExcelReaderSummary.readExcel(excelFilePath,2,2);
					 for (int i = 0; i < excelDataModels_al.size(); i++) {

						if (excelDataModels_al.get(i).cell[0].isEmpty() || excelDataModels_al.get(i).cell[1].isEmpty()) 
							continue;
						if (!excelDataModels_al.get(i).cell[0].isEmpty()
								&& excelDataModels_al.get(i).cell[5].length() > 0) {
							//Alter item alias
							System.out.println("Product Name: " + excelDataModels_al.get(i).cell[5]);
							if(excelDataModels_al.get(i).cell[2].length() > 0) {
								System.out.println("Mapped Id: " + excelDataModels_al.get(i).cell[2]);
								String item_name = excelDataModels_al.get(i).cell[5];
								String alias =  excelDataModels_al.get(i).cell[2];
								
								HashMap<String, String> alt_param = new HashMap<String, String>() {{
								    put("name", item_name);
								    put("alias" ,alias);
								}};
								
								String alt_requestxml = new RequestXMLServiceImpl().get("alt_item",alt_param);
								
								if(FAGlobal.print_xml)
									System.out.println(alt_requestxml);
								
								String alt_response = TallyIOUtils.getTallyResponseAsString(alt_requestxml);
								
								if(alt_response.contains("<ALTERED>1</ALTERED>"))
									System.out.println("Alter Response: <ALTERED>1</ALTERED>");
								else
									System.out.println("Alter Response:"+alt_response);
							}
						}
						
						number_of_valid_rows++;
					 }
					 
				 }
				 catch (Exception e) {
					JOptionPane.showMessageDialog(null, e.getMessage());
			        e.printStackTrace();
				}
		}
}
