/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper. Both a fresh install
 * and an upgrade run through createOrUpgradeTables, a ladder of version checks in which each block
 * applies one schema version's changes when the stored version is older. A fresh database passes
 * -1, so every table-creating block runs and the blocks that alter existing tables are skipped. An
 * upgrade first drops the tables listed in OldTables, then applies only the steps past the stored
 * version, and finally adjusts a stored preference.
 */
package jp.quatenex.linecamera.android.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.db.table.CleanUpReservedMyStampTable;
import jp.quatenex.linecamera.android.common.db.table.DateTimeFontTable;
import jp.quatenex.linecamera.android.common.db.table.DownloadedFontTable;
import jp.quatenex.linecamera.android.common.db.table.ExternalLinkedAppTable;
import jp.quatenex.linecamera.android.common.db.table.FontHistoryTable;
import jp.quatenex.linecamera.android.common.db.table.FontMetaTable;
import jp.quatenex.linecamera.android.common.db.table.FrameDetailTable;
import jp.quatenex.linecamera.android.common.db.table.FrameSectionDetailTable;
import jp.quatenex.linecamera.android.common.db.table.FrameSectionMetaTable;
import jp.quatenex.linecamera.android.common.db.table.GenericSectionMetaTable;
import jp.quatenex.linecamera.android.common.db.table.HistoryTable;
import jp.quatenex.linecamera.android.common.db.table.KeyValueTable;
import jp.quatenex.linecamera.android.common.db.table.LineInviteTable;
import jp.quatenex.linecamera.android.common.db.table.NewMarkTable;
import jp.quatenex.linecamera.android.common.db.table.OldTables;
import jp.quatenex.linecamera.android.common.db.table.PopulatableTable;
import jp.quatenex.linecamera.android.common.db.table.PromotionCompletedTable;
import jp.quatenex.linecamera.android.common.db.table.PromotionProductTable;
import jp.quatenex.linecamera.android.common.db.table.PurchaseTable;
import jp.quatenex.linecamera.android.common.db.table.StampSectionDetailTable;
import jp.quatenex.linecamera.android.common.db.table.StampSectionMetaTable;
import jp.quatenex.linecamera.android.common.db.table.StickerTable;
import jp.quatenex.linecamera.android.common.db.table.TextHistoryTable;
import jp.quatenex.linecamera.android.common.preference.BasicPreference;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;

public class CameraDBOpenHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "pickcamera.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which then walk
     * the version ladder from their stored number.
     */
    static final int DB_VERSION = 20;
    /**
     * Lower than every real version, so all oldVersion < N checks pass during onCreate, while
     * checks that need oldVersion above this value, or an exact old version, do not.
     */
    static final int OLD_DB_VERSION_FROM_CREATE = -1;

    private static final LogObject LOG = new LogObject("database");

    public CameraDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (AppConfig.isDebug()) {
            LOG.info("CameraDBOpenHelper.onCreate");
        }

        // create or upgrade tables
        createOrUpgradeTables(db,  OLD_DB_VERSION_FROM_CREATE);

        // create not versioned tables lastly
        HistoryTable.createHistoryTable(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // skip oldVersion greater than newVersion
        if (oldVersion < newVersion) {
            if (AppConfig.isDebug()) {
                LOG.info("CameraDBOpenHelper.onUpgrade oldVersion = " + oldVersion + ", newVersion = " + newVersion);
            }

            // Obsolete tables are dropped before any creation or alteration, and IF EXISTS makes
            // this a no-op for a table that was never created.
            execMultipleSQL(db, "DROP TABLE IF EXISTS ", OldTables.tableNames);

            createOrUpgradeTables(db, oldVersion);

            // Preference migration runs only on upgrade; onCreate never calls it.
            upgradePreference(oldVersion);
        }
    }

    private void execMultipleSQL(SQLiteDatabase db, String commonPrefix, String[] names) {
        for (String name : names) {
            db.execSQL(commonPrefix + name);
        }
    }

    /**
     * Worked example, upgrading from 8: the v6, v7 and v8 creation blocks are skipped, and
     * TextHistoryTable and FontHistoryTable get their font-format changes. NewMarkTable and
     * PurchaseTable are created, DownloadedFontTable is upgraded and the v14 and v15 alterations
     * run. The tables for v15 through v19 are then created, and the history table is upgraded
     * last.
     */
    private void createOrUpgradeTables(SQLiteDatabase db, int oldVersion) {
        upgradeTablesBelowVersion8(db, oldVersion);

        // V 10
        if (oldVersion < 10) {
            PopulatableTable[] tables = {
                new NewMarkTable(),
            };
            populateTables(db, tables);
        }

        // V 11
        if (oldVersion < 11) {
        	PopulatableTable[] tables = {
        			// iab
        			new PurchaseTable(),
        	};
        	populateTables(db, tables);
        }

        // v 12
        if (oldVersion >= 8 && oldVersion < 12) {
            // Versions below 8 get DownloadedFontTable from the v8 creation block instead, and the
            // -1 from onCreate also falls below 8.
            DownloadedFontTable.upgradeForFontFormat(db);
        }

        // v 14
        if (oldVersion < 14 && oldVersion > OLD_DB_VERSION_FROM_CREATE) {
            // These alter tables that already exist, so a fresh database, which builds them in the
            // v6 and v11 blocks, is excluded.
            PurchaseTable.upgradeForSectionSummary(db);
            StampSectionMetaTable.upgradeTableForSectionIndex(db);
        }

        // v 15
        if (oldVersion < 15) {
            if (oldVersion > OLD_DB_VERSION_FROM_CREATE) {
                StampSectionMetaTable.upgradeTableForFoldedItemNameAndSerialValidated(db);
                TextHistoryTable.upgradeForFontSize(db);
                GenericSectionMetaTable.upgradeTableForFoldedItemName(db);
            }

            // The alterations above need an existing database, but these v15 tables are created on
            // both paths.
            PopulatableTable[] tables = {
                new FrameSectionMetaTable(),
                new FrameDetailTable(),
                new FrameSectionDetailTable(),
                new KeyValueTable(),
            };
            populateTables(db, tables);
        }

        if (oldVersion < 16) {
            PopulatableTable[] tables = {
                new LineInviteTable()
            };
            populateTables(db, tables);
        }

        if (oldVersion < 17) {
            PopulatableTable[] tables = {
                new ExternalLinkedAppTable()
            };
            populateTables(db, tables);
        }

        if (oldVersion < 18) {
            PopulatableTable[] tables = {
                new PromotionCompletedTable(),
                new PromotionProductTable()
            };
            populateTables(db, tables);
        }

        if (oldVersion < 19) {
            PopulatableTable[] tables = {
                new StickerTable()
            };
            populateTables(db, tables);
        }


        // Runs on every path with the old version, including -1 from onCreate, where
        // HistoryTable.createHistoryTable still follows afterwards.
        HistoryTable.upgradeHistoryTable(db, oldVersion);
    }

    private void upgradeTablesBelowVersion8(SQLiteDatabase db, int oldVersion) {
        // v 6
        if (oldVersion < 6) {
            PopulatableTable[] tables = {
                new StampSectionDetailTable(),
                new DateTimeFontTable(),
                new StampSectionMetaTable(),
                new GenericSectionMetaTable(),
            };
            populateTables(db, tables);
        }


        // v 7
        if (oldVersion < 7) {
            PopulatableTable[] tables = {
                new TextHistoryTable(),
            };
            populateTables(db, tables);

        } else if (oldVersion == 7) {
            // A database already at 7 has TextHistoryTable, so it is altered instead of created.
            TextHistoryTable.upgradeForFontType(db);
        }

        // v8
        if (oldVersion < 8) {
            PopulatableTable[] tables = {
                new DownloadedFontTable(),
                new FontHistoryTable(),
                new CleanUpReservedMyStampTable(),
                new FontMetaTable(),
            };

            populateTables(db, tables);
        }

        // v8 and v9
        if (oldVersion >= 7 && oldVersion < 9) {
            // Covers 7 and 8; for 7 this runs after upgradeForFontType above, so the two changes
            // apply in that order.
            TextHistoryTable.upgradeForFontFormat(db);
        }

        if (oldVersion == 8) {
            FontHistoryTable.upgradeForFontFormat(db);
        }

        if( oldVersion==19){
            // Only an upgrade from exactly 19 runs this; older versions reach StickerTable through
            // the v19 creation block instead.
            StickerTable.upgradeForDownloadedDate(db);
        }
    }

    /**
     * Populates in array order, so within one block an earlier table exists before a later one is
     * populated.
     */
    private void populateTables(SQLiteDatabase db, PopulatableTable[] populatables) {
        for (PopulatableTable pt : populatables) {
            if (AppConfig.isDebug()) {
                LOG.debug("CameraDBOpenHelper.populateTable " + pt);
            }
            pt.populate(db);
        }
    }

    /**
     * Writes the latest version code through BasicPreference only for databases migrating from
     * below 10.
     */
    private void upgradePreference(int oldVersion) {
        if (oldVersion < 10) {
            BasicPreference pref = BasicPreferenceAsyncImpl.instance();
            pref.setLatestVersionCode(27);
        }
    }
}
