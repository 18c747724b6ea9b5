/*
 * Checks the connections the other tests build on: the company list and licence data path read
 * from Tally, the token call and the queue names it sets, and buyer masters reaching the master
 * queue. Expected values come from stubs/dms-data.json through dms(), so that file and the running
 * services must agree. Each test first applies Settings.
 */
package com.TalveLia.desktopapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.FA.FARestAPI;
import com.TalveLia.desktopapp.FA.Token;
import com.TalveLia.desktopapp.config.Settings;
import com.TalveLia.desktopapp.tally.utils.TallyCompanyUtils;
import com.TalveLia.desktopapp.tally.utils.TallyLicenseInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The company, licence, token and master-queue calls against the stand-ins of stubs/start.sh. */
class StandInsTest {

    static JSONObject dms() throws Exception {
        // The path is relative, so the tests must run from the project root.
        return new JSONObject(Files.readString(Path.of("stubs/dms-data.json")));
    }

    @Test
    void companiesComeFromTally() {
        new Settings().setSettings();
        List<String> companies = List.of(TallyCompanyUtils.getCompanies());
        assertTrue(companies.containsAll(List.of("Demo Traders", "Second Traders")), companies.toString());
    }

    @Test
    void licenceGivesTheDataPath() {
        new Settings().setSettings();
        File data = new File(TallyLicenseInfo.get().getDataPath());
        // Both numbered folders must exist as directories under the licence's data path. The path
        // is printed on failure.
        assertTrue(new File(data, "10000").isDirectory() && new File(data, "10001").isDirectory(), data.toString());
    }

    @Test
    void tokenPointsTheQueuesAtAzurite() throws Exception {
        new Settings().setSettings();
        JSONObject dms = dms();
        // Queue names are faId plus "-" plus a suffix; a faId of 7 would give "7-master".
        String fa = dms.get("faId") + "-";
        assertEquals(dms.getString("token"), new Token().getToken());
        assertTrue(FAGlobal.pullQueueConnectionString.contains("127.0.0.1:10001"), FAGlobal.pullQueueConnectionString);
        assertEquals(fa + "master", FAGlobal.masterQueueName);
        assertEquals(fa + "transaction", FAGlobal.transactionQueueName);
        assertEquals(fa + "tallydatalistener", FAGlobal.queueName_tallyListener);
    }

    @Test
    void buyersReachTheMasterQueue() throws Exception {
        StandIns.behindTheDashboard();
        // Drained first so only this call's messages are compared.
        StandIns.drain(FAGlobal.masterQueueName);
        FARestAPI.load_master_data_into_queue(FAGlobal.base_url + FAGlobal.adhoc_request_url + "?tally-data-type=master&tally-entity-type=buyer");
        // Non-buyer messages are dropped and the names sorted on both sides. Equal arrays mean
        // each buyer was sent exactly once and nothing extra.
        Object[] sent = StandIns.drain(FAGlobal.masterQueueName).stream()
                .filter(m -> m.getString("entityType").equals("buyer")).map(m -> m.getJSONObject("data").getString("name")).sorted().toArray();
        Object[] buyers = dms().getJSONArray("buyers").toList().stream().map(b -> ((Map<?, ?>) b).get("name")).sorted().toArray();
        assertArrayEquals(buyers, sent);
    }
}
