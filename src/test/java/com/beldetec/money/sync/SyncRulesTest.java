/*
 * Tests the sync rules directly, without any network. A SyncPageFragment is set up for a peer id
 * as the sync does it, and rows are written straight into the database. The first test reads the
 * packet getHandler builds, with its parent order, nested lines, renamed columns and the peer's
 * marks. The second feeds packets to dispatchTable and checks how rows are inserted, tagged,
 * updated and linked to local ids. The helpers entry, table and names take apart a packet's dt
 * array of per-table entries.
 */
package com.beldetec.money.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.TestHost;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the Drive and Nearby syncs rest on: what SyncSender packs for a peer (getHandler, the
 * packet DrivePeerSync uploads) and how SyncReceiver applies a peer's packet (dispatchTable).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    private MainActivity activity;
    /**
     * This device's own id, L36 of the T26 row where L39 is 1; tags of local records are built
     * from it.
     */
    private String me;
    private SQLiteDatabase db;
    private long now;

    @Before
    public void device() {
        TestHost.skipWizard();
        activity = TestHost.start().get();
        me = TestHost.value("SELECT L36 FROM T26 WHERE L39 = 1");
        db = HandyApplication.getDatabase().getWritableDatabase();
        // Used as the C25 value of rows counted as changed, and as the lower bound for marks
        // written by the receiver.
        now = System.currentTimeMillis();
    }

    @Test
    public void packetHoldsTheChangedRowsParentsFirstWithTheirLinesAndMarks() throws Exception {
        long usd = insert("T4", "C8", "USD", "C2", "USD", "C25", now);
        // Rows that must not be sent: T4 "Old" has C18 set to 1, and T24 "Received" has C25 set to
        // -1.
        insert("T4", "C8", "Old", "C2", "OLD", "C18", 1, "C25", now);
        insert("T24", "C8", "Holiday", "C25", now);
        insert("T24", "C8", "Received", "C25", -1);
        long lunch = insert("T6", "C8", "Lunch", "C25", now);
        long food = insert("T6", "C8", "Food", "C25", now);
        // Lunch is made a child of Food through C19, so the packet must order Food before Lunch.
        db.execSQL("UPDATE T6 SET C19 = ? WHERE id = ?", new Object[] {food, lunch});
        // A document with two T36 lines, 10.00 on Lunch and 2.50 on Food.
        long doc = insert("T14", "C96", now, "C25", now, "L10", "12.50", "C74", "B", "C26", lunch, "C46", usd, "L22", 1);
        insert("T36", "C1", doc, "L10", "10.00", "C26", lunch);
        insert("T36", "C1", doc, "L10", "2.50", "C26", food);

        // getHandler returns the packet as JSON text; dvc holds the peer id it was built for.
        JSONObject packet = new JSONObject(peer("tab").getHandler("tab"));
        assertEquals("tab", packet.getString("dvc"));
        // Only Holiday is sent: the row with C25 set to -1 is left out.
        assertEquals("[Holiday]", names(packet, "T24").toString());
        assertTrue(names(packet, "T4").contains("USD"));
        assertFalse(names(packet, "T4").contains("Old"));
        List<String> categories = names(packet, "T6");
        assertTrue(categories.indexOf("Food") < categories.indexOf("Lunch"));
        JSONObject row = table(packet, "T6").getJSONObject(categories.indexOf("Lunch"));
        assertEquals(String.valueOf(food), row.getString("C19"));
        // C25 and C17 are stripped from the rows that are sent.
        assertFalse(row.has("C25") || row.has("C17"));
        JSONObject sale = table(packet, "T14").getJSONObject(0);
        // The T14 entry names T36 as its line table in rwtbl, and each document carries its lines
        // under rws with L10 renamed L11 and C26 renamed L86.
        assertEquals("T36", entry(packet, "T14").getString("rwtbl"));
        assertEquals(String.valueOf(lunch), sale.getString("C26"));
        assertEquals("10.00", sale.getJSONArray("rws").getJSONObject(0).getString("L11"));
        assertEquals(String.valueOf(food), sale.getJSONArray("rws").getJSONObject(1).getString("L86"));

        // the peer's marks: what it has taken since is not sent again
        insert("T25", "L36", "tab", "L38", "T24", "L34", now + 60000, "L35", now + 60000);
        packet = new JSONObject(peer("tab").getHandler("tab"));
        assertTrue(names(packet, "T24").isEmpty());
        assertEquals("T24", table(packet, "T25").getJSONObject(0).getString("L38"));
    }

    @Test
    public void peersPacketIsInsertedTaggedUpdatedAndLinkedToLocalRecords() throws Exception {
        long usd = insert("T4", "C8", "USD", "C2", "USD", "C25", now);
        long cash = insert("T2", "C8", "Cash", "C46", usd, "C25", now);
        long holiday = insert("T24", "C8", "Holiday", "C25", now);
        SyncPageFragment tablet = peer("tab");
        // Peer rows 7 and 8, where row 8's C19 "7" points at the peer's own id of row 7, not at a
        // local one.
        tablet.dispatchTable(new JSONObject("{\"tbl\":\"T6\",\"stmp\":1,\"dt\":["
                + "{\"id\":\"7\",\"C8\":\"Car\",\"C7\":\"#111111\"},{\"id\":\"8\",\"C8\":\"Fuel\",\"C19\":\"7\"}]}"));
        String car = TestHost.value("SELECT id FROM T6 WHERE C15 = ?", "tab:7");
        // A new row gets C15 as the peer id plus ":" plus the remote id, C25 set to -1 and L36 set
        // to the peer id.
        assertEquals("Car|#111111|-1|tab", TestHost.value("SELECT C8||'|'||C7||'|'||C25||'|'||L36 FROM T6 WHERE id = ?", car));
        // The parent link is translated: "tab:8" points at the local id of "tab:7".
        assertEquals(car, TestHost.value("SELECT C19 FROM T6 WHERE C15 = ?", "tab:8"));
        // Receiving T6 writes a T25 mark for the peer with L35 later than the test's start time.
        assertTrue(Long.parseLong(TestHost.value("SELECT L35 FROM T25 WHERE L36 = ? AND L38 = ?", "tab", "T6")) > now);

        // the same record again: updated in place, its colour kept; a record of this device comes back by its own tag
        tablet.dispatchTable(new JSONObject("{\"tbl\":\"T6\",\"dt\":[{\"id\":\"7\",\"C8\":\"Cars\",\"C7\":\"#222222\"}]}"));
        assertEquals("Cars|#111111", TestHost.value("SELECT C8||'|'||C7 FROM T6 WHERE id = ?", car));
        assertEquals("1", TestHost.value("SELECT COUNT(*) FROM T6 WHERE C15 = ?", "tab:7"));
        // A C15 tag made of this device's id and a local id names the local record itself, so that
        // row is updated rather than inserted.
        tablet.dispatchTable(new JSONObject("{\"tbl\":\"T24\",\"dt\":[{\"id\":\"3\",\"C15\":\"" + me + ":" + holiday
                + "\",\"C8\":\"Summer holiday\"}]}"));
        assertEquals("Summer holiday", TestHost.value("SELECT C8 FROM T24 WHERE id = ?", String.valueOf(holiday)));

        // a posted document with its lines (a line without amount is left out), links by tags
        tablet.dispatchTable(new JSONObject("{\"tbl\":\"T14\",\"rwtbl\":\"T36\",\"stmp\":1,\"dt\":[{\"id\":\"4\",\"C96\":\""
                + now + "\",\"L10\":\"30.00\",\"C74\":\"B\",\"C26\":\"8\",\"C46\":\"1\",\"C48\":\"" + me + ":" + usd
                + "\",\"C75\":\"1\",\"C40\":\"" + me + ":" + cash + "\",\"L22\":\"1\",\"rws\":["
                + "{\"L11\":\"20.00\",\"L86\":\"8\"},{\"L11\":\"10.00\",\"L86\":\"7\"},{\"L86\":\"7\"}]}]}"));
        String doc = TestHost.value("SELECT id FROM T14 WHERE C15 = ?", "tab:4");
        String fuel = TestHost.value("SELECT id FROM T6 WHERE C15 = ?", "tab:8");
        assertEquals(fuel + "|" + usd + "|" + cash + "|1", TestHost.value("SELECT C26||'|'||C46||'|'||C75||'|'||L22 FROM T14 WHERE id = ?", doc));
        // Lines are stored with L11 back as L10, and their L86 remote ids resolved to the local
        // Fuel and Car ids.
        assertEquals("20.00/" + fuel + ",10.00/" + car, TestHost.value("SELECT group_concat(L10||'/'||C26) FROM T36 WHERE C1 = ?", doc));
        // Posting the 30.00 document writes T23 rows for Cash that sum to 3000, a factor of 100
        // from the document's amount.
        assertEquals("3000", TestHost.value("SELECT SUM(L10) FROM T23 WHERE C75 = ?", String.valueOf(cash)));

        // A packet for a table the receiver does not know, with no rows, must go through without
        // throwing.
        tablet.dispatchTable(new JSONObject("{\"tbl\":\"T99\",\"dt\":[]}"));
    }

    /** This device's sync pieces for the peer, as DrivePeerSync makes them. */
    private SyncPageFragment peer(String peerId) {
        // The fragment is never attached; the setters give it the activity, context, this device's
        // id and the peer id, which is all getHandler and dispatchTable use here.
        SyncPageFragment sync = new SyncPageFragment();
        sync.setMainActivity(activity);
        sync.setContext(activity);
        sync.setLocalAddress(me);
        sync.setCurrentId(peerId);
        return sync;
    }

    /**
     * Takes column and value pairs; every value is stored as text through String.valueOf, and
     * SQLiteDatabase.insert returns the new row id, or -1 on failure.
     */
    private long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return db.insert(table, null, values);
    }

    /**
     * Returns the packet's dt entry whose tbl names the table; a missing table gives an entry with
     * empty rows, so names returns an empty list rather than failing.
     */
    private static JSONObject entry(JSONObject packet, String table) throws Exception {
        for (int i = 0; i < packet.getJSONArray("dt").length(); i++) {
            if (table.equals(packet.getJSONArray("dt").getJSONObject(i).getString("tbl"))) {
                return packet.getJSONArray("dt").getJSONObject(i);
            }
        }
        return new JSONObject().put("dt", new JSONArray());
    }

    private static JSONArray table(JSONObject packet, String table) throws Exception {
        return entry(packet, table).getJSONArray("dt");
    }

    private static List<String> names(JSONObject packet, String table) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray rows = table(packet, table);
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).getString("C8"));
        }
        return names;
    }
}
