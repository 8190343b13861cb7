/*
 * Stores devices, alarm events, preview window layouts, snapshot records and one row of global
 * settings in a single SQLite file, mapping rows to and from model objects. Each method that
 * touches the data opens the database through the overridden getters, runs its query or write, and
 * closes it again. Nested opens, such as getAllFragmentInfo calling getAllPreviewInfo, rely on
 * share taking an extra reference so the inner close leaves the outer connection open. Device rows
 * are matched by uuid rather than by row id, and deleting a device also removes its preview rows,
 * its alarm rows and the alarm picture files. Flags are stored as INTEGER 1 or 0 and read back as
 * true only for 1.
 */
package com.tutk.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tutk.IOTC.Common;
import com.tutk.model.AlarmItem;
import com.tutk.model.CaptureItem;
import com.tutk.model.DeviceItem;
import com.tutk.model.FragmentInfo;
import com.tutk.model.PreviewInfo;
import com.tutk.model.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class DatabaseUtil extends SQLiteOpenHelper{
	private final String dbName = "AntarvisDB";
	
	//设备表
	private final String deviceTable = "Device";
	/**
	 * These names are put straight into SQL by the query and update helpers, so each must match a
	 * column in CREATE_DEVICE_TABLE; a mismatch only shows up as a failure at run time.
	 */
	private final String deviceID = "did";
	private final String deviceUUID = "uuid";
	private final String deviceName = "name";
	private final String deviceSerial = "serial";
	private final String deviceImage = "image";
	private final String deviceCHCount = "channel_count";
	private final String deviceCapSound = "cap_sound";
	private final String deviceRecordSound = "record_sound";
	private final String deviceMotion = "motion_remind";
	private final String deviceType = "type";
	private final String deviceTimezone = "timezone";
	private final String deviceRecord = "record_status";
	private final String deviceDecode = "decode_status";
	private final String deviceAICount = "ai_count";
	private final String deviceAOCount = "ao_count";
	private final String deviceDiskCount = "disk_count";
	private final String deviceIp = "ip";
	private final String deviceMac = "mac";
	/**
	 * The table declares this column INTEGER while updateDevice writes a Double; with SQLite's
	 * type affinity a whole value such as 512.0 is stored as 512, and a fractional one such as
	 * 512.5 stays a real.
	 */
	private final String deviceTotalCapacity = "total_capacity";
	private final String deviceRemainCapacity = "remain_capacity";
	private final String deviceVersion = "version";
	
	//报警表
	private final String alarmTable = "Alarm";
	private final String alarmID = "aid";
	/**
	 * number is the per-alarm sequence that the paging, range and max-index queries sort and
	 * filter on; it is separate from the aid row id.
	 */
	private final String alarmNumber = "number";
	private final String alarmUUID = "uuid";
	private final String alarmChannel = "channel";
	private final String alarmType = "type";
	private final String alarmTime = "time";
	private final String alarmPath = "path";
	private final String alarmPic = "capture";
	private final String alarmRead = "read_status";
	
	//视图表
	private final String previewTable = "Preview";
	private final String previewId = "PID";
	/**
	 * fragment groups preview rows into pages, and cur_index is the window slot within a page;
	 * slot 0 is the one deleteFirstChannel removes.
	 */
	private final String previewFIndex = "fragment";
	private final String previewIndex = "cur_index";
	private final String previewUUID = "uuid";
	private final String previewCH = "channel";
	private final String previewStream = "stream_type";
	private final String previewIs = "is_preview";
	
	//截图表
	private final String captureTable = "capture";
	/**
	 * Same column name as the preview table's key, but it belongs to the separate capture table.
	 */
	private final String captureId = "PID";
	private final String capturePath = "path";
	private final String captureDate = "date";
	private final String captureTime = "time";
	private final String captureImage = "image";
	/**
	 * Set to 1 when saveCapture inserts a row and raised by one on each updateCount call.
	 */
	private final String captureCount = "count";
	
	//系统设置表
	private final String systemTable = "SystemSetting";
	/**
	 * saveSystem keeps this table to one row, and the system setters update with no where clause,
	 * so they change every row it holds.
	 */
	private final String systemId = "sid";
	private final String systemCaptureVoice = "captureVoice";
	private final String systemAlarmVoice = "alarmVoice";
	private final String systemVibrate = "vibrate";
	private final String systemShowList = "showList";
	
	//创建设备信息表语句
	private final String CREATE_DEVICE_TABLE = "CREATE TABLE IF NOT EXISTS Device ("
												+"did INTEGER PRIMARY KEY AUTOINCREMENT,"
												+"uuid TEXT,"
												+"name TEXT,"
												+"serial TEXT,"
												+"image BLOB,"
												+"channel_count INTEGER,"
												+"cap_sound INTEGER,"
												+"record_sound INTEGER,"
												+"motion_remind INTEGER,"
												+"type TEXT,"
												+"timezone TEXT,"
												+"record_status INTEGER,"
												+"decode_status INTEGER,"
												+"ai_count INTEGER,"
												+"ao_count INTEGER,"
												+"disk_count INTEGER,"
												+"ip TEXT,"
												+"mac TEXT,"
												+"version TEXT,"
												+"total_capacity INTEGER,"
												+"remain_capacity INTEGER)";
	
	//创建报警信息表语句
	private final String CREATE_ALARM_TABLE = "CREATE TABLE IF NOT EXISTS Alarm ("
												+ "aid INTEGER PRIMARY KEY AUTOINCREMENT,"
												+ "number INTEGER,"
												+ "uuid TEXT,"
												+ "channel INTEGER,"
												+ "type INTEGER,"
												+ "time INTEGER,"
												+ "path TEXT,"
												+ "capture BLOB,"
												+ "read_status INTEGER)";
	
	//创建预览视图表语句
	private final String CREATE_PREVIEW_TABLE = "CREATE TABLE IF NOT EXISTS Preview ("
												+ "PID INTEGER PRIMARY KEY AUTOINCREMENT,"
												+ "fragment INTEGER,"
												+ "cur_index INTEGER,"
												+ "uuid TEXT,"
												+ "channel INTEGER,"
												+ "stream_type INTEGER,"
												+ "is_preview INTEGER)";
	
	//创建截图信息表语句
	private final String CREATE_CAPTURE_TABLE = "CREATE TABLE IF NOT EXISTS capture ("
												+ "PID INTEGER PRIMARY KEY AUTOINCREMENT,"
												+ "path TEXT,"
												+ "date TEXT,"
												+ "time TEXT,"
												+ "image BLOB,"
												+ "count INTEGER)";
	
	//创建系统设置数据表语句
	private final String CREATE_SYSTEM_TABLE = "CREATE TABLE IF NOT EXISTS SystemSetting ("
												+ "sid INTEGER PRIMARY KEY AUTOINCREMENT,"
												+ "captureVoice INTEGER,"
												+ "alarmVoice INTEGER,"
												+ "vibrate INTEGER,"
												+ "showList INTEGER)";
	
	/**
	 * Whatever name is passed, every constructor hands the literal file name AntarvisDB to the
	 * helper, so all instances open the same database file.
	 */
	public DatabaseUtil(Context context, String name, int version) {
		super(context, "AntarvisDB", null, version);
	}

	/**
	 * A null factory, as the other constructors pass, makes SQLite use its default cursor type.
	 */
	public DatabaseUtil(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, "AntarvisDB", factory, version);
	}
	
	/**
	 * Instances built here and instances given an explicit version must agree on the number:
	 * SQLiteOpenHelper calls onUpgrade when it rises and by default refuses to open with a lower
	 * one.
	 */
	public DatabaseUtil(Context context, String name) {
		super(context, "AntarvisDB", null, versionCode(context));
	}

	// The version every other caller opens the database with: the app's version code.
	private static int versionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// 1 is the lowest version SQLiteOpenHelper accepts; it throws for values below 1.
			return 1;
		}
	}

	/**
	 * The error handler is passed to SQLiteOpenHelper, which calls it when it finds the database
	 * file corrupt.
	 */
	public DatabaseUtil(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, "AntarvisDB", factory, version, errorHandler);
	}
	
	public DatabaseUtil(Context context, int version) {
		super(context, "AntarvisDB", null, version);
	}

	/**
	 * Runs once, when the file does not exist yet; IF NOT EXISTS in each statement keeps a
	 * repeated run from failing on tables that are already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DEVICE_TABLE);
		db.execSQL(CREATE_ALARM_TABLE);
		db.execSQL(CREATE_PREVIEW_TABLE);
		db.execSQL(CREATE_CAPTURE_TABLE);
		db.execSQL(CREATE_SYSTEM_TABLE);
	}

	/**
	 * Doing nothing here leaves all tables and rows unchanged when the version rises; onCreate
	 * does not run again for an existing file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Synchronized so that threads opening the shared helper database are serialized. Every method
	 * below closes the database when it is done; a caller that gets the database while another
	 * still uses it takes its own reference, so that close only drops the last one.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return share(super.getReadableDatabase());
	}
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Readable and writable opens both pass through share, and SQLiteOpenHelper normally
		// returns the same cached object for both, so mixing them still counts references on one
		// object.
		return share(super.getWritableDatabase());
	}

	/**
	 * The last object handed out by either getter, compared by identity in share; it is only read
	 * or written inside the synchronized getters.
	 */
	private SQLiteDatabase openDatabase = null;

	// The helper hands out the same object until it has been closed, so an object already handed
	// out is still in use.
	private SQLiteDatabase share(SQLiteDatabase db) {
		// Example: getAllFragmentInfo opens object A, which does not match the null field, so its
		// count stays 1. getAllPreviewInfo then gets A again; it matches, so the count goes to 2,
		// and its close drops it to 1 while the outer cursor keeps reading. The outer close drops
		// it to 0 and shuts A. The next open returns a new object B, which does not match A, so no
		// extra reference is taken.
		if (db == openDatabase) {
			db.acquireReference();
		}
		openDatabase = db;
		return db;
	}
	
	/////////////////////////////////设备表部分操作/////////////////////////////////////////
	public ArrayList<DeviceItem> getAllDevice(){
		// Reads every device row in table order; only ten columns are fetched, so type, timezone,
		// alarm and disk counts, ip, mac, version and capacities stay at the DeviceItem defaults.
		ArrayList<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {deviceID, deviceUUID, deviceName, deviceSerial, deviceImage, deviceCHCount, deviceCapSound, deviceRecordSound, deviceMotion, deviceDecode};
		Cursor cursor = db.query(deviceTable, columns, null, null, null, null, null);
		while(cursor.moveToNext()){
			DeviceItem deviceItem = new DeviceItem();
			deviceItem.setId(cursor.getInt(cursor.getColumnIndex(deviceID)));
			deviceItem.setUuid(cursor.getString(cursor.getColumnIndex(deviceUUID)));
			deviceItem.setName(cursor.getString(cursor.getColumnIndex(deviceName)));
			deviceItem.setSerial(cursor.getString(cursor.getColumnIndex(deviceSerial)));
			// image stays NULL until updateDeviceImage stores a PNG; decodeByteArray returns null
			// for bytes it cannot decode, which leaves the item without an image.
			byte[] img = cursor.getBlob(cursor.getColumnIndex(deviceImage));
			if (img != null) {
				deviceItem.setImage(BitmapFactory.decodeByteArray(img, 0, img.length));
			}
			deviceItem.setChannelCount(cursor.getInt(cursor.getColumnIndex(deviceCHCount)));
			// A flag counts as on only when its column holds exactly 1; a NULL column reads as 0
			// and so as off.
			deviceItem.setCapVoice(cursor.getInt(cursor.getColumnIndex(deviceCapSound)) == 1);
			deviceItem.setRecordVoice(cursor.getInt(cursor.getColumnIndex(deviceRecordSound)) == 1);
			deviceItem.setMotionWarn(cursor.getInt(cursor.getColumnIndex(deviceMotion)) == 1);
			deviceItem.setDecode(cursor.getInt(cursor.getColumnIndex(deviceDecode)) == 1);
			deviceItems.add(deviceItem);
		}
		db.close();
		return deviceItems;
	}
	
	public String getDeviceNameByUuid(String uuid) {
		// Returns "" when no row matches, and null when the row exists but name was never set,
		// since saveDevice does not write name.
		String name = "";
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT name FROM Device WHERE uuid=?";
		// String.valueOf turns a null uuid into the text "null", so the bound value is never null
		// and matches only a device stored under that exact text.
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uuid)});
		if (cursor.moveToNext()) {
			name = cursor.getString(0);
		}
		db.close();
		return name;
	}
	
	public int updateDevice(DeviceItem deviceItem){
		// Writes the details reported by the device onto the row with the same uuid; name, image
		// and the sound, motion and decode flags are left as they are. Returns the number of rows
		// changed, 0 when the uuid is not stored.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(deviceType, deviceItem.getType());
		values.put(deviceCHCount, deviceItem.getChannelCount());
		values.put(deviceAICount, deviceItem.getAlarmInCount());
		values.put(deviceAOCount, deviceItem.getAlarmOutCount());
		values.put(deviceDiskCount, deviceItem.getDiskCount());
		values.put(deviceMac, deviceItem.getMAC());
		values.put(deviceVersion, deviceItem.getICVersion());
		values.put(deviceTotalCapacity, Double.valueOf(deviceItem.getTotalCapacity()));
		values.put(deviceRemainCapacity, Double.valueOf(deviceItem.getSurplusCapacity()));
		rows = db.update(deviceTable, values, deviceUUID + "=?", new String[]{deviceItem.getUuid()});
		db.close();
		return rows;
	}
	
	public boolean existsDevice(String uuid) {
		// Same check as bExistsDeviceByUuid, made through query with a writable open; true as soon
		// as one matching row is found.
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = {deviceID};
		String selection = deviceUUID + "=?";
		String[] selectArgs = {uuid};
		Cursor cursor = db.query(deviceTable, columns, selection, selectArgs, null, null, null);
		if (cursor.moveToNext()) {
			result = true;
		}
		db.close();
		return result;
	}
	
	public DeviceItem saveDevice(DeviceItem deviceItem){
		// Returns null without writing when a row with this uuid is found; the check opens and
		// closes its own connection before this method opens one.
		if (bExistsDeviceByUuid(deviceItem.getUuid())) {
			return null;
		}
			
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Only uuid and the four flags are written, so name, image and the details set by
		// updateDevice start as NULL.
		values.put(deviceUUID, deviceItem.getUuid().trim());
		values.put(deviceCapSound, deviceItem.isCapVoice() ? 1 : 0);
		values.put(deviceRecordSound, deviceItem.isRecordVoice() ? 1 : 0);
		values.put(deviceMotion, deviceItem.isMotionWarn() ? 1 : 0);
		values.put(deviceDecode, deviceItem.isDecode() ? 1 : 0);
		// insert gives the new row id, or -1 when the insert fails, and that value becomes the
		// item's id.
		long rowId = db.insert(deviceTable, null, values);
		deviceItem.setId((int)rowId);
		db.close();
		return deviceItem;
	}
	
	private boolean bExistsDeviceByUuid(String uuid) {
		// Private check behind saveDevice's duplicate test.
		boolean result = false;
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT " + deviceID+ " FROM " + deviceTable + " WHERE " + deviceUUID + "=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uuid)});
		if (cursor.moveToNext()) {
			result = true;
		}
		db.close();
		return result;
	}
	
	public int updateName(String name, String uuid){
		// Returns the number of rows renamed; 0 when no device has this uuid.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(deviceName, name);
		String whereClause = deviceUUID + "=?";
		String[] whereArgs = {uuid};
		rows = db.update(deviceTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateDeviceImage(Bitmap bitmap, String uuid){
		int rows = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values = new ContentValues();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality value 100; the compressed bytes go
		// into the image blob that getAllDevice decodes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bytes = baos.toByteArray();
		values.put(deviceImage, bytes);
		String whereClause = deviceUUID + "=?";
		String[] whereArgs = {uuid};
		rows = db.update(deviceTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateCapSound(boolean capSound, String uuid){
		// This and the next three setters differ only in the column they write: each stores 1 or 0
		// for one flag on every row with this uuid and returns how many rows changed.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(deviceCapSound, capSound ? 1 : 0);
		String whereClause = deviceUUID + "=?";
		String[] whereArgs = {uuid};
		rows = db.update(deviceTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateRecordSound(boolean recordSound, String uuid){
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(deviceRecordSound, recordSound ? 1 : 0);
		String whereClause = deviceUUID + "=?";
		String[] whereArgs = {uuid};
		rows = db.update(deviceTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateMotionMain(boolean motion, String uuid){
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(deviceMotion, motion ? 1 : 0);
		String whereClause = deviceUUID + "=?";
		String[] whereArgs = {uuid};
		rows = db.update(deviceTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateDecodeStatus(boolean state, String uuid){
		// getAllDevice reads this column back through setDecode.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(deviceDecode, state ? 1 : 0);
		String whereClause = deviceUUID + "=?";
		String[] whereArgs = {uuid};
		rows = db.update(deviceTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int deleteDevice(String uuid){
		// Deletes the device row and, only when one was removed, clears what is tied to the uuid:
		// its preview rows, the picture files named by its alarm rows, then the alarm rows.
		// Returns the number of device rows deleted.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = deviceUUID + "=?";
		String[] whereArgs = {uuid};
		rows = db.delete(deviceTable, whereClause, whereArgs);
		if(rows > 0){
			// The same clause and arguments also serve the alarm delete further down, because both
			// tables name the column uuid.
			String deleteClause = previewUUID + "=?";
			String[] deleteArgs = {uuid};
			db.delete(previewTable, deleteClause, deleteArgs);
			
			// Paths are read before the alarm rows are deleted, since those rows are the only
			// record of which files belong to this device; the DESC order does not change which
			// files go.
			String[] columns = {alarmPath};
			String selection = alarmUUID + "=?";
			String[] selectionArgs = {uuid};
			String orderBy = alarmNumber + " DESC";
			Cursor cursor = db.query(alarmTable, columns, selection, selectionArgs, null, null, orderBy);
			while(cursor.moveToNext()){
				String path = cursor.getString(cursor.getColumnIndex(alarmPath));
				// A null or empty path marks an alarm without a picture; a file already gone is
				// skipped, and the boolean from File.delete is not checked.
				if(path != null && !path.equals("")){
					File file = new File(path);
					if(file.exists()){
						file.delete();
					}
				}
			}
			db.delete(alarmTable, deleteClause, deleteArgs);
		}
		db.close();
		return rows;
	}
	
	//////////////////////////////////报警表部分操作//////////////////////////////////////////
	public ArrayList<AlarmItem> getAlarmByCondition(String uuid, int lowestNumber, int highestNumber){
		// Returns this device's alarms whose number lies in the half-open range (lowestNumber,
		// highestNumber], highest number first. Example: 40 and 60 yield numbers 60 down to 41, at
		// most 20 rows.
		ArrayList<AlarmItem> alarmItems = new ArrayList<AlarmItem>();
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {alarmID, alarmNumber, alarmUUID, alarmChannel, alarmType, alarmTime, alarmPath, alarmPic, alarmRead};
		String selection = alarmUUID + "=? AND " + alarmNumber + ">? AND " + alarmNumber +"<=?";
		// The bounds are bound as text; because number is an INTEGER column, SQLite converts text
		// such as "40" to a number before comparing, so the comparison is numeric.
		String[] selectionArgs = {uuid, Integer.toString(lowestNumber), Integer.toString(highestNumber)};
		String orderBy = alarmNumber + " DESC";
		Cursor cursor = db.query(alarmTable, columns, selection, selectionArgs, null, null, orderBy);
		while(cursor.moveToNext()){
			AlarmItem alarmItem = new AlarmItem();
			alarmItem.setAid(cursor.getInt(cursor.getColumnIndex(alarmID)));
			alarmItem.setSno(cursor.getInt(cursor.getColumnIndex(alarmNumber)));
			alarmItem.setUuid(cursor.getString(cursor.getColumnIndex(alarmUUID)));
			alarmItem.setChannel(cursor.getInt(cursor.getColumnIndex(alarmChannel)));
			alarmItem.setType(cursor.getInt(cursor.getColumnIndex(alarmType)));
			alarmItem.setTime(cursor.getLong(cursor.getColumnIndex(alarmTime)));
			
			alarmItem.setPath(cursor.getString(cursor.getColumnIndex(alarmPath)));
			// The picture is loaded from its file through Common.getBitmap with true; when that
			// gives null, the path is blanked so the item reads as having no picture.
			if (alarmItem.getPath() != null && !alarmItem.getPath().equals("")) {
				Bitmap bp = Common.getBitmap(alarmItem.getPath(), true);
				if (bp == null) {
					alarmItem.setPath("");
				}else {
					alarmItem.setPic(bp);
				}
			}
			
			alarmItem.setRead(cursor.getInt(cursor.getColumnIndex(alarmRead)) == 1);
			alarmItems.add(alarmItem);
		}
		db.close();
		return alarmItems;
	}

	public long getNoReadCount(String uuid){
		// Counts only rows whose read_status is 0; rows with NULL read_status are not counted.
		// COUNT(*) returns one row, so the 0 default stands only if the cursor is empty.
		String sql = "SELECT COUNT(*) FROM Alarm "
				+ "WHERE uuid=? AND read_status=0";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uuid)});
		long count = 0;
		if(cursor.moveToNext()){
			count = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return count;
	}

	public ArrayList<AlarmItem> getAlarmByConditionByOffline(String uuid, int number){
		// Pages this device's alarms 20 at a time by number descending, where the number argument
		// is a row offset: 0 gives the newest 20, 20 gives the next 20.
		ArrayList<AlarmItem> alarmItems = new ArrayList<AlarmItem>();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT aid, number, uuid, channel, type, time, path, capture, read_status " +
				"FROM Alarm " +
				"WHERE uuid=? " +
				"ORDER BY number DESC " +
				"LIMIT 20 " +
				"OFFSET "+number;
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uuid)});
		while(cursor.moveToNext()){
			AlarmItem alarmItem = new AlarmItem();
			// Columns are read by position, so these indexes must follow the SELECT list: 0 aid, 1
			// number, 2 uuid, 3 channel, 4 type, 5 time, 6 path, 8 read_status.
			alarmItem.setAid(cursor.getInt(0));
			alarmItem.setSno(cursor.getInt(1));
			alarmItem.setUuid(cursor.getString(2));
			alarmItem.setChannel(cursor.getInt(3));
			alarmItem.setType(cursor.getInt(4));
			alarmItem.setTime(cursor.getLong(5));

			alarmItem.setPath(cursor.getString(6));
			if (alarmItem.getPath() != null && !alarmItem.getPath().equals("")) {
				Bitmap bp = Common.getBitmap(alarmItem.getPath(), true);
				if (bp == null) {
					alarmItem.setPath("");
				}else {
					alarmItem.setPic(bp);
				}
			}

			alarmItem.setRead(cursor.getInt(8) == 1);
			alarmItems.add(alarmItem);
		}
		db.close();
		return alarmItems;
	}

	public ArrayList<AlarmItem> getAlarmByConditionByUUID(String uuid, long time){
		// Returns all of this device's alarms, ordered by number descending with no limit; a time
		// above 0 keeps only alarms strictly earlier than it, and 0 or less turns the filter off.
		ArrayList<AlarmItem> alarmItems = new ArrayList<AlarmItem>();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT aid, number, uuid, channel, type, time, path, capture, read_status " +
				"FROM Alarm " +
				"WHERE uuid=?";
		if (time > 0) {
			// time is a long concatenated as a plain number, so only the uuid is a bound argument.
			sql = sql + " AND time < " + time;
		}
		sql = sql + " ORDER BY number DESC";

		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uuid)});
		while(cursor.moveToNext()){
			AlarmItem alarmItem = new AlarmItem();
			alarmItem.setAid(cursor.getInt(0));
			alarmItem.setSno(cursor.getInt(1));
			alarmItem.setUuid(cursor.getString(2));
			alarmItem.setChannel(cursor.getInt(3));
			alarmItem.setType(cursor.getInt(4));
			alarmItem.setTime(cursor.getLong(5));

			alarmItem.setPath(cursor.getString(6));
			if (alarmItem.getPath() != null && !alarmItem.getPath().equals("")) {
				Bitmap bp = Common.getBitmap(alarmItem.getPath(), true);
				if (bp == null) {
					alarmItem.setPath("");
				}else {
					alarmItem.setPic(bp);
				}
			}

			alarmItem.setRead(cursor.getInt(8) == 1);
			alarmItems.add(alarmItem);
		}
		db.close();
		return alarmItems;
	}
	
	public int getAlarmMaxIndex(String uuid){
		// Takes the first row of the descending order, giving the highest number stored for this
		// device, or 0 when it has no alarms.
		int index = 0;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {alarmNumber};
		String selection = alarmUUID + "=?";
		String[] selectionArgs = {uuid};
		String orderBy = alarmNumber + " DESC";
		Cursor cursor = db.query(alarmTable, columns, selection, selectionArgs, null, null, orderBy);
		if(cursor.moveToNext()){
			index = cursor.getInt(cursor.getColumnIndex(alarmNumber));
		}
		db.close();
		return index;
	}

	public int getCountAlarmByUuid(String uuid){
		// Counts every alarm row for the uuid, read or unread.
		int count = 0;
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT COUNT(*) FROM Alarm WHERE uuid=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uuid)});
		if(cursor.moveToNext()){
			count = cursor.getInt(0);
		}
		db.close();
		return count;
	}
	
	public String getPathByIndex(int index){
		// Matches on number alone, across every device, and returns the path of the first matching
		// row: "" when none matches, null when that row has no path.
		String path="";
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT path FROM Alarm WHERE number=" + index;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToNext()){
			path = cursor.getString(0);
		}
		db.close();
		return path;
	}
	
	public long saveAlarm(AlarmItem alarmItem){
		// Inserts only when existsAlarm finds no row with the same uuid, channel and time, and
		// otherwise returns that row's aid. The result is the existing aid, the new row id, or -1
		// when the insert fails.
		long id = 1;
		id = existsAlarm(alarmItem);
		if(id <= 0){
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(alarmNumber, alarmItem.getSno());
			values.put(alarmUUID, alarmItem.getUuid());
			values.put(alarmChannel, alarmItem.getChannel());
			values.put(alarmType, alarmItem.getType());
			// No path is written here; a new alarm has none until updateAlarmPic sets it.
			values.put(alarmTime, alarmItem.getTime());
			values.put(alarmNumber, alarmItem.getSno());
			values.put(alarmRead, alarmItem.isRead()? 1 : 0);
			id = (int) db.insert(alarmTable, null, values);
			db.close();
		}
		return id;
	}
	
	public int existsAlarm(AlarmItem alarmItem){
		// The duplicate test uses uuid, channel and time; number is not part of it. channel and
		// time are concatenated as numbers, and the first matching aid is returned, or -1 when
		// none matches.
		int id = -1;
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT " + alarmID + " FROM " + alarmTable + " WHERE " + alarmUUID + "=? AND " + alarmChannel + " = " + alarmItem.getChannel() + " AND " + alarmTime + " = " + alarmItem.getTime();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(alarmItem.getUuid())});
		if(cursor.moveToNext()){
			id = cursor.getInt(0);
		}
		db.close();
		return id;
	}
	
	public int updateAlarmPic(String path, Bitmap bitmap, int index ){
		// Only the path is written, on every alarm row whose number equals index whatever its
		// uuid; the getters load the picture from that path.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(alarmPath, path);
		String whereClause = alarmNumber + "=?";
		String[] whereArgs = {Integer.toString(index)};
		rows = db.update(alarmTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateRead(int index){
		// index here is matched against aid, not number; returns 1 when the alarm is found and 0
		// otherwise.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(alarmRead, 1);
		String whereClause = alarmID + "=?";
		String[] whereArgs = {Integer.toString(index)};
		rows = db.update(alarmTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}

	public int updateRead(String uuid){
		// Marks every alarm of the device as read, which drops getNoReadCount to 0 for that uuid.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(alarmRead, 1);
		String whereClause = alarmUUID + "=?";
		String[] whereArgs = {uuid};
		rows = db.update(alarmTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public AlarmItem getAlarmItemByID(int aID){
		// Returns null when no row has this aid; unlike the list readers, it passes false to
		// Common.getBitmap.
		AlarmItem alarmItem = null;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {alarmID, alarmNumber, alarmUUID, alarmChannel, alarmType, alarmTime, alarmPath, alarmPic, alarmRead};
		String selection = alarmID + "=?";
		String[] selectionArgs = {Integer.toString(aID)};
		Cursor cursor = db.query(alarmTable, columns, selection, selectionArgs, null, null, null);
		if(cursor.moveToNext()){
			alarmItem = new AlarmItem();
			alarmItem.setAid(cursor.getInt(cursor.getColumnIndex(alarmID)));
			alarmItem.setSno(cursor.getInt(cursor.getColumnIndex(alarmNumber)));
			alarmItem.setUuid(cursor.getString(cursor.getColumnIndex(alarmUUID)));
			alarmItem.setChannel(cursor.getInt(cursor.getColumnIndex(alarmChannel)));
			alarmItem.setType(cursor.getInt(cursor.getColumnIndex(alarmType)));
			alarmItem.setTime(cursor.getLong(cursor.getColumnIndex(alarmTime)));
			alarmItem.setPath(cursor.getString(cursor.getColumnIndex(alarmPath)));
			if (alarmItem.getPath() != null && !alarmItem.getPath().equals("")) {
				Bitmap bp = Common.getBitmap(alarmItem.getPath(), false);
				if (bp == null) {
					alarmItem.setPath("");
				}else {
					alarmItem.setPic(bp);
				}
			}
			
			alarmItem.setRead(cursor.getInt(cursor.getColumnIndex(alarmRead)) == 1);
		}
		db.close();
		return alarmItem;
	}
	
	public int deleteAlarm(AlarmItem alarmItem){
		// Only the row is removed; any picture file at its path stays on disk, unlike in
		// deleteDevice.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = alarmID + "=?";
		String[] whereArgs = {Integer.toString(alarmItem.getAid())};
		rows = db.delete(alarmTable, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	/////////////////////////////////////预览表部分操作///////////////////////////////////////////
	public ArrayList<FragmentInfo> getAllFragmentInfo() {
		// Builds one FragmentInfo per distinct fragment value in ascending order; each is filled
		// by a nested getAllPreviewInfo call that opens the shared database while this cursor is
		// still being read.
		ArrayList<FragmentInfo> fragmentInfos = new ArrayList<FragmentInfo>();
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {previewId, previewFIndex};
		String orderBy = previewFIndex;
		String groupBy = previewFIndex;
		// PID is neither grouped nor aggregated, so SQLite returns it from one row of each
		// fragment group, with no rule as to which row.
		Cursor cursor = db.query(previewTable, columns, null, null, groupBy, null, orderBy);
		while(cursor.moveToNext()){
			FragmentInfo fragmentInfo = new FragmentInfo();
			fragmentInfo.setFid(cursor.getInt(cursor.getColumnIndex(previewId)));
			fragmentInfo.setfIndex(cursor.getInt(cursor.getColumnIndex(previewFIndex)));
			fragmentInfo.setPreviewInfos(getAllPreviewInfo(fragmentInfo.getfIndex()));
			fragmentInfos.add(fragmentInfo);
		}
		db.close();
		return fragmentInfos;
	}
	
	public ArrayList<PreviewInfo> getAllPreviewInfo(int fragmentIndex){
		// Returns the windows of one fragment ordered by slot; PID and fragment are not copied
		// into the PreviewInfo objects.
		ArrayList<PreviewInfo> previewInfos = new ArrayList<PreviewInfo>();
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {previewIndex, previewUUID, previewCH, previewStream, previewIs};
		String selection = previewFIndex + "=?";
		String[] selectionArgs = {Integer.toString(fragmentIndex)};
		String orderBy = previewIndex;
		Cursor cursor = db.query(previewTable, columns, selection, selectionArgs, null, null, orderBy);
		while(cursor.moveToNext()){
			PreviewInfo previewInfo = new PreviewInfo();
			previewInfo.setWinIndex(cursor.getInt(cursor.getColumnIndex(previewIndex)));
			previewInfo.setUuid(cursor.getString(cursor.getColumnIndex(previewUUID)));
			previewInfo.setChannel(cursor.getInt(cursor.getColumnIndex(previewCH)));
			previewInfo.setStreamType(cursor.getInt(cursor.getColumnIndex(previewStream)));
			previewInfo.setPreview(cursor.getInt(cursor.getColumnIndex(previewIs)) == 1);
			previewInfos.add(previewInfo);
		}
		db.close();
		return previewInfos;
	}

	public int getMinFragmentIndex(){
		// The grouped, ascending query puts the smallest fragment value first; -1 means the
		// preview table is empty.
		int index = -1;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {previewFIndex};
		String orderBy = previewFIndex;
		String groupBy = previewFIndex;
		Cursor cursor = db.query(previewTable, columns, null, null, groupBy, null, orderBy);
		if(cursor.moveToNext()){
			index = cursor.getInt(cursor.getColumnIndex(previewFIndex));
		}
		db.close();
		return index;
	}

	public void deleteFirstChannel(int fragIndex){
		// Removes only slot 0 of the given fragment; the other rows keep their cur_index values.
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = previewFIndex + "=? AND " + previewIndex+ "=?";
		String[] whereArgs = {Integer.toString(fragIndex), Integer.toString(0)};
		db.delete(previewTable, whereClause, whereArgs);
		db.close();
	}
	
	public void deleteAllPreviewInfo(){
		SQLiteDatabase db = getReadableDatabase();
		// SQLiteDatabase.delete treats an empty where clause like null, so every preview row is
		// deleted.
		db.delete(previewTable, "", null);
		db.close();
	}
	
	public long savePreviewInfo(int fragmentIndex, PreviewInfo previewInfo, boolean isPreview){
		// A negative window index is rejected with -1, the same value insert returns when it
		// fails.
		if (previewInfo.getWinIndex() < 0) {
			return -1;
		}
		long id = 0;
		// Inserts without checking for an existing row, so calling twice with the same uuid and
		// channel adds a second row.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(previewFIndex, fragmentIndex);
		values.put(previewIndex, previewInfo.getWinIndex());
		values.put(previewUUID, previewInfo.getUuid());
		values.put(previewCH, previewInfo.getChannel());
		values.put(previewStream, previewInfo.getStreamType());
		values.put(previewIs, isPreview ? 1 : 0);
		id = db.insert(previewTable, null, values);
		db.close();
		return id;
	}
	
	public int deletePreviewInfo(PreviewInfo previewInfo){
		// Removes every row for this uuid and channel, in all fragments.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = previewUUID + "=? AND " +previewCH + "=?";
		String[] whereArgs = {previewInfo.getUuid(), Integer.toString(previewInfo.getChannel())};
		rows = db.delete(previewTable, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updatePreviewInfo(int fragmentIndex, PreviewInfo previewInfo, boolean isPreview){
		// Moves every row matching uuid and channel, in any fragment, to the given fragment, slot,
		// stream type and preview flag; uuid and channel are the match key and are not changed.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(previewFIndex, fragmentIndex);
		values.put(previewIndex, previewInfo.getWinIndex());
		values.put(previewStream, previewInfo.getStreamType());
		values.put(previewIs, isPreview ? 1 : 0);
		String whereClause = previewUUID + "=? AND " + previewCH + "=?";
		String[] whereArgs = {previewInfo.getUuid(), Integer.toString(previewInfo.getChannel())};
		rows = db.update(previewTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public boolean selectExistsPreview(int fragmentIndex, PreviewInfo previewInfo){
		// True when the given fragment already holds this uuid and channel; the connection is
		// closed on both return paths.
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {previewId};
		String selection = previewFIndex +"=? AND " + previewUUID + "=? AND " + previewCH + "=?";
		String[] selectionArgs = {Integer.toString(fragmentIndex), previewInfo.getUuid(), Integer.toString(previewInfo.getChannel())};
		Cursor cursor = db.query(previewTable, columns, selection, selectionArgs, null, null, null);
		if(cursor.moveToNext()){
			db.close();
			return true;
		}
		db.close();
		return false;
	}
	
	public int deleteOtherPreview(int fragmentIndex, PreviewInfo previewInfo){
		// Deletes this uuid and channel from every fragment except the given one. Example: with
		// rows in fragments 0 and 2, a call with 2 removes the row in 0 and keeps the one in 2.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = previewFIndex +"<> ? AND " + previewUUID + "=? AND " + previewCH + "=?";
		String [] whereArgs = {Integer.toString(fragmentIndex), previewInfo.getUuid(), Integer.toString(previewInfo.getChannel())};
		rows = db.delete(previewTable, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	//////////////////////////////////截图表部分操作//////////////////////////////////////////////////
	public Bitmap getBitMapByPath(String path){
		// Returns the stored PNG decoded from the capture row for this path; null when no row
		// matches, the image was never stored, or the bytes cannot be decoded.
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {captureImage};
		String selection = capturePath + "=?";
		String[] selectionArgs = {path};
		Cursor cursor = db.query(captureTable, columns, selection, selectionArgs, null, null, null);
		Bitmap bitmap = null;
		if(cursor.moveToNext()){
			byte[] img = cursor.getBlob(cursor.getColumnIndex(captureImage));
			if(img != null){
				bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
			}
		}
		db.close();
		return bitmap;
	}
	
	public long saveCapture(CaptureItem captureItem){
		// Returns the new row id, 0 when the path is already recorded, or -1 when the insert
		// fails; image stays NULL until updateCaptureImage writes it.
		long id = 1;
		if(!selectExistsPath(captureItem.getPath())){
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(capturePath, captureItem.getPath());
			values.put(captureDate, captureItem.getDate());
			values.put(captureTime, captureItem.getTime());
			values.put(captureCount, 1);
			id = db.insert(captureTable, null, values);
			db.close();
		}else {
			id = 0;
		}
		return id;
	}
	
	public boolean selectExistsPath(String path){
		// Matches the exact path text and closes the connection on both return paths.
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {captureId};
		String selection = capturePath + "=?";
		String[] selectionArgs = {path};
		Cursor cursor = db.query(captureTable, columns, selection, selectionArgs, null, null, null);
		if(cursor.moveToNext()){
			db.close();
			return true;
		}
		db.close();
		return false;
	}
	
	public int updateTime(String path, String time){
		// Returns the number of capture rows with this path whose time changed.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(captureTime, time);
		String whereClause = capturePath + "=?";
		String[] whereArgs = {path};
		rows = db.update(captureTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateCaptureImage(String path, Bitmap bitmap){
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Stored as a PNG blob under the path, which getBitMapByPath decodes again.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] img = baos.toByteArray();
		values.put(captureImage, img);
		String whereClause = capturePath+ "=?";
		String[] whereArgs = {path};
		rows = db.update(captureTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateCount(String path){
		// Reads count, then writes count + 1 in a second statement. Example: 3 becomes 4, and a
		// NULL count reads as 0 and becomes 1. With no matching row the update also matches
		// nothing and returns 0.
		int rows = 0;
		int count = 0;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {captureCount};
		String selection = capturePath + "=?";
		String[] selectionArgs = {path};
		Cursor cursor = db.query(captureTable, columns, selection, selectionArgs, null, null, null);
		if(cursor.moveToNext()){
			count = cursor.getInt(cursor.getColumnIndex(captureCount)) + 1;
		}
		ContentValues values = new ContentValues();
		values.put(captureCount, count);
		String whereClause = capturePath + "=?";
		String[] whereArgs = {path};
		rows = db.update(captureTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int deleteCaptureInfo( String path){
		// Only the database row is removed; nothing is done to a file at that path.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = capturePath + "=?";
		String[] whereArgs = {path};
		rows = db.delete(captureTable, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	//////////////////////////////系统设置表部分操作////////////////////////////////////////
	public long saveSystem(){
		//只保存一条数据，所以在插入时需先判断是否存在
		if (getSystemInfo() == null) {
			// Seeds the defaults: capture sound, alarm sound and vibrate on, list view off.
			// Returns the new sid, or -1 both when a row already exists and when the insert fails.
			long sid = 0;
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(systemCaptureVoice, 1);
			values.put(systemAlarmVoice, 1);
			values.put(systemVibrate, 1);
			values.put(systemShowList, 0);
			sid = db.insert(systemTable, null, values);
			db.close();
			return sid;
		}else {
			return -1;
		}
	}
	
	public SystemInfo getSystemInfo(){
		// Reads the first settings row; null when the table is empty, which is how saveSystem
		// tells that no row exists yet.
		SystemInfo systemInfo = null;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {systemCaptureVoice, systemAlarmVoice, systemVibrate, systemShowList};
		Cursor cursor = db.query(systemTable, columns, null, null, null, null, null);
		if(cursor.moveToNext()){
			systemInfo = new SystemInfo();
			systemInfo.setCaptureVoice(cursor.getInt(cursor.getColumnIndex(systemCaptureVoice)) == 1);
			systemInfo.setAlarmVoice(cursor.getInt(cursor.getColumnIndex(systemAlarmVoice)) == 1);
			systemInfo.setVibrate(cursor.getInt(cursor.getColumnIndex(systemVibrate)) == 1);
			systemInfo.setShowList(cursor.getInt(cursor.getColumnIndex(systemShowList)) == 1);
		}
		db.close();
		return systemInfo;
	}
	
	public int updateSystemCaptureVoice(boolean captureVoice){
		// This and the next three setters pass a null where clause, so each changes every settings
		// row; before saveSystem has run there are none, and they return 0.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(systemCaptureVoice, captureVoice ? 1 : 0);
		String whereClause = null;
		String[] whereArgs = null;
		rows = db.update(systemTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateSystemAlarmVoice(boolean alarmVoice){
		// Read back by getSystemInfo as setAlarmVoice.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(systemAlarmVoice, alarmVoice ? 1 : 0);
		String whereClause = null;
		String[] whereArgs = null;
		rows = db.update(systemTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}

	public int updateSystemVibrate(boolean vibrate){
		// Read back by getSystemInfo as setVibrate.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(systemVibrate, vibrate ? 1 : 0);
		String whereClause = null;
		String[] whereArgs = null;
		rows = db.update(systemTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
	
	public int updateSystemShowList(boolean showList){
		// saveSystem stores 0 here by default, so the list view stays off until this is called
		// with true.
		int rows = 0;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(systemShowList, showList ? 1 : 0);
		String whereClause = null;
		String[] whereArgs = null;
		rows = db.update(systemTable, values, whereClause, whereArgs);
		db.close();
		return rows;
	}
}
