/*
 * Creates a zip backup of the company data folder that matches the company selected in the
 * application, and places it in a TallyBackups folder beside the running code's location. Both
 * public backup entry points first resolve their parameters through getBackupParams. That method
 * reads the data path from the license info, asks Tally for the live company number matching
 * CurrentProperties.selected_company, and picks the folder named by that number or by that number
 * with a leading zero. zipAndCopyFolder then walks the folder into a timestamped zip, either on a
 * SwingWorker behind a modal progress dialog or directly on the calling thread. Other helpers open
 * the backup folder and check whether a zip exists for the selected company.
 */
package com.TalveLia.desktopapp.tally.backup;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.tally.dto.LicenseInfo;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.TallyLicenseInfo;
import com.TalveLia.desktopapp.tally.utils.ToObject;
import com.TalveLia.desktopapp.utils.FileNameSanitizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class TallyCompanyBackup {

    /**
     * Returns false without showing any dialog when the parameters cannot be resolved. Otherwise
     * it blocks until the modal dialog closes and returns the worker's outcome.
     */
    public static boolean backupCompanyWithProgressDialog() {
        BackupParams params = getBackupParams();
        if (params == null) {
            return false;
        }
        return showProgressDialogAndRunBackup(params.folderToBackup, params.backupRoot);
    }

    /**
     * Runs the zip on the calling thread with no UI. Any exception, including runtime ones, is
     * printed and reported as false.
     */
    public static boolean backupCompanySilent() {
        BackupParams params = getBackupParams();
        if (params == null) {
            return false;
        }
        try {
            zipAndCopyFolder(params.folderToBackup, params.backupRoot);
            System.out.println("Silent backup completed successfully for folder: " + params.folderToBackup);
            return true;
        } catch (Exception e) {
            System.err.println("Error during silent backup: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the backup root in the platform file browser only if it already exists; unlike
     * getBackupParams, this method never creates the folder.
     */
    public static void open_backup_folder_location() {
        try {
            String backupRoot = getBackupRootDirectory();
            File backupDir = new File(backupRoot);

            if (backupDir.exists()) {
                Desktop.getDesktop().open(backupDir);
            } else {
                System.out.println("Backup folder does not exist: " + backupRoot);
            }
        } catch (IOException | URISyntaxException e) {
            System.err.println("Error opening backup folder: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Check if a backup exists for the currently selected company
     * by looking for zip files that start with the company number.
     *
     * @return true if backup exists for selected company, false otherwise
     */
    public static boolean doesBackupExistForSelectedCompany() {
        try {
            String companyNumber = getSelectedCompanyNumber();
            if (companyNumber == null || companyNumber.isEmpty()) {
                return false;
            }

            String backupRoot = getBackupRootDirectory();
            File backupDir = new File(backupRoot);

            if (!backupDir.exists() || !backupDir.isDirectory()) {
                return false;
            }

            // Check if any zip file starts with the company number (or "0" + number, the folder's name)
            File[] matchingFiles = backupDir.listFiles((dir, name) ->
                name.matches("0?" + companyNumber + "_.*\\.zip")
            );

            // listFiles returns null when the directory cannot be read, which counts as no backup.
            // For example, with company number 12 the names "12_x.zip" and "012_x.zip" match, but
            // "123_x.zip" does not, because an underscore must follow the number.
            return matchingFiles != null && matchingFiles.length > 0;
        } catch (Exception e) {
            System.err.println("Error checking backup existence: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Carries the resolved source folder and the already-created backup root from getBackupParams
     * to the zip step.
     */
    private static class BackupParams {
        String folderToBackup;
        String backupRoot;

        BackupParams(String folderToBackup, String backupRoot) {
            this.folderToBackup = folderToBackup;
            this.backupRoot = backupRoot;
        }
    }

    /**
     * Checks run in order: license info, data path, company number, folder existence, then
     * creation of the backup root. The first failure prints a message and returns null, which both
     * callers turn into false.
     */
    private static BackupParams getBackupParams() {
        LicenseInfo licenseInfo = TallyLicenseInfo.get();
        if (licenseInfo == null) {
            System.out.println("No LICENSEINFO found in the XML. Unable to proceed with backup.");
            return null;
        }

        String dataPath = licenseInfo.getDataPath();
        if (dataPath == null || dataPath.isEmpty()) {
            System.out.println("Data path is empty. Cannot proceed with backup.");
            return null;
        }

        String companyNumber = getSelectedCompanyNumber();
        if (companyNumber == null || companyNumber.isEmpty()) {
            System.out.println("Company number is empty. Cannot proceed with backup.");
            return null;
        }

        // Example: data path D:\Data with company number 10000 gives D:\Data\10000; if that folder
        // is missing, the fallback below tries D:\Data\010000 before giving up.
        String folderToBackup = dataPath + File.separator + companyNumber;
        File folder = new File(folderToBackup);

        if (!folder.exists() || !folder.isDirectory()) {
            System.out.println("Tally Company Folder to backup does not exist: " +
                    folderToBackup);

            // Retry with a leading zero prepended to the company number
            folderToBackup = dataPath + File.separator + '0' + companyNumber;
            folder = new File(folderToBackup);

            if (!folder.exists() || !folder.isDirectory()) {
                System.out.println("Modified Tally Company Folder Prepend 0 and try again" +
                        " to backup does not exist: " + folderToBackup);
                return null;
            }
        }

        String backupRoot;
        try {
            backupRoot = getBackupRootDirectory();
            // createDirectories also succeeds when the folder already exists, so repeated backups
            // reuse the same root.
            Files.createDirectories(Paths.get(backupRoot));
        } catch (IOException | URISyntaxException e) {
            System.err.println("Error creating or retrieving backup directory: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return new BackupParams(folderToBackup, backupRoot);
    }

    /**
     * Sends the "Live Company Number" request to Tally, converts the XML response to nested
     * objects, narrows them to RESULTDATA and iterates the COL rows. In each row, the first
     * element is the company name and the second is the number returned. Returns null when no row
     * matches or when any step throws.
     */
    private static String getSelectedCompanyNumber() {
        try {
            String companyResponse = TallyIOUtils.getTallyResponseAsString(
                    new RequestXMLServiceImpl().get("Live Company Number", new XMLParam())
            );

            Object root = ToObject.toObject(companyResponse);
            root = ToObject.super_search(root, "RESULTDATA");
            List<Object> companyRows = ToObject.super_search(root, "COL");

            for (Object companyRow : companyRows) {
                // A row that is not a LinkedList, or has fewer than two elements, throws into the
                // catch below, so the whole lookup yields null.
                LinkedList<?> company = (LinkedList<?>) companyRow;
                String companyName = company.get(0).toString();
                // The name comparison is exact and case-sensitive; if names repeat, the first
                // matching row wins.
                if (companyName.equals(CurrentProperties.selected_company)) {
                    return company.get(1).toString();
                }
            }
        } catch (Exception e) {
            System.err.println("Error retrieving selected company number: " + e.getMessage());
            e.printStackTrace();
            return null; // Return null if any exception occurs
        }
        return null; // Return null if no company number matched
    }

    private static String getBackupRootDirectory() throws URISyntaxException {
        return getJarDirectory() + File.separator + "TallyBackups";
    }

    /**
     * Takes the parent of the code source location: the folder holding the jar, or the parent of
     * the class directory when run unpackaged.
     */
    private static String getJarDirectory() throws URISyntaxException {
        return new File(TallyCompanyBackup.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getParentFile().getPath();
    }

    private static void zipAndCopyFolder(String sourceDir, String backupDir) throws IOException {
        // Second-level resolution keeps names distinct unless two backups of the same folder start
        // within one second. In that case Files.newOutputStream's default options truncate and
        // overwrite the earlier zip.
        String timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String folderName = Paths.get(sourceDir).getFileName().toString();
        String sanitizeCompanyName = FileNameSanitizer.sanitizeFileName(CurrentProperties.selected_company);
        // The name has the form "<folder>_<yyyyMMdd_HHmmss>_<sanitized company>.zip".
        // doesBackupExistForSelectedCompany looks for the "<folder>_" prefix.
        String zipFileName = folderName + "_" + timeStamp + "_" + sanitizeCompanyName + ".zip";
        Path zipPath = Paths.get(backupDir, zipFileName);

        // Closing the stream at the end of the try writes the zip's central directory. If the walk
        // throws, the stream is still closed, but the zip file already created stays in the backup
        // folder.
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            Path sourcePath = Paths.get(sourceDir);
            Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path relativePath = sourcePath.relativize(dir);
                    // The root itself relativizes to an empty path and gets no entry. Every other
                    // entry is prefixed with the folder name, so extraction recreates that folder.
                    // Example: with source folder 10000, the subfolder sub becomes entry
                    // "10000/sub/" and the file sub\a.txt becomes "10000/sub/a.txt".
                    if (!relativePath.toString().isEmpty()) {
                        String dirZipEntry = folderName + "/" + relativePath.toString().replace("\\", "/") + "/";
                        zos.putNextEntry(new ZipEntry(dirZipEntry));
                        zos.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relativePath = sourcePath.relativize(file);
                    // Backslashes are converted because zip entry names use forward slashes; a
                    // trailing slash is what marks the directory entries above.
                    String fileZipEntry = folderName + "/" + relativePath.toString().replace("\\", "/");
                    zos.putNextEntry(new ZipEntry(fileZipEntry));
                    // The file's bytes go into the current entry, which must be closed before the
                    // next putNextEntry call.
                    Files.copy(file, zos);
                    zos.closeEntry();
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    private static boolean showProgressDialogAndRunBackup(String folderToBackup, String backupRoot) {
        // A one-element array lets done() store a result the enclosing method can read, since
        // captured locals must be effectively final.
        final boolean[] backupSuccess = {false};

        // The dialog is modal with no owner, so setVisible(true) below blocks until dispose is
        // called. DO_NOTHING_ON_CLOSE keeps the user from dismissing it before the worker
        // finishes.
        JDialog progressDialog = new JDialog((Frame) null, "Tally Backup in Progress", true);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progressDialog.setSize(400, 150);
        progressDialog.setLayout(new BorderLayout());
        progressDialog.setLocationRelativeTo(null);

        JLabel titleLabel = new JLabel("Backing up your Tally company data ...", JLabel.CENTER);
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        progressDialog.add(titleLabel, BorderLayout.NORTH);

        JPanel progressPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 15));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(300, 30));
        progressBar.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
        progressPanel.add(progressBar);
        progressDialog.add(progressPanel, BorderLayout.CENTER);

        SwingWorker<Boolean, Void> backupWorker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                try {
                    zipAndCopyFolder(folderToBackup, backupRoot); // Throws IOException
                    return true;
                } catch (IOException e) {
                    System.err.println("Error during backup process: " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void done() {
                try {
                    // get() does not wait here, because done runs after doInBackground has
                    // finished. It rethrows any exception not caught there, wrapped as an
                    // ExecutionException, which the catch below records as failure.
                    boolean result = get();
                    backupSuccess[0] = result;
                    if (result) {
                        System.out.println("Backup completed successfully for folder: " + folderToBackup);
                    } else {
                        System.out.println("Backup failed for folder: " + folderToBackup);
                    }
                } catch (Exception e) {
                    System.err.println("Error retrieving backup result: " + e.getMessage());
                    e.printStackTrace();
                    backupSuccess[0] = false;
                } finally {
                    // Disposing in finally lets the blocked setVisible call return in every
                    // outcome.
                    progressDialog.dispose();
                }
            }
        };

        // The worker must start before the dialog is shown, because setVisible blocks. done() runs
        // on the event dispatch thread, which keeps dispatching while the modal dialog is open.
        backupWorker.execute();
        progressDialog.setVisible(true);
        // This is read only after the modal dialog has returned, by which time done() has stored
        // the result.
        return backupSuccess[0];
    }
}
