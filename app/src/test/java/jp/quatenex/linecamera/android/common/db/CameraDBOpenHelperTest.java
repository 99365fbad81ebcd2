package jp.quatenex.linecamera.android.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraDBOpenHelperTest {

	/**
	 * The application context under which every helper here opens its database file.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void freshInstallCreatesEveryTableAtCurrentVersion() {
		// Opening for writing on an empty install runs the create path, and the stored version
		// must then be DB_VERSION.
		SQLiteDatabase db = new CameraDBOpenHelper(context).getWritableDatabase();
		assertEquals(CameraDBOpenHelper.DB_VERSION, db.getVersion());
		Set<String> tables = tables(db);
		// Every one of these tables must exist after create; the table name is the assertion
		// message, so a failure names the missing one.
		for (String name : new String[] { "section_meta", "frame_section_meta", "generic_section_meta", "stamp",
				"date_font", "text_history", "downloaded_font", "font_history", "clean_up_reserved_my_stamp",
				"font_meta", "newmark", "purchase", "frame_detail", "frame_section_detail", "key_value_pair",
				"line_invite", "external_app_linked_table", "promotion_completed", "promotion_product", "sticker",
				"history" }) {
			assertTrue(name, tables.contains(name));
		}
		// section_meta must have serial_validated straight after create, not only after an
		// upgrade.
		assertTrue(columns(db, "section_meta").contains("serial_validated"));
		db.close();
	}

	@Test
	public void upgradeFromVersion13AltersOldTablesAndDropsLegacyOnes() {
		// The old schema has three tables the upgrade must alter, a stamp_history table it must
		// drop, and one section_meta row (section 7, folded 1) to show that data survives.
		SQLiteOpenHelper old = new SQLiteOpenHelper(context, CameraDBOpenHelper.DB_NAME, null, 13) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE section_meta (_id INTEGER PRIMARY KEY, section_id LONG NOT NULL, "
						+ "folded INTEGER NOT NULL DEFAULT 0, download_status INTEGER NOT NULL DEFAULT 0, "
						+ "downloaded_date LONG DEFAULT 0, last_read_date_newmark LONG DEFAULT 0, "
						+ "available_days INTEGER NOT NULL DEFAULT 0, locked INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE purchase (_id INTEGER PRIMARY KEY, product_id TEXT NOT NULL, "
						+ "status INTEGER DEFAULT 0, date LONG DEFAULT 0)");
				db.execSQL("CREATE TABLE text_history (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, "
						+ "user_hash INTEGER NOT NULL DEFAULT 0, font_name TEXT NOT NULL, content TEXT NOT NULL, "
						+ "scale FLOAT NOT NULL, font_type INTEGER NOT NULL DEFAULT 0, font_format INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE stamp_history (_id INTEGER PRIMARY KEY, name TEXT)");
				db.execSQL("INSERT INTO section_meta (section_id, folded) VALUES (7, 1)");
			}

			// Empty, as this helper is only used to create the file at version 13.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Opening writes the version 13 file; closing both the database and the helper releases it
		// before the real helper opens the same file.
		old.getWritableDatabase().close();
		old.close();

		// The real helper finds version 13, below DB_VERSION, and must upgrade the file in place.
		SQLiteDatabase db = new CameraDBOpenHelper(context).getWritableDatabase();
		assertEquals(CameraDBOpenHelper.DB_VERSION, db.getVersion());
		Set<String> tables = tables(db);
		assertFalse(tables.contains("stamp_history"));
		assertTrue(tables.contains("frame_section_meta"));
		assertTrue(tables.contains("sticker"));
		assertTrue(tables.contains("history"));
		assertTrue(columns(db, "section_meta").contains("section_index"));
		assertTrue(columns(db, "section_meta").contains("folded_item_name"));
		assertTrue(columns(db, "purchase").contains("section_summary"));
		assertTrue(columns(db, "text_history").contains("font_size"));

		// The old row keeps folded 1, and the added section_index column must read -1 for it.
		Cursor c = db.rawQuery("SELECT folded, section_index FROM section_meta WHERE section_id = ?", new String[] { "7" });
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		assertEquals(-1, c.getInt(1));
		c.close();
		db.close();
	}

	private static Set<String> tables(SQLiteDatabase db) {
		Set<String> names = new HashSet<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] { "table" });
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	private static Set<String> columns(SQLiteDatabase db, String table) {
		Set<String> names = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return names;
	}
}
