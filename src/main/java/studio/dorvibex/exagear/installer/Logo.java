/*
 * Splash screen that first obtains storage read and write permission, then starts a countdown and,
 * alongside it, a chain of three steps: an update-check POST, a scan of the installed ExaGear
 * variants written into a local table, and a re-login POST using the stored uid and muuss. The
 * timer and the load chain meet through the Is_Load_OK and Is_Timing_OK flags. Whichever side
 * finishes last opens MainActivity with an ISLOGIN extra, plus ISCODEERROR on some paths, and
 * finishes this activity. The countdown starts only once permission is held, so nothing loads
 * before that.
 */
package studio.dorvibex.exagear.installer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.tsy.sdk.myokhttp.response.JsonResponseHandler;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import studio.dorvibex.exagear.installer.Methods.ExagearMethods;
import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.ThemeMethods;
import studio.dorvibex.exagear.installer.Methods.UserMethods;

public class Logo extends AppCompatActivity implements EasyPermissions.PermissionCallbacks{

    private Handler mHandler;
    private Runnable mRunnale;

    /**
     * Set by the load chain when the login outcome is known before the timer reached Time == 1;
     * the timer reads it at that tick to decide whether to navigate itself.
     */
    private boolean Is_Load_OK = false;
    /**
     * Set by the timer at Time == 1; once true, every outcome of the load chain navigates
     * immediately instead of only recording its result.
     */
    private boolean Is_Timing_OK = false;
    /**
     * Login result that is forwarded to MainActivity only when the timer performs the navigation.
     */
    private boolean Is_Login = false;
    /**
     * Becomes true only when the server answers with a non-zero code; network failures and a
     * missing stored user leave it false.
     */
    private boolean Is_Code_Error = false;

    /**
     * Countdown ticks. Each run decrements before testing, so from 4 the runs at about 0 s, 1 s, 2
     * s and 3 s see 3, 2, 1 and 0.
     */
    private int Time = 4;

    /**
     * Both permissions are checked together; the flow goes on only when both are granted.
     */
    private String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme and requestWindowFeature both come before setContentView, because window
        // features cannot be requested once content has been added.
        new ThemeMethods(Logo.this).setTheme_NoBar();
        //去掉Activity上面的状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.logo);

        mHandler = new Handler();
        //定时
        mRunnale = new Runnable() {
            @Override
            public void run() {
                Time--;

                // Time == 1 marks the minimum display time. If loading has already finished,
                // navigate with the stored flags now; otherwise the load chain navigates when it
                // completes, because it sees Is_Timing_OK.
                if (Time == 1) {
                    //设置计时完毕
                    Is_Timing_OK = true;
                    //如果数据加载完成则去掉回调，跳转
                    if(Is_Load_OK) {
                        //去除回调
                        mHandler.removeCallbacks(mRunnale);
                        Intent i = new Intent(Logo.this,MainActivity.class);
                        i.putExtra("ISLOGIN",Is_Login);
                        i.putExtra("ISCODEERROR",Is_Code_Error);
                        startActivity(i);
                        finish();
                    }
                }

                // At Time == 0 the tick stops rescheduling, so any later navigation comes from the
                // load chain.
                if(Time == 0) {
                    //3秒后加载没完成，显示加载中
                    if(!Is_Load_OK) {
                        findViewById(R.id.logo_loading_progress).setVisibility(View.VISIBLE);
                        //如果加载没成功，去除回调
                        mHandler.removeCallbacks(mRunnale);
                    }
                }else{
                    //如果计时不为零重新回调
                    mHandler.postDelayed(mRunnale,1000);
                }
            }
        };

        // Either continues straight to onPremissionBack or starts the permission request, whose
        // outcome returns through the callbacks below.
        methodRequiresTwoPermission();//申请权限

        ((TextView)findViewById(R.id.logo_copyright_text)).setText("Copyright © 2016-"+
                Calendar.getInstance().get(Calendar.YEAR)+" Example Team");
    }

    /**
     * Common continuation once permission is confirmed, reached from methodRequiresTwoPermission
     * or onActivityResult; it starts the timer and the load chain together.
     */
    private void onPremissionBack(){
        mHandler.post(mRunnale);

        updateAPP();//检查更新

    }

    /**
     * Posts the current version name and package name. A reply whose code is "203" marks an update
     * as available and keeps the whole JSON in the application object. Any other reply, a reply
     * without a code, or a network failure still moves on to next(), so the update check never
     * stops startup.
     */
    private void updateAPP(){

        //POST
        Map<String, String> map = new TreeMap<>();
        map.put("version", PublicMethods.getVersionName(Logo.this));
        map.put("package", getPackageName());
        InstallerApplication.getInstance().getMyOkHttp().post()
                .url(getResources().getString(R.string.api_update))
                .params(map)
                .tag(Logo.this)
                .enqueue(new JsonResponseHandler() {
                             @Override
                             public void onSuccess(int statusCode, JSONObject json) {
                                 try {
                                     if(json.getString("code").equals("203")){
                                         //有新版本
                                         InstallerApplication.getInstance().setUpdateStatus(true);
                                         InstallerApplication.getInstance().setUpdateJSON(json);
                                     }
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                                 Logo.this.next();
                             }

                             @Override
                             public void onFailure(int statusCode, String error_msg) {
                                 Logo.this.next();
                             }
                         }
                );
    }

    /**
     * Second step of the load chain: syncs the ExaGear table first, then validates the stored
     * login.
     */
    private void next(){
        //检查ExaGear版本
        ExagearMethods exagearMethods = new ExagearMethods(this);

        // Each variant owns a status row and a name row: CRV5 uses _id=1 and _id=5, ED uses 2 and
        // 6, ET uses 3 and 7, EX uses 4 and 8.
        String synCRV5 = exagearMethods.getCRV5Name();
        String synEd = exagearMethods.getEDName();
        String synET = exagearMethods.getETName();
        String synEX = exagearMethods.getEXName();

        // Null sets status false and name "0". An empty string leaves both rows untouched. Any
        // other value sets status true and stores the trimmed name, so " abc " is saved as "abc".
        if (synCRV5 == null) {
            exagearMethods.updateExagearTableById("_id=1", false);
            exagearMethods.updateExagearTableById("_id=5", "0");
        } else {
            if (!synCRV5.equals("")) {
                exagearMethods.updateExagearTableById("_id=1", true);

                exagearMethods.updateExagearTableById("_id=5", synCRV5.trim());
            }
        }

        if (synEd == null) {
            exagearMethods.updateExagearTableById("_id=2", false);
            exagearMethods.updateExagearTableById("_id=6", "0");
        } else {
            if (!synEd.equals("")) {
                exagearMethods.updateExagearTableById("_id=2", true);

                exagearMethods.updateExagearTableById("_id=6", synEd.trim());
            }
        }

        if (synET == null) {
            exagearMethods.updateExagearTableById("_id=3", false);
            exagearMethods.updateExagearTableById("_id=7", "0");
        } else {
            if (!synET.equals("")) {
                exagearMethods.updateExagearTableById("_id=3", true);

                exagearMethods.updateExagearTableById("_id=7", synET.trim());
            }
        }

        if (synEX == null) {
            exagearMethods.updateExagearTableById("_id=4", false);
            exagearMethods.updateExagearTableById("_id=8", "0");
        } else {
            if (!synEX.equals("")) {
                exagearMethods.updateExagearTableById("_id=4", true);
                exagearMethods.updateExagearTableById("_id=8", synEX.trim());
            }
        }

        //检查并验证登录
        if (!PublicMethods.IfTableIsNull(this, "user_data")) {
            // A non-empty user_data table means an earlier login; its stored uid and muuss are
            // posted to the login endpoint to check that the session is still valid.
            final String uid = PublicMethods.getSQLVariableString(this, "user_data", null, null, "uid");
            String muuss = PublicMethods.getSQLVariableString(this, "user_data", null, null, "muuss");

            // POST
            Map<String, String> map = new TreeMap<>();
            map.put("uid", uid);
            map.put("muuss", muuss);
            InstallerApplication.getInstance().getMyOkHttp().post()
                    .url(getResources().getString(R.string.api_login_muuss))
                    .params(map)
                    .tag(Logo.this)
                    .enqueue(new JsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject json) {
                            // Every HTTP success is passed on; chenggong decides from the code
                            // field whether the login holds.
                            Logo.this.chenggong(json);
                        }

                        @Override
                        public void onFailure(int statusCode, String error_msg) {

                            // A network failure counts as logged out without a code error, so
                            // ISCODEERROR stays unset here.
                            if(Logo.this.Is_Timing_OK){
                                //定时器到时
                                //去除回调
                                Logo.this.mHandler.removeCallbacks(mRunnale);
                                Intent i = new Intent(Logo.this,MainActivity.class);
                                i.putExtra("ISLOGIN",false);
                                startActivity(i);
                                finish();
                            }else{
                                //设置加载完毕
                                Logo.this.Is_Load_OK = true;
                                Logo.this.Is_Login = false;
                            }
                        }
                    });

        } else {
            //上次没登陆过
            this.onFailure();
        }
    }

    /**
     * Handles the login reply. Code 0 means the session is valid. user_info arrives as a string
     * holding JSON, so it is parsed a second time before its fields are read.
     */
    private void chenggong(JSONObject json){

        try {
            if (Integer.parseInt(json.getString("code")) == 0) {
                //Code 为 0,登录成功
                String m = json.getString("user_info");
                JSONObject user = new JSONObject(m);
                String UID = user.getString("id");
                String Name = user.getString("name");
                String Email = user.getString("email");
                String MUUSS = user.getString("muuss");
                String is_admin = user.getString("is_admin");

                String nickname = user.getString("nickname");
                String sex = user.getString("sex");
                String birthday = user.getString("birthday");
                String signature = user.getString("signature");

                // The returned profile is stored locally before success is signalled, so
                // MainActivity sees the updated user data.
                new UserMethods(Logo.this).changUserInfo(Logo.this,
                        Name, Email,
                        is_admin, UID, MUUSS, nickname, sex, birthday, signature);

                this.onSuccess();
            } else {
                //用户未登录
                if(Is_Timing_OK){
                    //定时器到时
                    //去除回调
                    mHandler.removeCallbacks(mRunnale);
                    // Non-zero code: the server rejected the stored credentials, so MainActivity
                    // receives ISLOGIN false together with ISCODEERROR true.
                    Intent i = new Intent(Logo.this,MainActivity.class);
                    i.putExtra("ISLOGIN",false);
                    i.putExtra("ISCODEERROR",true);
                    startActivity(i);
                    finish();
                }else{
                    //设置加载完毕
                    Is_Load_OK = true;
                    Is_Login = false;
                    Is_Code_Error = true;
                }

            }
        } catch (JSONException e) {
            // A missing field anywhere in the reply falls back to the logged-out outcome.
            e.printStackTrace();
            this.onFailure();
        }

    }

    /**
     * Valid-login outcome: navigate now if the timer has already passed Time == 1, otherwise
     * record the result for the timer to use.
     */
    private void onSuccess(){
        if(Is_Timing_OK){
            //定时器到时
            //去除回调
            mHandler.removeCallbacks(mRunnale);
            Intent i = new Intent(Logo.this,MainActivity.class);
            i.putExtra("ISLOGIN",true);
            startActivity(i);
            finish();
        }else{
            //设置加载完毕
            Is_Login = true;
            Is_Load_OK = true;
        }
    }

    /**
     * Logged-out outcome, used when no user is stored or the reply cannot be read.
     */
    private void onFailure(){
        if(Is_Timing_OK){
            //定时器到时
            //去除回调
            mHandler.removeCallbacks(mRunnale);
            Intent i = new Intent(Logo.this,MainActivity.class);
            i.putExtra("ISLOGIN",false);
            startActivity(i);
            finish();
        }else{
            //设置加载完毕
            Is_Load_OK = true;
            Is_Login = false;
        }
    }

    /**
     * Request code 233 links this annotation to the requestPermissions call below, so
     * EasyPermissions runs this method again once every permission in perms is granted.
     */
    @AfterPermissionGranted(233)
    private void methodRequiresTwoPermission() {
        if (EasyPermissions.hasPermissions(this, perms)) {
            Logo.this.onPremissionBack();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "ExaTool需要“读写储存空间”的权限以修改ExaGear的相关文件，请允许权限申请", 233, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the raw result to EasyPermissions, which dispatches it to the granted and denied
        // callbacks and to the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 全部权限通过后由 @AfterPermissionGranted(233) 的方法继续，这里不再重复启动
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // This dialog opens the system settings, and the return comes through
            // onActivityResult. When the denial is not permanent, nothing further happens and the
            // timer never starts.
            new AppSettingsDialog.Builder(this)
                    .setPositiveButton("同意")
                    .setNegativeButton("取消")
                    .setTitle("权限申请")
                    .setRationale("软件需要权限才可以正常运行(这很重要)\n请点击同意来打开权限管理，并勾选读写储存选项")
                    .build()
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from the settings screen: the permissions are checked again, and the app either
        // resumes startup or shows a message and closes.
        if(requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if(EasyPermissions.hasPermissions(this,perms)){
                Logo.this.onPremissionBack();
            }else{
                Toast.makeText(this
                        ,"缺少必要权限，软件无法正常运行，请重新打开程序并同意权限请求"
                        ,Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
