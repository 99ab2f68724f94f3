/*
 * Checks the helper classes from inside real screens opened with ScreenshotDeliveryTest.open. The
 * helpers are ControlUtil's loading dialog, DbHelper's insert, update and delete on the app's
 * database, and TimeString's parsing, formatting and count-down.
 */
package com.solteto.packetsdk;

import static com.solteto.packetsdk.ScreenshotDeliveryTest.open;
import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.database.*;
import android.widget.*;

import com.solteto.Host;
import com.solteto.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The helpers (dialogs, database, time) run from screens of the app. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Before
	public void setUp() {
		Host.device("860000000000042");
		Backend.reset();
	}

	private static String text(Dialog d, String id) {
		return ((TextView) d.findViewById(MResource.getIdByName(d.getContext(), "id", id))).getText().toString();
	}

	@Test
	public void loadingDialogShowsItsTipAndSpins() throws Exception {
		TaskDetailActivity detail = open(TaskDetailActivity.class, "pt_id", "1001", "type", "reg", "title", "t");
		Dialog l = ControlUtil.createLoadingDialog(detail.getApplication(), detail, "加载中");
		l.show();
		assertEquals("加载中", text(l, "tipTextView"));
		// A non-null animation on loading_img shows the dialog spins once it is shown.
		assertNotNull(l.findViewById(MResource.getIdByName(detail, "id", "loading_img")).getAnimation());
	}

	@Test
	public void dbHelperInsertsUpdatesAndDeletesInTheAppDatabase() {
		MainTaskActivity a = open(MainTaskActivity.class, "type", "reg");
		DbHelper db = new DbHelper(a);
		// The table is created here. DbHelper's methods take a table, a ContentValues, and a key
		// column with its value.
		db.getWritableDatabase().execSQL("CREATE TABLE task (id TEXT, state TEXT)");
		ContentValues cv = new ContentValues();
		// The same ContentValues is reused: the second put of id replaces the first, so two rows
		// are inserted.
		for (String id : new String[] { "1001", "1002" }) {
			cv.put("id", id);
			cv.put("state", "down");
			db.insert("task", cv);
		}
		cv.put("state", "done");
		// update returns the number of rows changed, and only 1002 matches.
		assertEquals(1, db.update("task", cv, "id", "1002"));
		db.delete("task", "id", "1001");
		// After 1001 is deleted, group_concat of id || state leaves a single "1002done".
		assertEquals("1002done", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT group_concat(id || state) FROM task", null));
		// The database file is named by Core.getDbName.
		assertTrue(a.getDatabasePath(Core.getDbName()).exists());
		db.close();
	}

	@Test
	public void timeRoundTripDefaultFormatAndCountDown() {
		String f = "yyyy-MM-dd HH:mm:ss";
		assertEquals("2015-06-01 08:30:15", TimeString.getStrTime(TimeString.getTime("2015-06-01 08:30:15", f), f));
		// A null format falls back to a date-only pattern, as both round trips show.
		assertEquals("2015-06-01", TimeString.getStrTime(TimeString.getTime("2015-06-01", null), null));
		assertEquals("2000-01-01", TimeString.getStrTime(TimeString.getTime("2000-01-01", null), null));
		// A string outside that default pattern parses to null.
		assertNull(TimeString.getTime("06/01/2015", null));
		// 90061999 ms is 86400000 (1 day) + 3600000 (1 h) + 60000 (1 min) + 1000 (1 s) + 999 ms.
		// The leftover 999 ms are dropped.
		assertEquals("1天1小时1分1秒", TimeString.timeCountDown(90061999L));
	}
}
