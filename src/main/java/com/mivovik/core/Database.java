/*
 * Keeps alerts and their points in an SQLite database on Android: the alerts table holds an id and
 * a data text, and the points table holds coordinates, a data text and the owning alert_id. openDb
 * opens the file in the app database directory, and when that throws, createDataBase rebuilds the
 * file by copying a prefilled database out of the assets. Insert, update and delete helpers take
 * ContentValues keyed by column name, and an insert that hits the alert id key turns into
 * replacing that alert and dropping its points. The join queries walk rows in order and group
 * consecutive rows of one alert id into a StaticAlert through the shared mAlert field, while
 * mIsComputing is raised during most reads and writes so callers can poll isComputing.
 */
package com.mivovik.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Environment;

import com.mivovik.models.alerts.Alert;
import com.mivovik.models.alerts.StaticAlert;
import com.mivovik.models.points.AlertPoint;
import com.mivovik.models.points.StaticAlertPoint;
import com.mivovik.utils.DebugUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Database {

	// Variables
	private static final String LOG_NAME = "Database";
	/**
	 * Passed to the helper; raising it makes onUpgrade drop both tables and recreate them empty.
	 */
	private static final int DB_VERSION = 1;
	private DbHelper mDbHelper;
	private Context mContext;
	/**
	 * openDb and backupDatabase open this name even in test mode, while removeDataBase and
	 * copyDbFromAssets switch to DB_NAME_TEST when sIsInTest is set.
	 */
	private static final String DB_NAME = "wikango_v43_1384403494.db";
	private static final String DB_NAME_TEST = "wikango_test.sqlite3";
	/**
	 * id is the primary key, so inserting an alert whose id already exists raises the constraint
	 * exception caught in insertWithContent.
	 */
	private static final String DB_CREATE_ALERTS_REQUEST = "create table IF NOT EXISTS alerts ('id' INT PRIMARY KEY NOT NULL , 'data' TEXT NOT NULL);";
	private static final String DB_CREATE_POINTS_REQUEST = "create table IF NOT EXISTS points ('id' INTEGER PRIMARY KEY ASC, 'lat' FLOAT NOT NULL , 'lng' FLOAT NOT NULL , 'data' TEXT NOT NULL , 'alert_id' INT NOT NULL);";
	private static final String DB_DROP_ALERTS_REQUEST = "drop table if exists alerts;";
	private static final String DB_DROP_POINTS_REQUEST = "drop table if exists points;";
	/**
	 * Half-height and longitude factor of the search box in findClosestRadars; the longitude
	 * half-width is this factor times the absolute latitude, e.g. 0.0016 * 45 = 0.072 at latitude
	 * 45.
	 */
	public static final double ALERT_LOAD_LAT_PRECISION = 0.036;
	public static final double ALERT_LOAD_LNG_PRECISION = 0.0016;
	private static boolean sIsInTest = false;
	/**
	 * Alert being filled while a join result is walked; findAllRadars and findClosestRadars reset
	 * it before the walk, and both are synchronized so one walk does not see another's alert.
	 */
	private StaticAlert mAlert = null;

	// DB
	private SQLiteDatabase mDb = null;
	private boolean mIsComputing = false;

	/**
	 * Leaves mDbHelper and mContext null, so openDb and createDataBase need an instance built with
	 * a Context.
	 */
	public Database() {

	}

	// Constructor
	public Database(Context context) {
		// Only builds the helper; no file is opened until openDb or createDataBase runs.
		mDbHelper = new DbHelper(context);
		mContext = context;
	}
	
	// Constructor
	public Database(Context context, boolean isInTest) {
		mDbHelper = new DbHelper(context);
		mContext = context;
		// sIsInTest is static, so this flag applies to every instance, including ones already
		// created.
		sIsInTest = isInTest;
	}

	/*****************************************************************
	 * gestion BDD via ouverture/création par SQLiteOpenHelper *
	 ****************************************************************/
	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Runs when the helper creates a new file; IF NOT EXISTS also lets onUpgrade call it after
		 * dropping the tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			DebugUtils.log(LOG_NAME, "onCreate()");
			db.execSQL(DB_CREATE_ALERTS_REQUEST);
			db.execSQL(DB_CREATE_POINTS_REQUEST);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DebugUtils.log(
					LOG_NAME,
					"onUpgrade(oldVersion:" + oldVersion + ", newVersion:"
							+ newVersion + ")");
			// Existing alerts and points are lost on any version change.
			db.execSQL(DB_DROP_ALERTS_REQUEST);
			db.execSQL(DB_DROP_POINTS_REQUEST);
			onCreate(db);
		}
	}

	/*****************************************************************
	 * gestion Remove Database (test purpose) *
	 ****************************************************************/
	public boolean removeDataBase(Context context) {
		String dbPath = getDbPath(context, sIsInTest ? DB_NAME_TEST : DB_NAME);
		return context.deleteDatabase(dbPath);
	}
	
	/**
	 * getWritableDatabase makes the helper create the file and directory first, then the asset
	 * copy overwrites that file and reopens it; returns false when the copy returned null.
	 */
	public boolean createDataBase(Context context) {
		mDb = mDbHelper.getWritableDatabase();
		mDb = copyDbFromAssets(mContext);
		return (mDb != null);
	}

	/*****************************************************************
	 * gestion Ouverture / Fermeture BDD * si la BDD ne peut pas être
	 * ouverte, elle est créée par copie depuis les assets * si la BDD est
	 * verrouillée par un autre thread, openDb() retourne null
	 ****************************************************************/

	public Database openDb() throws SQLException {
		// Returns this, or null when the opened file is locked by another thread, so callers must
		// check for null before use.
		Database database = this;
		DebugUtils.log(LOG_NAME, "openDb()");
		// A handle left closed by closeDb is opened again.
		if (mDb == null || !mDb.isOpen()) {
			try {
				// OPEN_READWRITE without the create flag throws when the file is missing, which
				// sends control to the asset copy below.
				mDb = SQLiteDatabase.openDatabase(
						getDbPath(mContext, DB_NAME), null,
						SQLiteDatabase.OPEN_READWRITE);
				boolean isDbLocked = mDb.isDbLockedByOtherThreads();
				if (isDbLocked) {
					DebugUtils.log(LOG_NAME, "DataBase is locked By an other Thread : return null");
					database = null;
				}
			} catch (Exception e) {
				// Any open failure rebuilds the file from the assets, and the method still returns
				// this.
				createDataBase(mContext);
			}
		}
		return database;
	}

	public void closeDb() {
		DebugUtils.log(LOG_NAME, "closeDb()");
		if (mDb != null && mDb.isOpen()) {
			mDbHelper.close();
			mDb.close();
		}
	}
	
	public boolean isOpen() {
		return (mDb != null && mDb.isOpen());
	}

	public boolean isComputing() {
		return mIsComputing;
	}

	/*****************************************************************
	 * gestion Copy d'un DB pre-remplie à partir d'assets *
	 ****************************************************************/
	private static String getDbPath(Context context, String path) {
		return context.getDatabasePath(path).getPath();
	}

	/**
	 * Rebuilds the database file from the assets and opens it read-write; returns null when an
	 * IOException was raised on the way.
	 */
	private static SQLiteDatabase copyDbFromAssets(Context context) {
		DebugUtils.log(LOG_NAME, "copyDbFromAssets()");
		OutputStream outFile = null;
		SQLiteDatabase db = null;
		String outFileName = getDbPath(context, sIsInTest ? DB_NAME_TEST : DB_NAME);
		DebugUtils.log(LOG_NAME, "copyDbFromAssets() outFileName:" + outFileName);

		try {

			outFile = new FileOutputStream(outFileName);

			// One 1024-byte buffer is reused for every asset piece.
			byte[] buffer = new byte[1024];
			if (sIsInTest)
			{
				String fileName = "database/wikango_test.db";
				copyStream(context, fileName, buffer, outFile);
			}
			else
			{
				// the prefilled database is split into several asset chunks
				int tempDataBaseNumbersOfChunks = 8;
				// Pieces are appended in order 1 to 8 into one output file, so the order of this
				// loop is the byte order of the rebuilt database.
				for (int i = 1; i <= tempDataBaseNumbersOfChunks; i++) {
					String fileName = "database/wikango" + i + ".db";
					DebugUtils.log(LOG_NAME, "FileName = "+fileName);
					copyStream(context, fileName, buffer, outFile);
				}
			}
			// Opened only after every piece has been written through the unbuffered
			// FileOutputStream.
			db = SQLiteDatabase.openDatabase(outFileName, null,
					SQLiteDatabase.OPEN_READWRITE);

		} catch (IOException e) {
			DebugUtils.log(LOG_NAME, "copyDbFromAssets() - exception: "
					+ e.toString());
		} finally {
			try {
				if (outFile != null) {
					outFile.flush();
					outFile.close();
				}
			} catch (Exception e) {
				DebugUtils.log("ServerUtils.",
						"IOException in copyDbFromAssets(...) : "
								+ e.getMessage());
			}
		}

		return db;
	}
	
	/**
	 * Appends one asset to outputStream; a failure to open or read the asset is only logged, and
	 * the caller goes on with the next piece.
	 */
	private static void copyStream(Context context, String fileName, byte[] buffer, OutputStream outputStream)
	{
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(fileName);

			int length;
			// read returns -1 at end of stream, and the loop also stops on a zero-length read.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

		} catch (IOException e) {
			DebugUtils.log(LOG_NAME, "copyStream() - exception : " + e.toString());
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				DebugUtils.log("ServerUtils.",
						"IOException in copyStream(...) : "
								+ e.getMessage());
			}
		}
	}

	/*****************************************************************
	 * Use for keeping a copy of the user db
	 ****************************************************************/
	public void backupDatabase(Context context, boolean inCSVFormat) throws IOException {
		// Backups go to the root of external storage.
		String outFileName = Environment.getExternalStorageDirectory()
		.toString();
		String inFileName = getDbPath(context, DB_NAME);
		File dbFile = new File(inFileName);
		FileInputStream fis = new FileInputStream(dbFile);

		// false copies the database file byte for byte; true writes alerts.csv and points.csv
		// through findAllRadars.
		if (!inCSVFormat) {
			outFileName += "/databaseBackup.sqlite";
			// Open the empty db as the output stream
			OutputStream output = new FileOutputStream(outFileName);
			// Transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			while ((length = fis.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			// Close the streams
			output.flush();
			output.close();
		} else {
			String outFileNameAlerts = outFileName + "/alerts.csv";
			String outFileNamePoints = outFileName + "/points.csv";
			FileOutputStream outputAlerts = new FileOutputStream(outFileNameAlerts);
			FileOutputStream outputPoints = new FileOutputStream(outFileNamePoints);
			findAllRadars(outputAlerts, outputPoints);
		}

		fis.close();

	}

	/*****************************************************************
	 * gestion Transactions pour permettre des opérations regroupées
	 ****************************************************************/
	public void beginTransaction() {
		// Usage: beginTransaction, then validateTransaction to mark success, then endTransaction,
		// which commits when marked and rolls back otherwise.
		mDb.beginTransaction();
	}

	/**
	 * The inTransaction checks make endTransaction and validateTransaction do nothing when no
	 * transaction is open.
	 */
	public void endTransaction() {
		if (mDb.inTransaction())
			mDb.endTransaction();
	}

	public void validateTransaction() {
		if (mDb.inTransaction())
			mDb.setTransactionSuccessful();
	}

	/*****************************************************************
	 * Fonctions d'insertion semi-générales val ContentValues de format
	 * compatible avec les colonnes de la table (paires columnName/value)
	 ****************************************************************/
	public boolean insertWithContent(String table, ContentValues val) {
		mIsComputing = true;
		long insertId = -1;

		// if a unique key constraint is raised (alert id), update the alert
		// instead
		try {
			// insertOrThrow returns the new row id, or -1 for other failures, and throws on a
			// constraint violation.
			insertId = mDb.insertOrThrow(table, null, val);
		} catch (SQLiteConstraintException sqlc) {
			// The fallback assumes an alerts row: updateAlertWithContent drops its points and
			// updates by "id"; 1 stands for success so the final check passes.
			if (updateAlertWithContent(val)) {
				insertId = 1;
			}
		} finally {
			mIsComputing = false;
		}

		// Any non-negative row id counts as a successful insert.
		return insertId >= 0;
	}

	/**
	 * Deletes every point of the alert first, then updates the alert row with the same values; the
	 * points stay deleted even when the update fails.
	 */
	public boolean updateAlertWithContent(ContentValues val) {
		boolean isUpdateSuccess = false;
		int updateId = -1;

		if (deletePointWithContent(val)) {
			// val must hold an Integer under "id", or this cast throws ClassCastException.
			String[] args = { Integer.toString((Integer) val.get("id")) };
			try {
				updateId = mDb.update("alerts", val, "id=?", args);
			} catch (SQLException s) {
				DebugUtils.log(LOG_NAME, "Error update alerts" + s.toString());
			}
			// update returns the number of changed rows, so zero rows also counts as success; only
			// a caught SQLException leaves -1.
			isUpdateSuccess = updateId >= 0;

		}

		return isUpdateSuccess;
	}

	/*****************************************************************
	 * Fonctions de suppression d'une alerte et de ses points
	 ****************************************************************/
	public boolean deleteAlertWithContent(ContentValues val) {
		mIsComputing = true;
		boolean isDeleteSuccess = false;
		// toString accepts any id type, unlike the Integer cast in updateAlertWithContent.
		String[] args = { val.get("id").toString() };

		int deleteId = -1;
		try {
			deleteId = mDb.delete("alerts", "id=?", args);
		} catch (SQLException s) {
			DebugUtils.log(LOG_NAME, "Error delete alerts" + s.toString());
		}
		// delete returns a row count, so deleting an id that does not exist still succeeds and
		// goes on to the points.
		isDeleteSuccess = deleteId >= 0;
		if (isDeleteSuccess) {
			isDeleteSuccess = deletePointWithContent(val);
		}

		mIsComputing = false;
		return isDeleteSuccess;
	}

	public boolean deletePointWithContent(ContentValues val) {
		String[] args = { val.get("id").toString() };
		int deleteId = -1;
		try {
			// Points are matched on their alert_id, not their own id.
			deleteId = mDb.delete("points", "alert_id=?", args);
		} catch (SQLException s) {
			DebugUtils.log(LOG_NAME, "Error delete points" + s.toString());
		}

		return deleteId >= 0;
	}

	/*****************************************************************
	 * Fonctions fournis plus les données (alertes ou points)
	 ****************************************************************/
	synchronized public int getAlertsCount() {
		mIsComputing = true;
		// Reopens a closed handle first; count stays 0 when the handle is still closed.
		if (!isOpen()) {
			openDb();
		}
		int count = 0;
		Cursor cursor = null;
		if (mDb.isOpen())
			cursor = mDb.rawQuery("SELECT count(*) FROM alerts;", null);
		if (cursor != null) {
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		mIsComputing = false;
		return count;
	}

	/**
	 * Writes one line per alert to outputAlerts and one per point to outputPoints, each from the
	 * object's toString.
	 */
	public synchronized void findAllRadars(OutputStream outputAlerts, OutputStream outputPoints) {
		mIsComputing = true;
		final int ALERT_ID_INDEX = 0;
		final int ALERT_DATA_INDEX = 1;
		// Point columns start after the two alerts columns id and data, following the points table
		// order id, lat, lng, data, alert_id.
		final int POINT_ID_INDEX = 2;
		final int POINT_LAT_INDEX = 3;
		final int POINT_LNG_INDEX = 4;
		final int POINT_DATA_INDEX = 5;
		Cursor cursor = null;
		if (mDb.isOpen()) {
			StringBuilder request = new StringBuilder();
			// Each point with its own alert, in the "alerts.*, points.*" column order the indexes
			// follow, and the rows of one alert together.
			request.append("SELECT alerts.*, points.* FROM alerts JOIN points ON alerts.id = points.alert_id ORDER BY alerts.id;");
			cursor = mDb.rawQuery(request.toString(), null);
		}
		mAlert = null;

		if (cursor != null) {
			while (cursor.moveToNext()) {
				try {
					
					Location locationLight = new Location("gps");
					locationLight.setLatitude(cursor.getDouble(POINT_LAT_INDEX));
					locationLight.setLongitude(cursor.getDouble(POINT_LNG_INDEX));
					StaticAlertPoint point = new StaticAlertPoint(cursor.getInt(POINT_ID_INDEX),
							locationLight,
							cursor.getString(POINT_DATA_INDEX));
					
					int alertId = cursor.getInt(ALERT_ID_INDEX);
					// A new alert line is written only when the id changes from the previous row,
					// e.g. rows with alert ids 5, 5, 7 give two alert lines and three point lines.
					if (mAlert == null
							|| mAlert.getIdentifier() != alertId) {
						mAlert = new StaticAlert(alertId,
								cursor.getString(ALERT_DATA_INDEX));
						String alertInfos = mAlert.toString() + "\n";
						outputAlerts.write(alertInfos.getBytes(), 0, alertInfos.length());
					}
					
					
					String pointInfos = point.toString() + "\n";
					outputPoints.write(pointInfos.getBytes(), 0, pointInfos.length());
				} catch (Exception e) {
					DebugUtils.log(LOG_NAME,
							"Exception in FindAllAlertsAndPoints with e:"
									+ e.getMessage());
				}
			}
			cursor.close();
		}
		mIsComputing = false;
	}

	/**
	 * Returns null when the handle is closed or no alert has this id.
	 */
	public synchronized Alert findRadar(int id) {
		Alert alert = null;
		if (mDb.isOpen()) {
			mIsComputing = true;
			Cursor cursor = mDb.rawQuery("SELECT * FROM alerts WHERE id = '"
					+ id + "' LIMIT 1;", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int alertId = cursor.getInt(0);
				String data = cursor.getString(1);

				alert = new StaticAlert(alertId, data);
			}
			cursor.close();
			mIsComputing = false;
		}

		return alert;
	}

	/**
	 * Returns null when the handle is closed and an empty list when the alert has no points.
	 */
	public synchronized List<AlertPoint> findPoints(int alertId) {
		List<AlertPoint> resultPoints = null;
		if (mDb.isOpen()) {
			mIsComputing = true;
			Cursor cursor = mDb
					.rawQuery(
							"select id, lat, lng, data from points where alert_id = '"
									+ alertId + "'", null);

			resultPoints = new ArrayList<AlertPoint>();

			while (cursor.moveToNext()) {
				Location locationLight = new Location("gps");
				locationLight.setLatitude(cursor.getDouble(1));
				locationLight.setLongitude(cursor.getDouble(2));

				AlertPoint point = new StaticAlertPoint(cursor.getInt(0),
						locationLight, cursor.getString(3));
				resultPoints.add(point);
			}
			cursor.close();
			mIsComputing = false;
		}

		return resultPoints;

	}

	/**
	 * Counts matching rows through the cursor's row count; 0 when the handle is closed.
	 */
	public synchronized int getPointCount(int alertId) {
		int pointCount = 0;
		if (mDb.isOpen()) {
			mIsComputing = true;
			String query = "select * from points where alert_id='" + alertId
					+ "'";
			Cursor cursor = mDb.rawQuery(query, null);
			mIsComputing = false;
			pointCount = cursor.getCount();
		}
		return pointCount;
	}

	public synchronized int getRadarCount(int[] alertRequestIds) {
		int radarCount = 0;
		if (mDb.isOpen()) {
			mIsComputing = true;
			String query = "select * from alerts where id in (";

			// Builds a quoted IN list, e.g. ids {3, 8} give "select * from alerts where id in
			// ('3', '8');".
			for (int j = 0, l = alertRequestIds.length; j < l; j++) {
				if (j > 0)
					query += ", ";
				query += "'" + alertRequestIds[j] + "'";
			}

			query = query + ");";

			Cursor cursor = mDb.rawQuery(query, null);
			mIsComputing = false;
			radarCount = cursor.getCount();
		}
		return radarCount;
	}

	/**
	 * Returns the alerts that have at least one point in a box around the position, each with all
	 * its points attached.
	 */
	synchronized public List<StaticAlert> findClosestRadars(double currentLat, double currentLng) {
		mIsComputing = true;
		long start = System.currentTimeMillis();

		// Bounds are degrees times 100, e.g. lat 45.0, lng 5.0 give lat 4496.4 to 4503.6 and lng
		// 492.8 to 507.2.
		double lat1 = (currentLat - ALERT_LOAD_LAT_PRECISION) * 100;
		// The longitude half-width is proportional to the current latitude's magnitude, so the box
		// widens away from the equator on both hemispheres.
		double lng1 = (currentLng - ALERT_LOAD_LNG_PRECISION * Math.abs(currentLat)) * 100;
		double lat2 = (currentLat + ALERT_LOAD_LAT_PRECISION) * 100;
		double lng2 = (currentLng + ALERT_LOAD_LNG_PRECISION * Math.abs(currentLat)) * 100;

		final int ALERT_ID_INDEX = 0;
		final int ALERT_DATA_INDEX = 1;
		final int POINT_ID_INDEX = 2;
		final int POINT_LAT_INDEX = 3;
		final int POINT_LNG_INDEX = 4;
		final int POINT_DATA_INDEX = 5;
		List<StaticAlert> results = new ArrayList<StaticAlert>();
		Cursor cursor = null;
		if (mDb.isOpen()) {
			// load every alert having at least one point inside the area
			StringBuilder request = new StringBuilder();
			// The subquery picks the alerts with a point inside the box, and the outer join then
			// returns every point of those alerts, inside the box or not.
			request.append("SELECT alerts.*, points.* FROM alerts LEFT JOIN points ON alerts.id = points.alert_id WHERE alerts.id IN (SELECT DISTINCT points.alert_id FROM points WHERE ((points.lat >= ");
			request.append(lat1).append(" AND ").append("points.lat <= ")
					.append(lat2).append(" AND ").append("points.lng >= ")
					.append(lng1).append(" AND ").append("points.lng <= ")
					.append(lng2).append(")));");
			cursor = mDb.rawQuery(request.toString(), null);
		}
		mAlert = null;

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Location locationLight = new Location("gps");
					locationLight.setLatitude(cursor.getDouble(POINT_LAT_INDEX));
					locationLight.setLongitude(cursor.getDouble(POINT_LNG_INDEX));
					StaticAlertPoint point = new StaticAlertPoint(cursor.getInt(POINT_ID_INDEX),
							locationLight,
							cursor.getString(POINT_DATA_INDEX));
					int alertId = cursor.getInt(ALERT_ID_INDEX);
					// A new StaticAlert starts whenever the alert id differs from the previous
					// row's, so only consecutive rows of one alert share an object.
					if (mAlert == null
							|| mAlert.getIdentifier() != alertId) {
						mAlert = new StaticAlert(alertId,
								cursor.getString(ALERT_DATA_INDEX));
						results.add(mAlert);
					}
					// Links the point and its alert both ways.
					point.setAlert(mAlert);
					mAlert.addPoint(point);
				}
			} catch (Exception e) {
				DebugUtils.log(LOG_NAME,
						"Exception in FindAlertsAndPoints with e:"
								+ e.getMessage());
			}
			cursor.close();
			// Cleared so the shared field does not keep the last alert after the walk.
			mAlert = null;
		}
		
		DebugUtils.logTime(LOG_NAME, "Time to find " + results.size() + " closest alerts", start);
		mIsComputing = false;
		return results;
	}
}
