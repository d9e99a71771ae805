/*
 * Stores cameras, alarm records, media records and system settings in one SQLite database, reached
 * through a shared instance from getInstance. The constructor opens the writable database at once,
 * so the first getInstance call creates the version-8 schema or runs each upgrade step up to it.
 * Save methods insert when the bean's id is 0, otherwise they update that row, and they return the
 * row id. Query methods build WHERE clauses from optional filters and return open cursors, newest
 * first. Find methods return one bean. Every database call is made inside synchronized(this) on
 * the one shared connection.
 */
package com.zenvonia.p2pComm.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;

import java.util.Locale;

public class DBCamStore extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance(Context). getInstance() without arguments returns null until
     * that has run.
     */
    private static DBCamStore instance = null;
    private SQLiteDatabase database = null;

    public DBCamStore(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);

        // Calling getWritableDatabase on the helper runs onCreate for a new database file, or
        // onUpgrade when the stored version is lower. The schema is therefore current before any
        // other method uses the connection.
        database = getWritableDatabase();
    }

    public DBCamStore(Context context, String name) {
        // Version 8 matches the last upgradeToVersion step. Raising it needs a new step in
        // onUpgrade and the same columns added in onCreate.
        this(context, name, null, 8);
    }

    public DBCamStore(Context context) {
        this(context, "zg_p2p_cam_db");
    }

    /**
     * A null context falls back to CamManager.appContext. Once the instance exists, the context
     * passed in later is ignored.
     */
    public static DBCamStore getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                context = CamManager.appContext;
            }
            instance = new DBCamStore(context);
        }

        return instance;
    }

    public static DBCamStore getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh databases get the complete version-8 schema here and never run the upgrade steps,
        // so these column lists must match what the upgrades add.
        db.execSQL("create table camera_rec (camid integer primary key autoincrement, cam_name text not null, "
                + "cam_uid text not null, cam_user text not null," + "cam_pwd text not null, cam_type integer not null, cam_imgpath text not null, "
                + "cam_param text not null, " + "cam_status integer not null, cam_last_msgid integer not null, cam_last_sevid integer not null);");

        db.execSQL("create table alarm_rec (almid integer primary key autoincrement, camid integer not null, cam_name text not null, "
                + "alm_msg text not null, alm_time text not null," + "alm_type integer not null, alm_status integer not null, "
                + " cam_uid text not null, alm_recid integer not null, " + " alm_sevid integer not null, alm_time_vlu integer not null);");

        db.execSQL("create table media_rec (mdid integer primary key autoincrement, "
                + " camid integer not null, cam_name text not null, " + "rec_path text not null, rec_time text not null,"
                + "rec_type integer not null, format_type integer not null, rec_status integer not null, "
                + "rec_phid integer not null, rec_sevid integer not null, rec_time_vlu integer not null);");

        db.execSQL("create table syscfg_rec (cfgid integer primary key autoincrement, "
                + " cfg_key text not null, cfg_value text not null, app_terms_agreed_key text not null, app_terms_agreed_value integer not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step is guarded only by oldVersion, so every step above the stored version runs, in
        // order. For example, oldVersion 5 runs the steps for 6, 7 and 8.
        if (oldVersion < 2) {
            upgradeToVersion2(db);
        }
        if (oldVersion < 3) {
            upgradeToVersion3(db);
        }
        if (oldVersion < 4) {
            upgradeToVersion4(db);
        }
        if (oldVersion < 5) {
            upgradeToVersion5(db);
        }
        if (oldVersion < 6) {
            upgradeToVersion6(db);
        }
        if (oldVersion < 7) {
            upgradeToVersion7(db);
        }
        if (oldVersion < 8) {
            upgradeToVersion8(db);
        }
    }

    void upgradeToVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE alarm_rec ADD COLUMN cam_uid text");
        // syscfg_rec is created here already holding the terms columns that the version-8 step
        // would otherwise add.
        db.execSQL("create table syscfg_rec (cfgid integer primary key autoincrement, "
                + " cfg_key text not null, cfg_value text not null, app_terms_agreed_key text not null, app_terms_agreed_value integer not null);");
    }

    void upgradeToVersion3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE alarm_rec ADD COLUMN alm_recid integer");
        db.execSQL("ALTER TABLE alarm_rec ADD COLUMN alm_sevid integer");

        db.execSQL("ALTER TABLE media_rec ADD COLUMN rec_phid integer");
        db.execSQL("ALTER TABLE media_rec ADD COLUMN rec_sevid integer");
    }

    void upgradeToVersion4(SQLiteDatabase db) {
        // Columns added by ALTER TABLE here have no NOT NULL constraint, unlike the same columns
        // created by onCreate.
        db.execSQL("ALTER TABLE camera_rec ADD COLUMN cam_status integer");
    }

    void upgradeToVersion5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE camera_rec ADD COLUMN cam_last_msgid integer");
        db.execSQL("ALTER TABLE camera_rec ADD COLUMN cam_last_sevid integer");
    }

    void upgradeToVersion6(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE media_rec ADD COLUMN rec_time_vlu integer");
    }

    void upgradeToVersion7(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE alarm_rec ADD COLUMN alm_time_vlu integer");
    }

    void upgradeToVersion8(SQLiteDatabase db) {
        // syscfg_rec may already have these columns, for instance when upgradeToVersion2 created
        // it earlier in the same upgrade. Adding a column that exists makes ALTER TABLE fail, so
        // they are added only when missing.
        if(!hasColumn(db, "syscfg_rec", "app_terms_agreed_key")) {
            Log.i("CheckDB", "UpdateDBVersionToVer8");
            db.execSQL("ALTER TABLE syscfg_rec ADD COLUMN app_terms_agreed_key text");
            db.execSQL("ALTER TABLE syscfg_rec ADD COLUMN app_terms_agreed_value integer");
            return;
        }
    }

    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        boolean chk = false;
        try {
            // LIMIT 0 returns no rows, but the cursor still lists the table's column names, which
            // is all the check needs. The table name goes into the SQL text as given.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                chk = true;
            }
        } catch (Exception e) {
            // a failed query counts as a missing column
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return chk;
    }

    /**
     * Inserts when getID() is 0 and returns the new row id. Otherwise it updates the row with that
     * camid and returns the same id.
     */
    public long saveCamera(BeanCam bcam) {
        long lRet = 0;

        ContentValues values = new ContentValues();
        values.put("cam_name ", bcam.getName());
        values.put("cam_uid", bcam.getUID());
        values.put("cam_user", bcam.getUser());
        values.put("cam_pwd", bcam.getPwd());
        values.put("cam_type", bcam.getCamType());

        values.put("cam_imgpath", bcam.getImagePath());
        values.put("cam_param", bcam.getParams());
        values.put("cam_status", bcam.getStatus());
        values.put("cam_last_msgid", bcam.getLastMsgID());
        values.put("cam_last_sevid", bcam.getLastSevID());

        synchronized (this) {
            if (bcam.getID() == 0) {
                // insertOrThrow throws SQLException if the insert fails, for example a null in a
                // NOT NULL column, instead of returning -1.
                lRet = database.insertOrThrow("camera_rec", null, values);
            } else {
                // If no row has this camid, nothing changes and the id is still returned.
                database.update("camera_rec", values, "camid=" + bcam.getID(), null);
                lRet = bcam.getID();
            }

        }

        return lRet;
    }

    /**
     * The caller owns the returned cursor and must close it. The lock covers only the query call,
     * not reading the rows.
     */
    public Cursor queryCameras() {
        synchronized (this) {
            return database.rawQuery("Select * From camera_rec;", null);
        }
    }

    public void deleteCamera(int nCamID) {
        synchronized (this) {
            database.delete("camera_rec", "camid=" + nCamID, null);
        }

        // Runs after the lock is released. It also removes that camera's media rows with rec_type
        // 2 whose rec_status is not 1.
        this.deleteTemporaryMediaRecs(nCamID);
    }

    /**
     * Keeps the newest nMaxRecs rows by id. It selects ids in descending order, limited to
     * nMaxRecs, and deletes every row with an id below the last one. For example, with ids 1 to
     * 20005 and nMaxRecs 20000, the last selected id is 6, and ids 1 to 5 are deleted.
     */
    public void trimRecords(String strTableName, String strTBFieldID, int nMaxRecs) {
        int nItemMDID = 0;

        synchronized (this) {
            Cursor cursor = database.rawQuery("Select " + strTBFieldID + " From " + strTableName + " Order by " + strTBFieldID + " DESC Limit " + nMaxRecs
                    + " ;", null);
            // With fewer rows than the limit, nothing is deleted.
            if (cursor.getCount() >= nMaxRecs) {
                boolean bAfterLast = cursor.moveToLast();
                if (bAfterLast) {
                    nItemMDID = cursor.getInt(cursor.getColumnIndex(strTBFieldID));
                    if (nItemMDID != 0) {
                        database.delete(strTableName, strTBFieldID + "<" + nItemMDID, null);
                    }
                }
            }

            cursor.close();
        }
    }

    public void trimOldRecords() {
        // Caps both media_rec and alarm_rec at their newest 20000 rows.
        this.trimRecords("media_rec", "mdid", 20000);
        this.trimRecords("alarm_rec", "almid", 20000);
    }

    /**
     * Always inserts a new row, whatever getMDID() returns, and returns the new row id.
     */
    public long insertMediaRec(BeanMediaRec mrec) {
        long lRet = 0;

        ContentValues values = new ContentValues();
        values.put("camid ", mrec.getCamID());
        values.put("cam_name", mrec.getCamName());
        values.put("rec_path", mrec.getMediaPath());
        values.put("rec_time", mrec.getMediaTime());
        values.put("rec_type", mrec.getMediaType());
        values.put("format_type", mrec.getMediaFormat());
        values.put("rec_status", mrec.getStatus());
        values.put("rec_phid", mrec.getPHID());
        values.put("rec_sevid", mrec.getSevID());
        values.put("rec_time_vlu", mrec.getRecTimeValue());

        synchronized (this) {
            lRet = database.insertOrThrow("media_rec", null, values);
        }

        return lRet;
    }

    /**
     * Like insertMediaRec, this writes rec_time_vlu.
     */
    public long saveMediaRec(BeanMediaRec mrec) {
        long lRet = 0;

        ContentValues values = new ContentValues();
        values.put("camid ", mrec.getCamID());
        values.put("cam_name", mrec.getCamName());
        values.put("rec_path", mrec.getMediaPath());
        values.put("rec_time", mrec.getMediaTime());
        values.put("rec_type", mrec.getMediaType());
        values.put("format_type", mrec.getMediaFormat());
        values.put("rec_status", mrec.getStatus());
        values.put("rec_phid", mrec.getPHID());
        values.put("rec_sevid", mrec.getSevID());
        values.put("rec_time_vlu", mrec.getRecTimeValue());

        synchronized (this) {
            // Unlike insertMediaRec, a nonzero MDID updates that row and returns the MDID instead
            // of inserting.
            if (mrec.getMDID() == 0) {
                lRet = database.insertOrThrow("media_rec", null, values);
            } else {
                database.update("media_rec", values, "mdid=" + mrec.getMDID(), null);
                lRet = mrec.getMDID();
            }
        }

        return lRet;
    }

    /**
     * A negative nType skips the type filter, and an nCamID of 0 or less skips the camera filter.
     * For example, (2, 5) builds "Select * From media_rec where rec_type = 2 and camid = 5 Order
     * by mdid DESC ;".
     */
    public Cursor queryMediaRecords(int nType, int nCamID) {
        boolean bUse = false;
        StringBuffer bufferSelect = new StringBuffer(256);
        bufferSelect.append("Select *" + " From ");
        bufferSelect.append("media_rec");

        if (nType >= 0) {
            bUse = true;
            bufferSelect.append(" where rec_type = " + nType);
        }

        if (nCamID > 0) {
            if (bUse) {
                bufferSelect.append(" and ");
            } else {
                bufferSelect.append(" Where ");
            }
            bufferSelect.append("camid = " + nCamID);
        }

        bufferSelect.append(" Order by mdid DESC ;");

        synchronized (this) {
            return database.rawQuery(bufferSelect.toString(), null);
        }
    }

    public void deleteMediaRec(int nMDID) {
        synchronized (this) {
            database.delete("media_rec", "mdid=" + nMDID, null);
        }
    }

    /**
     * Removes only rows with rec_type 2 whose rec_status is not 1, for the given camera.
     */
    public void deleteTemporaryMediaRecs(int nCamID) {
        synchronized (this) {
            database.delete("media_rec", "rec_status <> 1 and rec_type=2 and camid=" + nCamID, null);
        }
    }

    /**
     * Same as queryMediaRecords, plus a rec_status filter when nStatus is 0 or more. bUse records
     * whether a WHERE has already been written, so later filters are joined with "and". For
     * example, (-1, 0, 1) builds "Select * From media_rec Where rec_status = 1 Order by mdid DESC
     * ;".
     */
    public Cursor queryMediaRecordsByStatus(int nType, int nCamID, int nStatus) {
        boolean bUse = false;
        StringBuffer bufferSelect = new StringBuffer(256);
        bufferSelect.append("Select *" + " From ");
        bufferSelect.append("media_rec");

        if (nType >= 0) {
            bUse = true;
            bufferSelect.append(" where rec_type = " + nType);
        }

        if (nCamID > 0) {
            if (bUse) {
                bufferSelect.append(" and ");
            } else {
                bufferSelect.append(" Where ");
            }
            bufferSelect.append("camid = " + nCamID);
            bUse = true;
        }

        if (nStatus >= 0) {
            if (bUse) {
                bufferSelect.append(" and ");
            } else {
                bufferSelect.append(" Where ");
            }
            bufferSelect.append("rec_status = " + nStatus);
        }

        bufferSelect.append(" Order by mdid DESC ;");

        synchronized (this) {
            return database.rawQuery(bufferSelect.toString(), null);
        }
    }

    /**
     * Despite its name, this updates the row when getAlmID() is nonzero, and inserts only when it
     * is 0.
     */
    public long insertAlarmRec(BeanAlamRec almrec) {
        long lRet = 0;

        ContentValues values = new ContentValues();
        values.put("camid ", almrec.getCamID());
        values.put("cam_name", almrec.getCamName());
        values.put("alm_msg", almrec.getAlmMsg());
        values.put("alm_time", almrec.getAlmTime());
        values.put("alm_type", almrec.getAlmType());
        values.put("alm_status", almrec.getAlmStatus());
        values.put("cam_uid", almrec.getUID());

        values.put("alm_recid", almrec.getRECID());
        values.put("alm_sevid", almrec.getSevID());
        values.put("alm_time_vlu", almrec.getAlmTimeVlu());

        synchronized (this) {
            if (almrec.getAlmID() == 0) {
                lRet = database.insertOrThrow("alarm_rec", null, values);
            } else {
                database.update("alarm_rec", values, "almid=" + almrec.getAlmID(), null);
                lRet = almrec.getAlmID();
            }
        }

        return lRet;
    }

    public void deleteAlarmRec(int nAlmID) {
        synchronized (this) {
            database.delete("alarm_rec", "almid=" + nAlmID, null);
        }
    }

    /**
     * Returns the first alarm for the camera and type whose alm_time matches strAlmTime, or null
     * if none does. The time is bound as a LIKE pattern, so % and _ in it act as wildcards. With
     * several matches, the query sets no order.
     */
    public BeanAlamRec findAlarmRec(int nCamID, String strAlmTime, int nAlmType) {
        BeanAlamRec alm_rec = null;

        synchronized (this) {
            StringBuffer bufferSelect = new StringBuffer(256);
            bufferSelect.append(String.format(Locale.US, "Select * From %s Where camid=%d and alm_type=%d and alm_time like ?;", "alarm_rec", nCamID, nAlmType));
            Cursor cursor = database.rawQuery(bufferSelect.toString(), new String[] { String.valueOf(strAlmTime) });

            // On an empty result, moveToFirst leaves the cursor after the last row, so isAfterLast
            // tells whether any row was found.
            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {
                alm_rec = BeanAlamRec.ReadAlarmRecFromDB(cursor);
            }
            cursor.close();
        }

        return alm_rec;
    }

    public BeanAlamRec findLatestAlarmRec(int nCamID) {
        BeanAlamRec alm_rec = null;

        synchronized (this) {
            StringBuffer bufferSelect = new StringBuffer(256);
            // Skips alarms whose alm_recid is 0 and takes the highest almid, that is, the most
            // recently inserted remaining alarm for the camera.
            bufferSelect.append(String.format(Locale.US, "Select * From %s Where camid=%d and alm_recid <> 0 order by almid DESC Limit 1;", "alarm_rec", nCamID));

            Cursor cursor = database.rawQuery(bufferSelect.toString(), null);
            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {
                alm_rec = BeanAlamRec.ReadAlarmRecFromDB(cursor);
            }
            cursor.close();
        }

        return alm_rec;
    }

    /**
     * A negative nAlmType and an nCamID of 0 or less each drop their filter. Rows come back newest
     * first by almid, and the caller must close the cursor.
     */
    public Cursor queryAlarmRecords(int nAlmType, int nCamID) {
        boolean bUse = false;
        StringBuffer bufferSelect = new StringBuffer(256);
        bufferSelect.append("Select *" + " From ");
        bufferSelect.append("alarm_rec");

        if (nAlmType >= 0) {
            bUse = true;
            bufferSelect.append(" where alm_type = " + nAlmType);
        }

        if (nCamID > 0) {
            if (bUse) {
                bufferSelect.append(" and ");
            } else {
                bufferSelect.append(" Where ");
            }

            bufferSelect.append("camid = " + nCamID);
        }

        bufferSelect.append(" Order by almid DESC ;");

        synchronized (this) {
            return database.rawQuery(bufferSelect.toString(), null);
        }
    }

    /**
     * Inserts when m_nCfgID is 0, otherwise updates the row with that cfgid. It returns the row id
     * either way. setSysCfg relies on this to overwrite an existing key.
     */
    public long insertSysCfg(BeanSysCfg cfg_rec) {
        long lRet = 0;

        ContentValues values = new ContentValues();
        values.put("cfg_key ", cfg_rec.m_strKey);
        values.put("cfg_value", cfg_rec.m_strValue);
        values.put("app_terms_agreed_key", cfg_rec.m_nAppTermsAgreed);
        values.put("app_terms_agreed_value", cfg_rec.m_nAppTermsAgreedValue);

        synchronized (this) {
            if (cfg_rec.m_nCfgID == 0) {
                lRet = database.insertOrThrow("syscfg_rec", null, values);
            } else {
                database.update("syscfg_rec", values, "cfgid=" + cfg_rec.m_nCfgID, null);
                lRet = cfg_rec.m_nCfgID;
            }
        }

        return lRet;
    }

    public long saveSysCfg(BeanSysCfg cfg_rec) {
        long lRet = 0;

        ContentValues values = new ContentValues();
        values.put("cfg_key", cfg_rec.m_strKey);
        values.put("cfg_value", cfg_rec.m_strValue);
        values.put("app_terms_agreed_key", cfg_rec.m_nAppTermsAgreed);
        values.put("app_terms_agreed_value", cfg_rec.m_nAppTermsAgreedValue);

        synchronized (this) {
            if (cfg_rec.m_nCfgID == 0) {
                lRet = database.insertOrThrow("syscfg_rec", null, values);
            } else {
                database.update("syscfg_rec", values, "cfgid=" + cfg_rec.m_nCfgID, null);
                lRet = cfg_rec.m_nCfgID;
            }
        }

        return lRet;
    }

    /**
     * Matches app_terms_agreed_key with LIKE. If no row matches, it returns a new, unsaved
     * BeanSysCfg with only the terms key set, which the caller can fill in and save.
     */
    public BeanSysCfg findSysCfgByTermsKey(String termsKey) {
        synchronized (this) {
            StringBuffer bufferSelect = new StringBuffer(256);
            bufferSelect.append(String.format(Locale.US, "Select * From %s Where app_terms_agreed_key like ?;", "syscfg_rec"));
            Cursor cursor = database.rawQuery(bufferSelect.toString(), new String[] { String.valueOf(termsKey) });

            BeanSysCfg cfg_rec = null;
            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {
                cfg_rec = BeanSysCfg.ReadSysConfigFromDB(cursor);
            }else{
                cfg_rec = new BeanSysCfg();
                cfg_rec.m_nAppTermsAgreed = termsKey;
            }
            cursor.close();

            return cfg_rec;
        }
    }

    /**
     * Same lookup on cfg_key. A missing key yields a new, unsaved bean holding just that key
     * rather than null.
     */
    public BeanSysCfg findSysCfgByKey(String strKey) {
        synchronized (this) {
            StringBuffer bufferSelect = new StringBuffer(256);
            bufferSelect.append(String.format(Locale.US, "Select * From %s Where cfg_key like ?;", "syscfg_rec"));
            Cursor cursor = database.rawQuery(bufferSelect.toString(), new String[] { String.valueOf(strKey) });

            BeanSysCfg cfg_rec = null;
            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {
                cfg_rec = BeanSysCfg.ReadSysConfigFromDB(cursor);
            }else{
                cfg_rec = new BeanSysCfg();
                cfg_rec.m_strKey = strKey;
            }
            cursor.close();

            return cfg_rec;
        }
    }

    public boolean isSysCfgYes(String strKey) {
        boolean bRet = false;

        synchronized (this) {
            StringBuffer bufferSelect = new StringBuffer(256);
            bufferSelect.append(String.format(Locale.US, "Select * From %s Where cfg_key like ?;", "syscfg_rec"));
            Cursor cursor = database.rawQuery(bufferSelect.toString(), new String[] { String.valueOf(strKey) });

            BeanSysCfg cfg_rec = null;
            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {
                cfg_rec = BeanSysCfg.ReadSysConfigFromDB(cursor);
            }else{
                cfg_rec = new BeanSysCfg();
                cfg_rec.m_strKey = strKey;
            }
            cursor.close();

            // Only a stored value of "yes", in any letter case, gives true. "no" or any other text
            // gives false.
            if (cfg_rec != null && cfg_rec.m_strValue.equalsIgnoreCase("yes")) {
                bRet = true;
            }

            return bRet;
        }
    }

    /**
     * Looks up the row for strKey and sets its value to "yes" or "no". insertSysCfg then updates
     * the found row, or inserts one when the bean came from a missed lookup. Returns the row id.
     */
    public long setSysCfg(String strKey, boolean bEnable) {
        long lRet = 0;

        BeanSysCfg cfg_rec = findSysCfgByKey(strKey);
        if (cfg_rec == null) {
            cfg_rec = new BeanSysCfg();
        }

        cfg_rec.m_strKey = strKey;
        if (bEnable) {
            cfg_rec.m_strValue = new String("yes");
        } else {
            cfg_rec.m_strValue = new String("no");
        }

        lRet = insertSysCfg(cfg_rec);

        return lRet;
    }
}
