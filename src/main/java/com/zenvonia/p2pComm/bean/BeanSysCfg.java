/*
 * Holds one key/value row of app settings. The constants are the known keys and some of their
 * allowed values, such as S or H for the decoder type. ReadSysConfigFromDB copies the current
 * cursor row, including the two terms columns, into the public fields and logs it at debug level.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

public class BeanSysCfg  implements Serializable {
    public final static String SYSKEY_SKIP_NEWDEV = "new_device_skipped";
    public final static String SYSAPP_TERMS_AGREED = "app_terms_agreed_tag";

    public static final String SYSKEY_WIN4_1 = "camwin4_1";
    public static final String SYSKEY_WIN4_2 = "camwin4_2";
    public static final String SYSKEY_WIN4_3 = "camwin4_3";
    public static final String SYSKEY_WIN4_4 = "camwin4_4";

    public static final String SYSKEY_DECORDER_TYPE = "h264dec_type";
    public static final String SYSKEY_DECORDER_TYPE_SOFTWARE = "S";
    public static final String SYSKEY_DECORDER_TYPE_HARDWARE = "H";

    public static final String SYSKEY_DEVLIST_TYPE = "devlist_type";
    public static final String SYSKEY_DEVLIST_NORMAL = "Normal";
    public static final String SYSKEY_DEVLIST_LARGE = "Large";

    public static final String SYSKEY_AP_OPER = "Ap_oper";
    public static final String SYSKEY_AP_CNNT_ONLY = "Ap_cnnt_only";


    public static final String SYSKEY_SOUNDBAR_HIDE = "sndbar_hide";






    public int m_nCfgID;
    public String m_strKey;
    public String m_strValue;

    /**
     * Filled from the app_terms_agreed_key and app_terms_agreed_value columns, separately from the
     * key/value pair.
     */
    public String m_nAppTermsAgreed;
    public int m_nAppTermsAgreedValue;


    public BeanSysCfg() {
        m_nCfgID = 0;
        m_strKey = "";
        m_strValue = "";

        m_nAppTermsAgreed = "";
        m_nAppTermsAgreedValue = 0;
    }
    public static BeanSysCfg ReadSysConfigFromDB(Cursor cursor) {
        BeanSysCfg cfg = new BeanSysCfg();
        // All five columns must be in the query, because getColumnIndex gives -1 for a missing
        // one; the cursor is not moved.
        cfg.m_nCfgID = cursor.getInt(cursor.getColumnIndex("cfgid"));
        cfg.m_strKey = cursor.getString(cursor.getColumnIndex("cfg_key"));
        cfg.m_strValue = cursor.getString(cursor.getColumnIndex("cfg_value"));
        cfg.m_nAppTermsAgreed = cursor.getString(cursor.getColumnIndex("app_terms_agreed_key"));
        cfg.m_nAppTermsAgreedValue = cursor.getInt(cursor.getColumnIndex("app_terms_agreed_value"));
        // Logs every row loaded, whatever its key.
        Log.d("BeanSysCfg", String.format("Load Win4 %d - %s - %s", cfg.m_nCfgID, cfg.m_strKey, cfg.m_strValue));
        return cfg;
    }

}
