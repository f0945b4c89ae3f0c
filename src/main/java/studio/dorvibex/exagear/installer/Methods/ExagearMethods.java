/*
 * Keeps per-variant state for four target packages: a flag and a version string, both stored as
 * text rows in the "exagear_data" table through PublicMethods. It also looks up those packages
 * through PackageManager. Short variant keys (CRV5, ED, ET, EX) tie these together: they map to
 * row ids, package names and data-file names, and getExagearTableName maps a package name back to
 * its key. A recommendation dialog, chosen from the device's API level, can open a second dialog
 * with version notes.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import studio.dorvibex.exagear.installer.R;

/**************************************************************
 *
 *              ExaGear相关方法
 *
 **************************************************************/

public class ExagearMethods {
    /**
     * Used for database access, PackageManager queries and building dialogs; AlertDialog needs a
     * themed activity context to show.
     */
    public Context mContext;

    /**
     * Variant keys accepted by the lookup switches; the *_VERSION keys are recognised only by
     * getExagearTableToString.
     */
    public static final String EXAGEAR_TABLE_CRV5 = "CRV5";
    public static final String EXAGEAR_TABLE_ED = "ED";
    public static final String EXAGEAR_TABLE_ET = "ET";
    public static final String EXAGEAR_TABLE_EX = "EX";
    public static final String EXAGEAR_TABLE_CRV5_VERSION = "CRV5_version";
    public static final String EXAGEAR_TABLE_ED_VERSION = "ED_version";
    public static final String EXAGEAR_TABLE_ET_VERSION = "ET_version";
    public static final String EXAGEAR_TABLE_EX_VERSION = "EX_version";

    /**
     * Selection strings for updateExagearTableById: rows 1-4 hold each variant's flag and rows 5-8
     * its version text, matching the ids read in the getters below.
     */
    public static final String EXAGEAR_TABLE_CRV5_ID = "_id=1";
    public static final String EXAGEAR_TABLE_ED_ID = "_id=2";
    public static final String EXAGEAR_TABLE_ET_ID = "_id=3";
    public static final String EXAGEAR_TABLE_EX_ID = "_id=4";
    public static final String EXAGEAR_TABLE_CRV5_VERSION_ID = "_id=5";
    public static final String EXAGEAR_TABLE_ED_VERSION_ID = "_id=6";
    public static final String EXAGEAR_TABLE_ET_VERSION_ID = "_id=7";
    public static final String EXAGEAR_TABLE_EX_VERSION_ID = "_id=8";

    /**
     * Package names queried through PackageManager and embedded in the data-file names.
     */
    public static final String EXAGEAR_NAME_CRV5 = "com.eltechs.es";
    public static final String EXAGEAR_NAME_ED = "com.eltechs.ed";
    public static final String EXAGEAR_NAME_ET = "com.eltechs.et";
    public static final String EXAGEAR_NAME_EX = "com.eltechs.ex";

    public ExagearMethods(Context context) {
        this.mContext = context;
    }

    /**
     * Stores the flag as the text "true" or "false"; id is passed on as the selection, so it
     * should be one of the *_ID strings such as "_id=1".
     */
    public void updateExagearTableById(String id, boolean on_off) {
        ContentValues cv = new ContentValues();
        cv.put("data_value", String.valueOf(on_off));
        PublicMethods.SQLupdateValues(mContext, "exagear_data", id, null, cv);
        cv.clear();
    }

    /**
     * Same row update, but writes arbitrary text into data_value.
     */
    public void updateExagearTableById(String id, String name) {
        ContentValues cv = new ContentValues();
        cv.put("data_value", name);
        PublicMethods.SQLupdateValues(mContext, "exagear_data", id, null, cv);
        cv.clear();
    }

    /**
     * Reads a variant's flag row. Boolean.parseBoolean turns null or any text other than "true"
     * (case ignored) into false, so an unknown key such as "CRV5_version" also yields false.
     * table_name must not be null, because switching on a null String throws NullPointerException.
     */
    public boolean getExagearTable(String table_name) {
        String result = null;
        switch (table_name) {
            case EXAGEAR_TABLE_CRV5:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "1", "data_value");
                break;
            case EXAGEAR_TABLE_ED:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "2", "data_value");
                break;
            case EXAGEAR_TABLE_ET:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "3", "data_value");
                break;
            case EXAGEAR_TABLE_EX:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "4", "data_value");
                break;
        }
        return Boolean.parseBoolean(result);
    }

    /**
     * Returns the raw stored text for any of the eight keys, for example row 6 for "ED_version",
     * or null for an unknown key.
     */
    public String getExagearTableToString(String table_name) {
        String result = null;
        switch (table_name) {
            case EXAGEAR_TABLE_CRV5:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "1", "data_value");
                break;
            case EXAGEAR_TABLE_ED:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "2", "data_value");
                break;
            case EXAGEAR_TABLE_ET:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "3", "data_value");
                break;
            case EXAGEAR_TABLE_EX:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "4", "data_value");
                break;
            case EXAGEAR_TABLE_CRV5_VERSION:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "5", "data_value");
                break;
            case EXAGEAR_TABLE_ED_VERSION:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "6", "data_value");
                break;
            case EXAGEAR_TABLE_ET_VERSION:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "7", "data_value");
                break;
            case EXAGEAR_TABLE_EX_VERSION:
                result = PublicMethods.getSQLVariableString(mContext, "exagear_data", "_id", "8", "data_value");
                break;
        }
        return result;
    }

    /**
     * 获得已安装的ExaGear包名版本名
     */

    /**
     * 获得已安装的CRV5版本名
     */
    public String getCRV5Name() {
        PackageInfo pi = null;
        try {
            // Flags 0 request only basic package data; a package that is not installed raises
            // NameNotFoundException, which is mapped to null.
            pi = mContext.getPackageManager().getPackageInfo(EXAGEAR_NAME_CRV5, 0);
            if (pi == null) return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return pi.versionName;
    }

    /**
     * 获得已安装的ED版本名
     */
    public String getEDName() {
        PackageInfo pi;
        try {
            // Same lookup as getCRV5Name for the ED package; versionName itself can be null when a
            // package declares none.
            pi = mContext.getPackageManager().getPackageInfo(EXAGEAR_NAME_ED, 0);
            if (pi == null) return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return pi.versionName;
    }

    /**
     * 获得已安装的ET版本名
     */
    public String getETName() {
        PackageInfo pi;
        try {
            // Same pattern for the ET package.
            pi = mContext.getPackageManager().getPackageInfo(EXAGEAR_NAME_ET, 0);
            if (pi == null) return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return pi.versionName;
    }

    /**
     * 获得已安装的EX版本名
     */
    public String getEXName() {
        PackageInfo pi;
        try {
            // Same pattern for the EX package.
            pi = mContext.getPackageManager().getPackageInfo(EXAGEAR_NAME_EX, 0);
            if (pi == null) return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return pi.versionName;
    }

    /**
     * 获得已安装的ExaGear包信息
     */

    /**
     * 获得已安装的CRV5包信息
     */
    public PackageInfo getCRV5Info() {
        PackageInfo pi;
        try {
            // Returns the whole PackageInfo for callers that need more than the version name, or
            // null when the package is absent.
            pi = mContext.getPackageManager().getPackageInfo(EXAGEAR_NAME_CRV5, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return pi;
    }

    /**
     * 获得已安装的ED包信息
     */
    public PackageInfo getEDInfo() {
        PackageInfo pi;
        try {
            pi = mContext.getPackageManager().getPackageInfo(EXAGEAR_NAME_ED, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return pi;
    }

    /**
     * 获得已安装的ET包信息
     */
    public PackageInfo getETInfo() {
        PackageInfo pi;
        try {
            pi = mContext.getPackageManager().getPackageInfo(EXAGEAR_NAME_ET, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return pi;
    }

    /**
     * 获得已安装的EX包信息
     */
    public PackageInfo getEXInfo() {
        PackageInfo pi;
        try {
            pi = mContext.getPackageManager().getPackageInfo(EXAGEAR_NAME_EX, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return pi;
    }

    /**
     * 获得不同版本ExaGear的data包名
     */
    public String getExagearDataPackName(String exagear_name) {
        // Builds "main.<n>.<package>.obb" with a fixed number per variant; for ED the number is 12
        // and for ET and EX it is 41.
        switch (exagear_name) {
            case EXAGEAR_TABLE_CRV5:
                return "main.40." + EXAGEAR_NAME_CRV5 + ".obb";
            case EXAGEAR_TABLE_ED:
                return "main.12." + EXAGEAR_NAME_ED + ".obb";
            case EXAGEAR_TABLE_ET:
                return "main.41." + EXAGEAR_NAME_ET + ".obb";
            case EXAGEAR_TABLE_EX:
                return "main.41." + EXAGEAR_NAME_EX + ".obb";
        }
        // Keys outside the four variants, including the *_VERSION keys, give null.
        return null;
    }

    /**
     * 获得不同版本ExaGear的包名
     */
    public String getExagearPackageName(String exagear_name) {
        // Key to package name, the inverse of getExagearTableName; anything else gives null.
        switch (exagear_name) {
            case EXAGEAR_TABLE_CRV5:
                return EXAGEAR_NAME_CRV5;
            case EXAGEAR_TABLE_ED:
                return EXAGEAR_NAME_ED;
            case EXAGEAR_TABLE_ET:
                return EXAGEAR_NAME_ET;
            case EXAGEAR_TABLE_EX:
                return EXAGEAR_NAME_EX;
        }
        return null;
    }

    /**
     * 根据包名获得ExaGear版本名
     */
    public String getExagearTableName(String package_name) {
        // Package name back to its variant key, or null for any other package.
        switch (package_name) {
            case EXAGEAR_NAME_CRV5:
                return EXAGEAR_TABLE_CRV5;
            case EXAGEAR_NAME_ED:
                return EXAGEAR_TABLE_ED;
            case EXAGEAR_NAME_ET:
                return EXAGEAR_TABLE_ET;
            case EXAGEAR_NAME_EX:
                return EXAGEAR_TABLE_EX;
        }
        return null;
    }

    /**
     * The same listener serves the close button here and in the version-notes dialog, so the
     * caller gets one callback whichever of the two dialogs the user closes.
     */
    public void showRecommendDialog(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("ExaGear版本推荐");
        builder.setMessage(getRecommendVersion());
        builder.setPositiveButton("关闭", listener);
        // Pressing the neutral button dismisses this dialog and then opens the notes dialog.
        builder.setNeutralButton("版本说明", (dialogInterface, i) -> {
            AboutExagearVersion(listener);
        });
        builder.show();
    }

    /**
     * Chooses the message from the API level alone, tested in ascending order so each branch sees
     * only levels the earlier ones passed over. API 23 lands in the second branch, 27 in the
     * third, 29 adds a device check, and 30 or above reports the level as unsupported.
     */
    private static String getRecommendVersion() {
        String version;
        if (Build.VERSION.SDK_INT < 21) version = "抱歉，暂不支持Android 5以下的系统";
        else if (Build.VERSION.SDK_INT < 26) version = "根据您手机的版本，我们推荐安装（排名区分先后）：ED ET CRV5 EX";
        else if (Build.VERSION.SDK_INT <= 28) version = "根据您手机的版本，我们推荐安装（排名区分先后）：ED ET";
        else if (Build.VERSION.SDK_INT == 29) {
            // At API 29 the device check from PublicMethods decides between an unsupported notice
            // and a single recommendation.
            if (PublicMethods.isHuaWei()) version = "抱歉，暂不支持Android 10版本的EMUI";
            else version = "根据您手机的版本，我们推荐安装（排名区分先后）：ED301直装版";
        } else version = "暂不支持您当前的系统版本（API:" + Build.VERSION.SDK_INT + "）";
        return version;
    }

    private void AboutExagearVersion(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("ExaGear版本说明");
        // The note text comes from the about_exagear_version string resource rather than a
        // literal.
        builder.setMessage(mContext.getResources().getString(R.string.about_exagear_version));
        builder.setPositiveButton("关闭", listener);
        builder.show();
    }

}
