/*
 * Shows a small window whose button opens a file chooser rooted at the working directory, checks
 * the chosen file's extension and, once the user confirms, imports it in the background. The
 * import worker starts a stopwatch thread that writes elapsed time into the static timer label,
 * shows the file name, then passes the absolute path to ExcelUploader.process. The static volatile
 * stop flag is shared by the worker and the stopwatch: the worker clears it before starting the
 * thread and sets it when the import ends, which makes the stopwatch return.
 */
package com.TalveLia.desktopapp.gui;

import com.TalveLia.desktopapp.excel.ExcelUploader;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

public class ExcelImport extends JFrame {
	
    private JFileChooser fc;
    private JFrame jFrame;
    
    private JButton button1;
	/**
	 * Static so the static Timmer can write to it; each constructor call replaces it in
	 * initComponents, so the stopwatch updates the label of the most recently built window.
	 */
	public static JLabel jlabel_timer;

		
	public JLabel label_file_name;
	
	public ExcelImport() {
        initComponents();
        
        
        jFrame = this;
        fc = new JFileChooser(new File(System.getProperty("user.dir")));
        
		fc.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if(e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
					
					String filePath = fc.getSelectedFile().getAbsolutePath();
					// With no dot, lastIndexOf gives -1 and the whole path is used; "report.xlsx"
					// gives "xlsx", which passes the contains("xls") test, as would "xlsm".
					String extension = filePath.substring(filePath.lastIndexOf(".")+1);
					
					if(!extension.contains("xls")) {
						JOptionPane.showMessageDialog(null, "Choose an excel file!");
						
					} else {
						Object[] options = { "Yes", "No"};
						int dialogResult = JOptionPane.showOptionDialog (null, "\nExcel File: "+ filePath, "Confirm",
								JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
								null, options, options[0]);
						// Index 0 is "Yes"; "No" returns 1 and closing the dialog returns -1, so
						// neither starts an import.
						if(dialogResult==0)
							new importTask().execute();
					}
					
				}else if (e.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)) {
					
				}
				
			}
		}); 
	}
 
	class importTask extends SwingWorker<Void, Void> {

		@Override
		public Void doInBackground() {
			
			//initialize timer application
			Timmer timer = new Timmer();
			// Must be cleared before the thread starts, or a run after an earlier import would see
			// true and exit at once.
			Timmer.stop = false;
			Thread timerThread = new Thread(timer);
			timerThread.start();
			
			label_file_name.setHorizontalAlignment(SwingConstants.CENTER);
			label_file_name.setVerticalAlignment(SwingConstants.CENTER);
			label_file_name.setText(fc.getSelectedFile().getName());
			
			String excel_file_path = fc.getSelectedFile().getAbsolutePath();
			ExcelUploader.process(excel_file_path);
			Timmer.stop = true;
			
			return null;
		}
 
		@Override
		public void done() {
			// done runs after doInBackground ends even if process throws, so the stopwatch also
			// stops on a failed import.
			Timmer.stop = true;
		}
	}
 
    private void button1ActionPerformed(ActionEvent e) {
    	fc.showOpenDialog(jFrame);
    }                                       
 
    /**
     * Nested counters give hours, minutes, seconds and hundredths, two digits each; one tick is a
     * 10 ms sleep plus the label update, so after 6150 ticks the label reads 00:01:01:50.
     */
    static class Timmer implements Runnable{
    	static volatile boolean stop = false;
    	int i=0,j=0,k=0,l=0;
		public void run() {
			for(i=0; ; i++)
				for(j=0; j<60; j++)
					for(k=0; k<60; k++)
						for(l=0; l<100; l++) 
							if(!stop) {
								NumberFormat nf = new DecimalFormat("00");
								jlabel_timer.setText(nf.format(i)+":"+nf.format(j)+":"+nf.format(k)+":"+nf.format(l));
								
								try {
									Thread.sleep(10);
								} catch(Exception e) {}
								
							} else {
								// Counters are reset and run returns, which ends the stopwatch
								// thread.
								i=0;j=0;k=0;l=0;
								return;
							}
		}
    	
		public static void main(String[] args) {			
			Timmer timer = new Timmer();
			Thread timerThread = new Thread(timer);
			timerThread.start();
		}
    }
    
    private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		button1 = new JButton();
		jlabel_timer = new JLabel();
		label_file_name = new JLabel();

		//======== this ========
		setTitle("Excel Importer");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Container contentPane = getContentPane();
		// With no layout manager, every component needs explicit bounds to appear.
		contentPane.setLayout(null);

		//---- button1 ----
		button1.setText("Browse Excel");
		button1.addActionListener(e -> button1ActionPerformed(e));
		contentPane.add(button1);
		button1.setBounds(new Rectangle(new Point(55, 30), button1.getPreferredSize()));

		//---- jlabel_timer ----
		jlabel_timer.setText("00:00:00:00");
		contentPane.add(jlabel_timer);
		jlabel_timer.setBounds(76, 62, 70, 16);
		contentPane.add(label_file_name);
		label_file_name.setBounds(25, 80, 175, 16);

		contentPane.setPreferredSize(new Dimension(245, 210));
		pack();
		setLocationRelativeTo(getOwner());
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

}
