/*
 * Static helpers shared across the app, with no state kept between calls. They cover single-value
 * reads and simple writes on the app's SQLite database, package-manager queries (labels, versions,
 * icons, signature, launch and install intents), and turning file or content uris into filesystem
 * paths. They also handle external-cache housekeeping with human-readable size formatting. Every
 * database helper opens its own DBOpenHelper and closes it before returning. The path helpers
 * choose a route by API level, copying content into the external cache from Android 10 on.
 * getTotalCacheSize combines getFolderSize with getFormatSize, and clearExternalCache drives the
 * recursive deleteDir.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import studio.dorvibex.exagear.installer.InstallerApplication;
import studio.dorvibex.exagear.installer.R;
import studio.dorvibex.exagear.installer.SQLite.DBOpenHelper;

public class PublicMethods {
    /**
     * Only the first row is read. An empty result makes moveToFirst false and getString then
     * throws. The unfiltered query is used only when both filter arguments are null. thatValue is
     * placed into the SQL verbatim, so a text value must carry its own quotes.
     */
    public static String getSQLVariableString(Context context,String Table,String whichColumn,String thatValue,String askedColumn) {
        DBOpenHelper dbOpenHelper=new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // With just one of the two filter arguments null, the where branch concatenates the text
        // null into the SQL.
        if (whichColumn==null&&thatValue==null){
            Cursor cursor = db.rawQuery("select * from " + Table, null);
            cursor.moveToFirst();
            String ResultString=cursor.getString(cursor.getColumnIndex(askedColumn));
            dbOpenHelper.close();
            db.close();
            cursor.close();
            return ResultString;
        }else {
            Cursor cursor = db.rawQuery("select * from " + Table + " where "+whichColumn+"=" + thatValue, null);
            cursor.moveToFirst();
            String ResultString=cursor.getString(cursor.getColumnIndex(askedColumn));
            dbOpenHelper.close();
            db.close();
            cursor.close();
            return   ResultString;
        }
    }
    /**
     * Same lookup as getSQLVariableString, but it reads the first row's column as an int.
     * thatValue is concatenated verbatim, and an empty result leaves the cursor before the first
     * row, so getInt fails.
     */
    public static int getSQLVariableInt(Context context,String Table,String whichColumn,String thatValue,String askedColumn) {
        DBOpenHelper dbOpenHelper=new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if (whichColumn==null&&thatValue==null){
            Cursor cursor = db.rawQuery("select * from " + Table, null);
            cursor.moveToFirst();
            int ResultInt=cursor.getInt(cursor.getColumnIndex(askedColumn));
            dbOpenHelper.close();
            db.close();
            cursor.close();
            return ResultInt;
        }else {
            Cursor cursor = db.rawQuery("select * from " + Table + " where "+whichColumn+"=" + thatValue, null);
            cursor.moveToFirst();
            int ResultInt=cursor.getInt(cursor.getColumnIndex(askedColumn));
            dbOpenHelper.close();
            db.close();
            cursor.close();
            return   ResultInt;
        }
    }
    /**
     * Android's update binds whereArgs into the ? placeholders of whereClause, unlike the
     * concatenated queries above, and a null whereClause updates every row. getReadableDatabase
     * normally hands back the writable database, which these write helpers use.
     */
    public static void SQLupdateValues(Context context, String table, String whereClause,String[] whereArgs,ContentValues values){
        DBOpenHelper dbOpenHelper=new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        db.update(table,values,whereClause,whereArgs);
        dbOpenHelper.close();
        db.close();
    }
    /**
     * The insert result, the new row id or -1 on error, is not passed back to the caller.
     */
    public static void SQLInsertValues(Context context, String table,ContentValues values){
        DBOpenHelper dbOpenHelper=new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        db.insert(table,null,values);
        dbOpenHelper.close();
        db.close();
    }
    /**
     * A null whereClause deletes every row; whereArgs bind to ? placeholders.
     */
    public static void SQLDeleteValues(Context context, String table,String whereClause,String[] whereArgs){
        DBOpenHelper dbOpenHelper=new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        db.delete(table,whereClause,whereArgs);
        db.close();
        dbOpenHelper.close();
    }
    /**
     * Returns null when the package is not installed, because the lookup exception is swallowed.
     */
    public static String getApplicationNameByPackageName(Context context,String packageName){
        String AppName = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            AppName= packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return AppName;
    }
    /**
     * True when the table has no rows; the query selects every row only to count them.
     */
    public static boolean IfTableIsNull(Context context,String TableName){
        DBOpenHelper dbOpenHelper=new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + TableName, null);
        boolean isNull = cursor.getCount() == 0;
        dbOpenHelper.close();
        db.close();
        cursor.close();
        return isNull;
    }
    public static String getSdcardPath()
    {
        return Environment.getExternalStorageDirectory().getPath();
    }
    public static String getSdcardPathWithMium(){
        InstallerApplication instance = InstallerApplication.getInstance();
        File externalCacheDir = instance.getApplicationContext().getExternalCacheDir();
        // requireNonNull throws NullPointerException when the external cache directory is
        // unavailable.
        return Objects.requireNonNull(externalCacheDir).getAbsolutePath();
    }

    public static android.content.pm.PackageInfo getPackageInfo(Context context, String packagename) {
        android.content.pm.PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return pi;
    }

    public static boolean IsInstallForPackageName(Context context,String packagename){
        boolean isInstall;
        // A NameNotFoundException becomes a null PackageInfo in getPackageInfo and so maps to
        // false here.
        android.content.pm.PackageInfo pi = getPackageInfo(context,packagename);
        isInstall = pi != null;
        return isInstall;
    }
    public static void  StartActivityForPackageName(Context context, String packagename){
        // getLaunchIntentForPackage gives null both for a missing package and for one without a
        // launcher activity, and both cases show the toast.
        Intent mintent = context.getPackageManager().getLaunchIntentForPackage(packagename);
        if (mintent == null) {
            Toast.makeText(context, "您似乎还没有安装软件", Toast.LENGTH_SHORT).show();
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the context need not be an Activity.
        mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(mintent);
    }
    public static void InstallAPKWithPath(Context context,String apkPath){
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context, "studio.dorvibex.exagear.installer.fileprovider", new File(apkPath));
        }else {
            data = Uri.fromFile(new File(apkPath));
        }
        install.setDataAndType(data, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.startActivity(install);
    }

    public static boolean joinQQGroup(Context context, String key) {
        // The package check comes first so a missing app gets its own message. The group key is
        // appended to an already percent-encoded URL without further encoding. The catch covers an
        // installed version that cannot handle the scheme.
        if (!IsInstallForPackageName(context,"com.tencent.mobileqq")){
            Toast.makeText(context, "错误：您的设备未安装QQ", Toast.LENGTH_SHORT).show();
            return false;
        }
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(context, "错误：您的设备中安装的QQ版本不支持跳转，请升级后重试", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static DialogInterface.OnKeyListener getDialogKeyListener(){
        // Returns true, consuming the event, only for back-key events with repeat count 0; every
        // other key returns false and gets normal handling.
        return (dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
    }

    public static String getRealFilePath( final Context context, final Uri uri ) {
        // Below Android 10 the path comes from the uri directly for no scheme or the file scheme,
        // and through a matching FileProvider for content. Other schemes give null. From Android
        // 10 on, the result is a copy in the external cache, not the original file.
        if ( Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            if ( null == uri ) return null;
            final String scheme = uri.getScheme();
            String data = null;
            if ( scheme == null )
                data = uri.getPath();
            else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
                data = uri.getPath();
            } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
                data= getFPUriToPath(context,uri);
            }
            return data;
        }else {
            File file = uriToFileApiQ(context,uri);
            return file == null ? null : file.toString();
        }
    }
    /**
     * For a file uri it returns the file itself. For content it copies the stream into the
     * external cache and returns the copy, or null when the query finds no row or the copy fails.
     * Other schemes give null.
     */
    public static File uriToFileApiQ(Context context, Uri uri) {
        File file = null;
        //android10以上转换
        if (Objects.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
            file = new File(Objects.requireNonNull(uri.getPath()));
        } else if (Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (displayName != null) {
                    // getName keeps only the last path segment, so the copy lands directly in the
                    // cache directory.
                    displayName = new File(displayName).getName();
                }
                // The prefix is a number from 1000 to 2000: random 0.25 gives 1250, so "a.apk"
                // becomes "1250a.apk". A null display name concatenates as "null".
                File cache = new File(Objects.requireNonNull(context.getExternalCacheDir()).getAbsolutePath(), Math.round((Math.random() + 1) * 1000) + displayName);
                try (InputStream is = contentResolver.openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(cache)) {
                    // android.os.FileUtils.copy exists only from API 29, which matches the Android
                    // 10 check in getRealFilePath.
                    FileUtils.copy(is, fos);
                    file = cache;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return file;
    }
    // Resolves a FileProvider uri to its file through the provider's private path strategy
    private static String getFPUriToPath(Context context,Uri uri) {
        try {
            List<PackageInfo> packageInfoList;
            // Every installed package is listed with its providers and searched for the provider
            // whose authority equals the uri's.
            packageInfoList = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            String FileProviderClassName = FileProvider.class.getName();
            for (PackageInfo info : packageInfoList) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for( ProviderInfo provider : providers ){
                        // The first provider with that authority ends the search of its package
                        // through the break below, whether or not it resolves. Other packages are
                        // still scanned.
                        if ( !Objects.equals(uri.getAuthority(), provider.authority) )
                            continue;
                        if ( provider.name.equalsIgnoreCase( FileProviderClassName ) ) {
                            try {
                                // Both reflective lookups depend on member names inside
                                // FileProvider. If either is absent, the exception is printed,
                                // that package's search ends, and the method falls through to null
                                // unless another package resolves.
                                Method   getPathStrategy = FileProvider.class.getDeclaredMethod( "getPathStrategy", Context.class, String.class );
                                getPathStrategy.setAccessible( true );
                                Object invoke = getPathStrategy.invoke( null, context, uri.getAuthority() );
                                if ( invoke != null ) {
                                    String PathStrategyStringClass = FileProvider.class.getName() + "$PathStrategy";
                                    Class   PathStrategy       = Class.forName( PathStrategyStringClass );
                                    Method getFileForUri      = PathStrategy.getDeclaredMethod( "getFileForUri", Uri.class );
                                    getFileForUri.setAccessible( true );
                                    Object fileResult  =      getFileForUri.invoke( invoke, uri );
                                    // Only a File result yields a path; anything else falls to the
                                    // break.
                                    if ( fileResult instanceof File ) {
                                        return ( (File) fileResult ).getAbsolutePath();
                                    }
                                }
                            }
                            catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e ) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        }catch (Exception e){
            // Any other exception ends the whole search, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Decodes UTF-8 line by line and ends every line with "\n", so "a\r\nb" returns "a\nb\n" and
     * an empty stream returns "". An IOException stops the read and returns the text gathered so
     * far.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    /**
     * @return 签名证书公钥的字符串
     * 获取签名
     */
    public static String getSignature(Context context) {
        try {
            /** 通过包管理器获得指定包名包含签名的包信息 **/
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            /** 通过返回的包信息获得签名数组 **/
            Signature[] signatures = packageInfo.signatures;
            // Only the first signer is used, and the returned text is the public key's toString
            // form. Any failure, such as an empty signature array, ends in the catch and returns
            // null.
            byte[] data = signatures[0].toByteArray();
            CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cerFactory
                    .generateCertificate(new ByteArrayInputStream(data));
            String sign = cert.getPublicKey().toString();
            return sign;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        // "1.0" survives only if the lookup of the app's own package throws.
        String versionName="1.0";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    /**
     * 利用正则表达式判断字符串是否是邮箱地址
     *
     * @param str
     * @return
     */
    public static boolean isEmailTrue(String str) {
        if ((str==null)||("".equals(str))){
            return false;
        }
        String pattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern pattern_local = Pattern.compile(pattern);
        Matcher match = pattern_local.matcher(str);
        return match.matches();
    }
    /**
     * 获取应用Version Code
     */
    public static int getVersionCode(Context context,String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        // -1 is returned when the package is not installed.
        int versionCode = -1;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static int getIntAttribute(Context context,int id) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs true follows references to the final value. The boolean result is ignored,
        // so an attribute missing from the theme returns the fresh TypedValue's data, which is 0.
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    /**
     * 判断是否是华为设备
     */
    public static boolean isHuaWei(){
        String mBrand = Build.BRAND;
        // The brand is lower-cased first, so the comparison with the two names ignores case.
        return mBrand.toLowerCase().equals("honor")|| mBrand.toLowerCase().equals("huawei");
    }

    /**
     * 根据包名获取图标
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable drawable;
        // A null name or any lookup failure falls back to this app's own launcher icon.
        if (packageName != null) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                drawable=info.loadIcon(pm);
            } catch (Exception e) {
                e.printStackTrace();
                drawable= ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            }
        }else {
            drawable=ContextCompat.getDrawable(context,R.drawable.ic_launcher);
        }
        return drawable;
    }

    /**
     * 判断是否以msj为结尾
     */
    public static boolean isMSJ(String fileFullPath) {
        // The comparison is case-sensitive, so "a.MSJ" does not match; isMSJX behaves the same.
        return getFormatName(fileFullPath).equals("msj");
    }
    /**
     * 判断是否以msjx为结尾
     */
    public static boolean isMSJX(String fileFullPath) {
        return getFormatName(fileFullPath).equals("msjx");
    }
    //根据完整文件名获取文件Format
    public static String getFormatName(String fileFullPath) {
        // The format is the part after the last dot, so "dir/a.b.msj" gives "msj" and ".msj" gives
        // "msj". A name with no dot gives "", and so does "file." because split drops trailing
        // empty strings. "dir.v2/file" gives "v2/file".
        String str = fileFullPath.trim();
        String[] arr = str.split("\\.");
        String FormatName = "";
        if (arr.length >= 2) {
            FormatName = arr[arr.length - 1];
        }
        return FormatName;
    }

    /**
     * 清除外部缓存
     * @param context
     */
    public static void clearExternalCache(Context context) {
        // Runs only when external storage is mounted. The cache directory itself is deleted as
        // well, not just emptied.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }
    /**
     * Children go first because File.delete removes only empty directories. The first failure
     * stops the walk and leaves later entries in place. A directory whose listing returns null
     * gives false without deleting anything.
     */
    private static boolean deleteDir(File dir) {
        if (dir == null) return false;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) return false;
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    /**
     * 获取缓存大小
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = 0;
        // Only the external cache is counted, so unmounted storage reports "0.0B".
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }
    /**
     * Sums file lengths recursively, and directories add only their contents. A null file or
     * unlistable directory adds 0, since a null listing is skipped and exceptions are caught.
     */
    public static long getFolderSize(File file) throws Exception {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (File aFileList : fileList) {
                    if (aFileList.isDirectory()) {
                        size = size + getFolderSize(aFileList);
                    } else {
                        size = size + aFileList.length();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 转换文件大小
     *
     * @param size 单位：B
     * @return xx.xx B的字符串或xx.xx KB的字符串或xx.xx GB的字符串或xx.xx TB的字符串
     */
    public static String getFormatSize(double size) {
        // Each step divides by 1024 and stops at the first unit whose value is below 1. For
        // example, 1536 bytes gives kiloByte 1.5 and "1.50KB", while under 1024 bytes the raw
        // double is printed, so 512 gives "512.0B".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return size + "B";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString rounds the short decimal text, so 1.005 becomes "1.01"
            // under HALF_UP rather than following its binary value.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }

        double teraByte = gigaByte / 1024;
        if (teraByte < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        // The terabyte branch uses the double constructor directly, so rounding acts on the exact
        // binary value. Sizes of 1024 TB and up stay in TB, for example "2048.00TB".
        BigDecimal result4 = new BigDecimal(teraByte);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "TB";
    }
}
