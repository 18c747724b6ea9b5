/*
 * Runs the company backup and checks that exactly one new zip for company 10000 holds an entry for
 * each file in that company's data folder.
 */
package com.TalveLia.desktopapp.tally.backup;

import com.TalveLia.desktopapp.StandIns;
import com.TalveLia.desktopapp.tally.utils.TallyLicenseInfo;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** Backup > Create Backup, read back from the zip it writes. */
public class TallyCompanyBackupTest {

    /** Where the backups go: TallyBackups beside the program's classes (or jar). */
    public static File backups() throws Exception {
        // For classes under target/classes, this gives target/TallyBackups.
        return new File(new File(TallyCompanyBackup.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "TallyBackups");
    }

    @Test
    void createBackupZipsTheCompanyFolder() throws Exception {
        StandIns.behindTheDashboard();
        // One second is taken off so that a zip whose modification time is rounded down still
        // counts as new.
        long start = System.currentTimeMillis() - 1000;
        assertTrue(TallyCompanyBackup.backupCompanyWithProgressDialog());
        assertTrue(TallyCompanyBackup.doesBackupExistForSelectedCompany());
        File[] zips = backups().listFiles((dir, name) -> name.startsWith("10000_") && new File(dir, name).lastModified() >= start);
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (String file : new File(TallyLicenseInfo.get().getDataPath(), "10000").list())
                assertNotNull(zip.getEntry("10000/" + file), file);
        } finally {
            // Deleting the zip in finally keeps the next run's count at one.
            zips[0].delete();
        }
    }
}
