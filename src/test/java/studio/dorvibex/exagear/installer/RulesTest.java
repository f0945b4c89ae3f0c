/*
 * Checks app rules that need no activity: the DBOpenHelper schema, seeds and upgrades; the
 * ExagearMethods mappings and flag rows; PublicMethods formatting, mail checks and Uri resolution;
 * ZipMethods extraction limits; an OSSMethods download after cancel; UserMethods login state; and
 * Md5Utils digests. setUp resets the FileProvider before each test. rows turns any query into
 * strings joined with '=', so expected tables can be written as short lists. upgradeFrom writes an
 * old database by hand and lets the helper upgrade it on open.
 */
package studio.dorvibex.exagear.installer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.tsy.sdk.myokhttp.util.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import studio.dorvibex.exagear.installer.Methods.ExagearMethods;
import studio.dorvibex.exagear.installer.Methods.OSSMethods;
import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.UserMethods;
import studio.dorvibex.exagear.installer.Methods.ZipMethods;
import studio.dorvibex.exagear.installer.SQLite.DBOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The four keys in the order their exagear_data rows are seeded; other arrays in the tests use
     * the same positions.
     */
    private static final String[] KEYS = {"CRV5", "ED", "ET", "EX"};
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshFileProvider();
    }

    /**
     * Joins each row's columns with '=': data_key theme and data_value 2 give "theme=2", and a
     * one-column query gives just the value.
     */
    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append('=').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Gives eight rows: each key with the flag, then each key's _version with 0, from CRV5=false
     * through EX_version=0.
     */
    private static List<String> exagearRows(String flag) {
        List<String> rows = new ArrayList<>();
        for (String key : KEYS) {
            rows.add(key + "=" + flag);
        }
        for (String key : KEYS) {
            rows.add(key + "_version=0");
        }
        return rows;
    }

    /** Opens the helper on an old database made by hand and returns the upgraded database. */
    private SQLiteDatabase upgradeFrom(int version, String... statements) {
        // Removes any database left by an earlier test, so only the hand-made old schema exists.
        app.deleteDatabase(DBOpenHelper.DB_NAME);
        File path = app.getDatabasePath(DBOpenHelper.DB_NAME);
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String sql : statements) {
            old.execSQL(sql);
        }
        // The helper compares this user version with its own to choose which upgrade steps
        // getReadableDatabase runs.
        old.setVersion(version);
        old.close();
        return new DBOpenHelper(app).getReadableDatabase();
    }

    @Test
    public void databaseCreatedWithSeeds() {
        SQLiteDatabase db = new DBOpenHelper(app).getReadableDatabase();
        // A fresh database is at version 3 with six tables; the query leaves out sqlite internals
        // and android_metadata.
        assertEquals(3, db.getVersion());
        assertEquals(asList("app_crash", "app_set", "down_data", "exagear_data", "user_data", "user_set"),
                rows(db, "select name from sqlite_master where type='table' and name not like 'sqlite%' and name<>'android_metadata' order by name"));
        // user_set holds theme and ROOTMode in insert order, app_set holds one user id of 0,
        // exagear_data holds every key false, and user_data is empty.
        assertEquals(asList("theme=2", "ROOTMode=false"), rows(db, "select data_key, data_value from user_set order by _id"));
        assertEquals(asList("app_UserID=0"), rows(db, "select data_key, data_value from app_set"));
        assertEquals(exagearRows("false"), rows(db, "select data_key, data_value from exagear_data order by _id"));
        assertEquals(asList("0"), rows(db, "select count(*) from user_data"));
    }

    @Test
    public void databaseUpgradedFromVersionsOneAndTwo() {
        String userSet = "create table user_set(_id integer primary key autoincrement, data_key varchar(1024) not null, data_value varchar(1024) not null)";
        // A version 1 database has only user_set. The upgrade adds seeded exagear_data and an
        // empty down_data, and keeps theme at 5 without reseeding it.
        SQLiteDatabase db = upgradeFrom(1, userSet, "insert into user_set(data_key, data_value) values('theme', '5')");
        assertEquals(3, db.getVersion());
        assertEquals(exagearRows("false"), rows(db, "select data_key, data_value from exagear_data order by _id"));
        assertEquals(asList("0"), rows(db, "select count(task_path) from down_data"));
        assertEquals(asList("theme=5"), rows(db, "select data_key, data_value from user_set"));
        db.close();

        List<String> v2 = new ArrayList<>();
        // Version 2 already has exagear_data, here with every flag true. The upgrade keeps those
        // rows and adds down_data.
        v2.add(userSet.replace("user_set", "exagear_data"));
        for (String row : exagearRows("true")) {
            // Turns "ED=true" into values('ED', 'true') by replacing '=' with the separator
            // between the two quoted values.
            v2.add("insert into exagear_data(data_key, data_value) values('" + row.replace("=", "', '") + "')");
        }
        db = upgradeFrom(2, v2.toArray(new String[0]));
        assertEquals(exagearRows("true"), rows(db, "select data_key, data_value from exagear_data order by _id"));
        assertEquals(asList("0"), rows(db, "select count(task_path) from down_data"));
        db.close();
    }

    @Test
    public void exagearKeysPackagesDataPacksAndRows() {
        ExagearMethods methods = new ExagearMethods(app);
        String[] packages = {"com.eltechs.es", "com.eltechs.ed", "com.eltechs.et", "com.eltechs.ex"};
        String[] packs = {"main.40.com.eltechs.es.obb", "main.12.com.eltechs.ed.obb", "main.41.com.eltechs.et.obb", "main.41.com.eltechs.ex.obb"};
        // Keys, package names and data pack names map both ways by position, and an unknown key or
        // package gives null.
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(packages[i], methods.getExagearPackageName(KEYS[i]));
            assertEquals(KEYS[i], methods.getExagearTableName(packages[i]));
            assertEquals(packs[i], methods.getExagearDataPackName(KEYS[i]));
        }
        assertNull(methods.getExagearPackageName("EY"));
        assertNull(methods.getExagearTableName("com.eltechs.ey"));
        assertNull(methods.getExagearDataPackName("EY"));

        String[] flagIds = {ExagearMethods.EXAGEAR_TABLE_CRV5_ID, ExagearMethods.EXAGEAR_TABLE_ED_ID, ExagearMethods.EXAGEAR_TABLE_ET_ID, ExagearMethods.EXAGEAR_TABLE_EX_ID};
        String[] versionIds = {ExagearMethods.EXAGEAR_TABLE_CRV5_VERSION_ID, ExagearMethods.EXAGEAR_TABLE_ED_VERSION_ID, ExagearMethods.EXAGEAR_TABLE_ET_VERSION_ID, ExagearMethods.EXAGEAR_TABLE_EX_VERSION_ID};
        // Each pass sets one more key, so after pass i keys 0 to i read true and "v"+j and the
        // rest read false and "0". For example, at i = 1, ET still reads "0".
        for (int i = 0; i < KEYS.length; i++) {
            methods.updateExagearTableById(flagIds[i], true);
            methods.updateExagearTableById(versionIds[i], "v" + i);
            for (int j = 0; j < KEYS.length; j++) {
                assertEquals(j <= i, methods.getExagearTable(KEYS[j]));
                assertEquals(j <= i ? "v" + j : "0", methods.getExagearTableToString(KEYS[j] + "_version"));
            }
        }
        // The string reader returns the flag as text, the boolean reader gives false for a version
        // row, and an unknown key gives null.
        assertEquals("true", methods.getExagearTableToString("ED"));
        assertFalse(methods.getExagearTable("ED_version"));
        assertNull(methods.getExagearTableToString("EY"));
    }

    @Test
    public void formatSizeNameAndMail() {
        // Each unit is 1024 times the last: 1536 / 1024 = 1.5 gives 1.50KB, while plain bytes keep
        // one decimal, as in 512.0B.
        assertEquals("512.0B", PublicMethods.getFormatSize(512));
        assertEquals("1.50KB", PublicMethods.getFormatSize(1536));
        assertEquals("2.25MB", PublicMethods.getFormatSize(2.25 * 1024 * 1024));
        assertEquals("1.00GB", PublicMethods.getFormatSize(1024L * 1024 * 1024));
        assertEquals("2.00TB", PublicMethods.getFormatSize(2.0 * 1024 * 1024 * 1024 * 1024));
        // Returns the text after the last dot, so game.tar.gz gives gz and a name with no dot
        // gives an empty string.
        assertEquals("gz", PublicMethods.getFormatName("/sdcard/a.b/game.tar.gz"));
        assertEquals("", PublicMethods.getFormatName("README"));
        // Surrounding spaces are ignored, but the name must end exactly in .msj.
        assertTrue(PublicMethods.isMSJ(" /sdcard/ED.msj "));
        assertFalse(PublicMethods.isMSJ("/sdcard/ED.msjx"));
        assertTrue(PublicMethods.isEmailTrue("user@example.com"));
        assertTrue(PublicMethods.isEmailTrue("first.last+tag@mail.example.cn"));
        // Null, empty text, a missing domain, a domain with no dot and an inner space are all
        // refused.
        for (String bad : new String[]{null, "", "user@", "user@example", "us er@example.com"}) {
            assertFalse(bad, PublicMethods.isEmailTrue(bad));
        }
    }

    @Test
    public void realFilePathForFileAndFileProviderUris() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "ED.msj");
        Files.write(file.toPath(), "msj".getBytes(StandardCharsets.UTF_8));
        assertEquals(file.getPath(), PublicMethods.getRealFilePath(app, Uri.fromFile(file)));

        // A FileProvider Uri is resolved by copying its content into the external cache dir under
        // four digits plus the original name, for example 1234ED.msj.
        Uri content = FileProvider.getUriForFile(app, "studio.dorvibex.exagear.installer.fileprovider", file);
        File copy = new File(PublicMethods.getRealFilePath(app, content));
        assertEquals(app.getExternalCacheDir().getCanonicalPath(), copy.getParentFile().getCanonicalPath());
        assertTrue(copy.getName().matches("\\d{4}ED\\.msj"));
        assertEquals("msj", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    /** Runs unZipFile (or Unzip, the stream reader) and returns the failure, or null on success. */
    private static Exception unzip(File zip, File target, boolean stream) {
        // One-element arrays let the anonymous listener store results that the code after the wait
        // reads.
        Exception[] result = new Exception[1];
        boolean[] done = new boolean[1];
        ZipMethods.OnFinishListener listener = new ZipMethods.OnFinishListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(Exception e) {
                result[0] = e;
                done[0] = true;
            }

            @Override
            public void onProgress(String fileName) {
            }
        };
        if (stream) {
            new ZipMethods(listener).Unzip(zip.getPath(), target.getPath());
        } else {
            new ZipMethods(listener).unZipFile(zip.getPath(), target.getPath());
        }
        // Both methods report through the listener, so the helper waits for success or failure
        // before returning.
        TestSupport.waitFor(() -> done[0]);
        return result[0];
    }

    /**
     * Writes each entry's name as its content, so an extracted file can be checked against its own
     * path.
     */
    private static File zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void unzipKeepsEntriesInsideTarget() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File out = new File(sd, "out");
        File ok = zip(new File(sd, "ok.zip"), "a/", "a/b/c.txt", "top.txt");
        // Both extraction methods must rebuild nested folders and top-level files from the same
        // archive.
        for (File target : new File[]{out, new File(sd, "streamed")}) {
            assertNull(unzip(ok, target, target != out));
            assertEquals("a/b/c.txt", new String(Files.readAllBytes(new File(target, "a/b/c.txt").toPath()), StandardCharsets.UTF_8));
            assertTrue(new File(target, "top.txt").isFile());
        }

        // Each name climbs above the target with '..', directly or after a subfolder, as a folder
        // or a file. Extraction must fail with the outside-target message and create nothing
        // beside out.
        for (String entry : new String[]{"../evil/", "../out2/x", "a/../../evil/x"}) {
            Exception e = unzip(zip(new File(sd, "bad.zip"), entry), out, false);
            assertTrue(entry, e != null && e.getMessage().startsWith("Entry is outside of the target dir"));
        }
        assertFalse("nothing may be created outside the target", new File(sd, "evil").exists() || new File(sd, "out2").exists());
    }

    /** A cancel with no address request pending leaves the next download of the same object alone. */
    @Test
    public void cloudDownloadStartsAfterCancelWithNothingPending() throws Exception {
        TestSupport.login("user@example.com", "user123");
        OSSMethods oss = new OSSMethods(app);
        // Cancel runs with no address request pending, and the later download must still complete.
        oss.cancelBeforeDown();
        File[] finished = new File[1];
        oss.setDownListener(new OSSMethods.downURLListener() {
            public void onGetURLSuccess(String url) {}
            public void onNeedReLogin() {}
            public void onOverruns() {}
            public void onDownStart(String taskId, long completeSize, long totalSize) {}
            public void onDownProgress(String taskId, long completeSize, long totalSize, int progress) {}
            public void onDownPause(String taskId, long completeSize, long totalSize) {}
            public void onDownFinish(String taskId, File file) {
                finished[0] = file;
            }
            public void onFailure(String taskId, String error_msg) {}
        });
        oss.genTaskIdAndset();
        File apk = new File(app.getCacheDir(), "ED.apk");
        oss.startDownload("/ExaGear/ED/ED_1.0.1.apk", this, apk.getPath());
        TestSupport.waitFor(() -> finished[0] != null);
        // Only onDownFinish records a file, so getting the requested target shows the download
        // completed.
        assertEquals(apk, finished[0]);
    }

    @Test
    public void loginStateAndAdminLabel() {
        UserMethods user = new UserMethods(app);
        assertFalse(user.IsLogin());

        // Storing user info logs the user in, and an admin flag of "1" reads back as the admin
        // label.
        user.changUserInfo(app, "admin", "admin@example.com", "1", "1", "m1", "管理员", "男", "1990-01-01", "sig");
        assertTrue(user.IsLogin());
        assertEquals("管理员", new UserMethods(app).get(UserMethods.USER_ADMIN));

        // A second store replaces the first: user_data keeps one row, flag "0" reads as the user
        // label, and a newly loaded UserMethods sees id 2.
        user.changUserInfo(app, "user", "user@example.com", "0", "2", "m2", "小明", "女", "2000-06-15", "sig");
        UserMethods reloaded = new UserMethods(app);
        assertEquals("用户", reloaded.get(UserMethods.USER_ADMIN));
        assertEquals("2", reloaded.get(UserMethods.USER_ID));
        SQLiteDatabase db = new DBOpenHelper(app).getReadableDatabase();
        assertEquals(asList("1"), rows(db, "select count(*) from user_data"));
        db.close();
    }

    /**
     * %032x pads the digest to 32 hex digits, so leading zero bits are kept.
     */
    private static String hex(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    @Test
    public void md5OfStringAndFileAgree() throws Exception {
        int i = 0;
        // Tries s0, s1 and so on until a digest starts with 0, so the padding case is tested
        // beside "abc".
        while (!hex(("s" + i).getBytes()).startsWith("0")) {
            i++;
        }
        String zeroLead = "s" + i;
        for (String text : new String[]{"abc", zeroLead}) {
            File file = new File(app.getCacheDir(), text);
            Files.write(file.toPath(), text.getBytes());
            String expected = hex(text.getBytes());
            assertEquals(expected, Md5Utils.Md5(text));
            // Both the string digest and the file digest must equal the padded JDK digest.
            assertEquals(expected, Md5Utils.Md5(file));
        }
    }
}
