/*
 * Stores purchase records by product_id and defines Status, which maps each purchase state to the
 * integer kept in the status column and back again. populate recreates the table, and
 * upgradeForSectionSummary adds section_summary to older tables. A Status is written to parcels by
 * its ordinal but to the database by its value.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

public class PurchaseTable implements PopulatableTable {

	public static final String TABLE_NAME = "purchase";

	private static final LogObject LOG = new LogObject("database");

	public static class COLUMNS implements BaseColumns {
		public static final String PRODUCT_ID = "product_id";
		public static final String STATUS = "status";
		public static final String DATE = "date";
		public static final String SECTION_SUMMARY = "section_summary";
	}

	/**
	 * effectivlyPurchased is true only for PURCHASED and RESTORED.
	 */
	public static enum Status implements Parcelable {
		NOT_PAID     (0, false),
		PURCHASED    (1, true),
		RESTORED     (2, true),
		ABUSED     (3, false);

		private static final Map<Integer, Status> valueAndStatusMap = new HashMap<Integer, Status>();
		static {
			// Runs after the constants exist, since enum static initialisers follow the constant
			// declarations. It fills the lookup that forValue reads.
			for (Status type : Status.values()) {
				valueAndStatusMap.put(type.getValue(), type);
			}
		}
		
		public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {

			@Override
			public Status createFromParcel(Parcel source) {
				// Reads the ordinal that writeToParcel wrote, not value, so changing the order of
				// the constants changes how parcels decode.
				return Status.values()[source.readInt()];
			}

			@Override
			public Status[] newArray(int size) {
				return new Status[size];
			}

		};

		private final int value;
		private final boolean effectivlyPurchased;

		private Status(int value, boolean effectivlyPurchased) {
			this.value = value;
			this.effectivlyPurchased = effectivlyPurchased;
		}

		public int getValue() {
			return value;
		}

		public boolean isEffectivlyPurchased() {
			return effectivlyPurchased;
		}

		/**
		 * Returns null for an integer that has no Status, for example 7.
		 */
		public static Status forValue(int value) {
			return valueAndStatusMap.get(value);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.ordinal());
		}

		@Override
		public int describeContents() {
			return 0;
		}
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// A row inserted without status gets the value of NOT_PAID. product_id is UNIQUE with the
		// default ABORT rule, so recording a product that already exists needs an update.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.PRODUCT_ID + " TEXT NOT NULL, "
				+ COLUMNS.STATUS + " INTEGER DEFAULT " + Status.NOT_PAID.getValue() + ", "
				+ COLUMNS.DATE + " LONG DEFAULT 0, "
				+ COLUMNS.SECTION_SUMMARY + " TEXT NULL, "
				+ "UNIQUE(" + COLUMNS.PRODUCT_ID + ") "
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

	/**
	 * An SQLException, such as one for a column that already exists, is logged as a warning and
	 * not rethrown.
	 */
	public static void upgradeForSectionSummary(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS.SECTION_SUMMARY + " TEXT NULL;";
			db.execSQL(sql);
		} catch (SQLException e) {
			LOG.warn(e);
		}
	}
}
