/*
 * Holds one process-wide SQLite connection for the camera database together with the DAOs that
 * read and write it. setContext stores the Android context and creates the shared instance; the
 * dbHelper field reads that static context when the instance is built, so the context must be set
 * first. Callers open the connection through doLazyLoad, then reach tables through the public DAO
 * fields, each built with this container and reading the connection through getDB. delete clears
 * the listed DAO tables, setUserHash passes a per-user integer to three history DAOs, and close
 * releases the connection so a later open reopens it.
 */
package jp.quatenex.linecamera.android.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.dao.CleanUpReservedMyStampDao;
import jp.quatenex.linecamera.android.resource.dao.CleanUpReservedMyStampDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.DateTimeFontDao;
import jp.quatenex.linecamera.android.resource.dao.DateTimeFontDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.DownloadedFontDao;
import jp.quatenex.linecamera.android.resource.dao.DownloadedFontDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.ExternalLinkedAppDao;
import jp.quatenex.linecamera.android.resource.dao.FontHistoryDao;
import jp.quatenex.linecamera.android.resource.dao.FontHistoryDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.FontMetaDao;
import jp.quatenex.linecamera.android.resource.dao.FontMetaDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.FrameDetailDao;
import jp.quatenex.linecamera.android.resource.dao.FrameDetailDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.FrameSectionDetailDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.GenericSectionMetaDao;
import jp.quatenex.linecamera.android.resource.dao.GenericSectionMetaDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;
import jp.quatenex.linecamera.android.resource.dao.KeyValueDao;
import jp.quatenex.linecamera.android.resource.dao.KeyValueDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.LineInviteDao;
import jp.quatenex.linecamera.android.resource.dao.NewMarkDao;
import jp.quatenex.linecamera.android.resource.dao.NewMarkDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.PromotionDao;
import jp.quatenex.linecamera.android.resource.dao.PurchaseDao;
import jp.quatenex.linecamera.android.resource.dao.PurchaseDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.SectionDetailDao;
import jp.quatenex.linecamera.android.resource.dao.SectionMetaDao;
import jp.quatenex.linecamera.android.resource.dao.SectionMetaDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.StampSectionDetailDaoImpl;
import jp.quatenex.linecamera.android.resource.dao.StickerDao;
import jp.quatenex.linecamera.android.resource.dao.TextHistoryDao;
import jp.quatenex.linecamera.android.resource.dao.TextHistoryDaoImpl;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

public class DBContainer implements DBLazyLoadable {
	private static final LogObject LOG = new LogObject("database");
	
	/**
	 * Static so the dbHelper field initializer can read it; it stays null until setContext runs.
	 */
	static Context context;

	private static DBContainer instance;
	private static final int MAX_RETRY = 5;
	private static final int SLEEP = 300;

	public static void setContext(Context context) {
		DBContainer.context = context;
		// The context is assigned before instance() so a first-time construction gives the helper
		// a non-null context; a container that already exists keeps the helper it was built with.
		instance();
	}

	/**
	 * Returns the shared container, creating it on the first call with whatever context is set at
	 * that moment.
	 */
	public static DBContainer instance() {
		if (instance == null)
			instance = new DBContainer();
		return instance;
	}

	/**
	 * Calls delete on each DAO listed, in this order; keyValueDao, lineInviteDao and promotionDao
	 * are not called here.
	 */
	public void delete() {
		historyDao.delete();
		dateTimeFontDao.delete();
		stampSectionMetaDao.delete();
		frameSectionMetaDao.delete();
		stampSectionDetailDao.delete();
		frameSectionDetailDao.delete();
		genercSectionMetaDao.delete();
		frameDetailDao.delete();
		textHistoryDao.delete();
		downloadedFontDao.delete();
		fontHistoryDao.delete();
		cleanUpReservedMyStampDao.delete();
		fontMetaDao.delete();
		newMarkDao.delete();
		purchaseDao.delete();
		externalAppLinkedDao.delete();

		stickerDao.delete();
	}

	SQLiteDatabase db;
	/**
	 * Built during construction from the static context; getWritableDatabase does nothing while
	 * this is null, leaving db null.
	 */
	CameraDBOpenHelper dbHelper = new CameraDBOpenHelper(context); ;
	static final String DB_NAME = "pickcamera.db";

	public DBContainer() {
	}

	/**
	 * Opens the connection; synchronized on the container so two callers of this method cannot
	 * open at the same time.
	 */
	public synchronized void doLazyLoad() {
		open();
	}

	/**
	 * Fails the assertion when the connection was never opened or has been closed, since close
	 * sets db back to null.
	 */
	public SQLiteDatabase getDB() {
		AssertException.assertNotNull(db);
		return db;
	}

	boolean isOpened() {
		return db != null && db.isOpen();
	}

	void open() {
		// Skips opening when a connection is already open, so repeated calls are cheap.
		if ( ! isOpened() ) {
			LOG.debug("DBContainer.open");
			getWritableDatabase(0);
		}
	}

	/**
	 * Retries on SQLiteException with a 300 ms pause between attempts. Attempts run with retryCnt
	 * 0 through 6, and only the seventh failure (6 > MAX_RETRY) is rethrown, after six sleeps or
	 * 1.8 s in total. Each retry is a recursive call, so the depth is at most seven.
	 */
	private void getWritableDatabase(int retryCnt) {
		if (dbHelper != null) {
			try {
				db = dbHelper.getWritableDatabase();
			}
			catch (SQLiteException e) {
				if (retryCnt > MAX_RETRY)
					throw e;
				// wait a little, then retry opening the database
				SystemClock.sleep(SLEEP);
				getWritableDatabase(retryCnt + 1);
			}
		}
	}

	public void setUserHash(final String userHash) {
		// A null userHash maps to 0; otherwise the String hash is used, for example "a" becomes
		// 97. All three history DAOs receive the same integer.
		int intgerUserHash = 0;
		if (userHash != null) {
			intgerUserHash = userHash.hashCode();
		}
		// History table
		HistoryDao.setUserHash(intgerUserHash);
		// text history table
		TextHistoryDaoImpl.setUserHash(intgerUserHash);
		// font history table
		FontHistoryDaoImpl.setUserHash(intgerUserHash);
	}

	/**
	 * Closes the connection and then the helper, logging any exception instead of throwing it. db
	 * is cleared even after a failure, so isOpened reports false and the next open creates a fresh
	 * connection. When no connection is open, the helper is not closed either.
	 */
	public void close() {
		if (db != null && db.isOpen()) {
			LOG.debug("DBContainer.close");
			try {
				db.close();
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
				LOG.warn(e);
			}
			db = null;
		}
	}

	/**
	 * The DAO fields are built during construction, after dbHelper, and each holds this container.
	 * The stamp and frame section-meta DAOs share one implementation and differ only by
	 * ResourceType.
	 */
	public HistoryDao historyDao = new HistoryDao(this);
	public DateTimeFontDao dateTimeFontDao = new DateTimeFontDaoImpl(this);
	public SectionMetaDao stampSectionMetaDao = new SectionMetaDaoImpl(this, ResourceType.STAMP);
	public SectionMetaDao frameSectionMetaDao = new SectionMetaDaoImpl(this, ResourceType.FRAME);
	public SectionDetailDao<Stamp> stampSectionDetailDao = new StampSectionDetailDaoImpl(this);
	public SectionDetailDao<Frame> frameSectionDetailDao = new FrameSectionDetailDaoImpl(this);
	public GenericSectionMetaDao genercSectionMetaDao = new GenericSectionMetaDaoImpl(this);
	public FrameDetailDao frameDetailDao = new FrameDetailDaoImpl(this);
	public TextHistoryDao textHistoryDao = new TextHistoryDaoImpl(this);
	public DownloadedFontDao downloadedFontDao = new DownloadedFontDaoImpl(this);
	public FontHistoryDao fontHistoryDao = new FontHistoryDaoImpl(this);
	public CleanUpReservedMyStampDao cleanUpReservedMyStampDao = new CleanUpReservedMyStampDaoImpl(this);
	public FontMetaDao fontMetaDao = new FontMetaDaoImpl(this);
	public NewMarkDao newMarkDao = new NewMarkDaoImpl(this);
	public PurchaseDao purchaseDao = new PurchaseDaoImpl(this);
	public KeyValueDao keyValueDao = new KeyValueDaoImpl(this);

	public LineInviteDao lineInviteDao = new LineInviteDao(this);
	public ExternalLinkedAppDao externalAppLinkedDao = new ExternalLinkedAppDao(this);

	public PromotionDao promotionDao = new PromotionDao(this);

	public StickerDao stickerDao = new StickerDao(this);
}
