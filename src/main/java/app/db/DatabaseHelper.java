/*
 * Keeps one SQLite database holding user, device, mappingid and p2pnotify tables, with insert,
 * read, update and delete calls on them. getInstance builds the single helper lazily. Its
 * constructor opens a writable and a readable handle at once, so on a fresh database file onCreate
 * runs inside that first getInstance call, and every later method reuses the two handles. Reading
 * devices returns HostDevBean objects. It also deletes rows whose did repeats and copies the last
 * positive user id into AppPrefs.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tortarix.ipcam.android.bean.HostDevBean;

import java.util.ArrayList;
import java.util.List;

import app.util.AppPrefs;
import app.util.DateUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance = null;
    /**
     * Set to true only when onCreate builds the schema in this process, which means the database
     * file was new.
     */
    public boolean created = false;
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;

    private DatabaseHelper(Context context) {
        // Schema version 1 with no cursor factory; opening an older file with a higher version
        // would route through onUpgrade.
        super(context,"siteEnforcementRecorder.db",null, 1);

        // The first getWritableDatabase call is what creates or upgrades the schema, so it must
        // run before the handles serve any query.
        writableDb = this.getWritableDatabase();
        readableDb = this.getReadableDatabase();
    }

    public static DatabaseHelper getInstance(Context context) {
        // The outer check skips the lock once the helper exists; the inner one keeps two racing
        // threads from both constructing it. Only the first caller's Context is used.
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 删除设备
     */
    public int deleteDeviceById(long id) {
        // Returns the number of rows removed, 0 when no device has that d_id.
        return writableDb.delete("device", "d_id=?",
                new String[]{String.valueOf(id)});
    }

    public int deleteMappingById(int mid) {
        // Matches the mid column against the decimal text of mid and returns how many rows were
        // removed.
        return writableDb.delete("mappingid", "mid = ?", new String[]{String.valueOf(mid)});
    }


    /**
     * 修改设备备注名称
     */
    public long updateDeviceName(String name, long id) {
        ContentValues values = new ContentValues();
        values.put("d_name", name);
        return writableDb.update("device", values,
                "d_id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 修改设备默认密码
     */
    public long updateDevicePassword(String password, long id) {
        ContentValues values = new ContentValues();
        values.put("d_pwd", password);
        return writableDb.update("device", values,
                "d_id=?",
                new String[]{String.valueOf(id)});

    }

    /**
     * 获取设备列表
     */
    public List getDevices(int userId) {
        String[] cols = {"d_id", "d_dev_type", "d_devid",
                "d_name",
                "d_pwd", "d_userid"};

        // Selection is null, so rows of every user are read, in whatever order the table yields
        // them.
        Cursor cursor = readableDb.query("device", cols,
                null, null, null, null, null);
        HostDevBean item = null;
        List devices = new ArrayList<HostDevBean>();
        while (cursor.moveToNext()) {
            int d_id = cursor.getInt(cursor.getColumnIndex("d_id"));
            String name = cursor.getString(cursor.getColumnIndex("d_name"));
            String dev_id = cursor.getString(cursor.getColumnIndex("d_devid"));
            String password = cursor.getString(cursor.getColumnIndex("d_pwd"));
            String dev_type = cursor.getString(cursor.getColumnIndex("d_dev_type"));
            // 保存数据库中有效的用户id
            int checkUserId = cursor.getInt(cursor.getColumnIndex("d_userid"));
            // Only positive ids are kept, and the last such row read wins, so
            // AppPrefs.lastRequestTag ends as its id in text; for example 42 becomes "42".
            if(checkUserId > 0){
                AppPrefs.lastRequestTag = Integer.toString(checkUserId);
            }

            item = new HostDevBean(d_id, name, dev_id, password,dev_type);
            Log.i("aaaa", "database devid:" + dev_id);
            boolean isContains = false;
            // The first bean with a given did stays in the list. Each later row with an equal did
            // is deleted from the table by its id while the cursor is still open, and is left out
            // of the result.
            for (HostDevBean device : (List<HostDevBean>)devices) {
                if (device.did.equals(item.did)) {
                    isContains = true;
                    deleteDeviceById(item.id);
                    break;
                }
            }

            if (!isContains) {
                devices.add(item);
            }
        }
        cursor.close();

        return devices;
    }

    /**
     * 获取mappingid列表
     */
    public ArrayList getMappingIds() {
        String[] cols = {"mid"};
        ArrayList mids = new ArrayList<>();
        Cursor cursor = readableDb.query("mappingid", cols,
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            mids.add(cursor.getString(cursor.getColumnIndex("mid")));

        }
        cursor.close();
        return mids;
    }

    /**
     * 添加设备
     */
    public long insertDevice(String dev_type, String name, String password, String dev_id, int user_id) {
        ContentValues values = new ContentValues();
        values.put("d_dev_type", dev_type);
        values.put("d_name", name);
        values.put("d_pwd", password);
        values.put("d_devid", dev_id);
        values.put("d_userid", user_id);
        // Stamps the row with DateUtils.nowDateTime(); the result is the new row id, or -1 if the
        // insert fails.
        values.put("d_reg_time", DateUtils.nowDateTime());
        return writableDb.insert("device", null, values);

    }


    /**
     * 添加mappingid
     */
    public long insertMapping(String mid) {
        ContentValues values = new ContentValues();
        values.put("mid", mid);
        return writableDb.insert("mappingid", null, values);

    }

    /**
     * 清空所有设备
     */
    public int deleteAllDevices() {
        return writableDb.delete("device", null, null);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        created = true;
        db.execSQL("CREATE TABLE user (u_id INTEGER PRIMARY KEY AUTOINCREMENT, u_name TEXT, u_pwd TEXT, u_is_remeber_pwd TEXT DEFAULT '0', u_reg_time TEXT, u_logined TEXT, u_role TEXT )");

        db.execSQL("CREATE TABLE device (d_id INTEGER PRIMARY KEY AUTOINCREMENT, d_userid INTEGER, d_name TEXT, d_dev_type TEXT, d_devid TEXT, d_pwd TEXT, d_reg_time TEXT )");

        //mapping表
        db.execSQL("CREATE TABLE mappingid (d_id INTEGER PRIMARY KEY AUTOINCREMENT, mid TEXT )");

        //p2pnotify表
        db.execSQL("CREATE TABLE IF NOT EXISTS p2pnotify (d_id INTEGER PRIMARY KEY AUTOINCREMENT, d_devid TEXT, d_name TEXT, d_event INTEGER, d_etime TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS device");
        onCreate(db);
    }

    /**
     * @desc 根据键值对更新user表数据
     * @params user_id 行id, keyValues 依次排列的列名与值
     * @result 更新的行数
     */
    public int update(int user_id, String... keyValues) {
        String where = "u_id = ?";
        String[] whereArgs = {Integer.toString(user_id)};
        ContentValues values = new ContentValues();
        // keyValues alternates column and value, so update(7, "u_name", "a", "u_role", "1") sets
        // both columns on the row with u_id 7. An odd count makes keyValues[i + 1] read past the
        // end and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; ) {
            values.put(keyValues[i], keyValues[i + 1]);
            i += 2;
        }

        return writableDb.update("user", values, where, whereArgs);
    }

    /**
     * @desc 创建p2pnotify表
     */
    public void createP2pNotifyTable() {
        // IF NOT EXISTS makes repeat calls do nothing once the table exists, and the definition
        // matches the one onCreate builds.
        writableDb.execSQL("CREATE TABLE IF NOT EXISTS p2pnotify (d_id INTEGER PRIMARY KEY AUTOINCREMENT, d_devid TEXT, d_name TEXT, d_event INTEGER, d_etime TEXT )");
    }

}
