/*
 * Walks the user through downloading a recommended ExaGear package for a chosen variant and logs
 * each step to an on-screen console. onCreate maps the variant from the intent and the device API
 * level to a version, then asks for confirmation. Confirming schedules a runnable three seconds
 * later that checks login, registers callbacks with OSSMethods and starts the download to local
 * storage. install_status records whether that runnable has run or an error occurred, and
 * cancelInstall uses it to decide what to tear down. Each delayed shutdown goes through a
 * two-second finish with RESULT_CANCELED.
 */
package studio.dorvibex.exagear.installer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import studio.dorvibex.exagear.installer.Methods.OSSMethods;
import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.ThemeMethods;
import studio.dorvibex.exagear.installer.Methods.UserMethods;

public class InstallExagear extends AppCompatActivity {

	/**
	 * Intent extra key for the variant; getShouldInstallVersion recognizes CRV5, ED, ET and EX and
	 * must not receive null, since a switch on a null String throws NullPointerException.
	 */
	public static final String INTENT_VERSION = "version";
	private String should_install_version,install_version;
	private UserMethods mUserMethods;
	private OSSMethods mOSSMethods;
	/**
	 * Set only inside the delayed runnable and passed to cancelDownlaod when the user cancels
	 * while the status is 1.
	 */
	private String TaskId;

	// 0表示刚打开 1表示正在下载安装包 100表示发生错误
	private int install_status=0;

	private TextView consoleTextView;

	// runs the delayed start of the download; cancelInstall removes it
	private final Handler mDownHandler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		ThemeMethods mthemeMethods = new ThemeMethods(this);
		mthemeMethods.setTheme_NoBar();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installexagear);
		mOSSMethods = new OSSMethods(this);
		mUserMethods = new UserMethods(this);
		Toolbar toolbar = findViewById(R.id.installexagear_toolbar);
		this.setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InstallExagear.this);
				alertDialogBuilder.setTitle("提示");
				alertDialogBuilder.setMessage("您确定要取消安装吗？");
				alertDialogBuilder.setPositiveButton("取消", null);
				alertDialogBuilder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						InstallExagear.this.cancelInstall();
					}
				});
				Dialog alertDialog1 = alertDialogBuilder.create();
				alertDialog1.setCanceledOnTouchOutside(false);
				alertDialog1.setOnKeyListener(PublicMethods.getDialogKeyListener());
				alertDialog1.show();
			}
		});
		this.findViewById(R.id.installexagear_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InstallExagear.this.cancelInstall();
			}
		});
		install_version = getIntent().getStringExtra(INTENT_VERSION);
		should_install_version = this.getShouldInstallVersion();
		// An unrecognized variant leaves no version to offer, so the screen closes with
		// RESULT_CANCELED before the console view is even looked up.
		if(should_install_version == null){
			setResult(RESULT_CANCELED);
			Toast.makeText(this, "发生未知错误，请重试", Toast.LENGTH_SHORT).show();
			finish();
		}else {
			consoleTextView = findViewById(R.id.installexagear_console_text);
			addTexttoConsole("您的设备Android版本为：" + Build.VERSION.RELEASE + "（API版本：" + Build.VERSION.SDK + "）");
			addTexttoConsole("您选择安装的版本为：ExaGear " + install_version);
			showIsInstallDialog(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					addTexttoConsole("注意：需要下载5M左右的安装包");
					addTexttoConsole("下载任务将会在3秒钟之后开始，如需取消下载，请按下方的“取消”键");
					startDownAPKAfterThreeSecond();
				}
			});
			// RESULT_OK is set while the confirmation dialog is still open; any later cancel or
			// failure path overwrites it with RESULT_CANCELED.
			setResult(RESULT_OK);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("提示");
			alertDialogBuilder.setMessage("您确定要取消安装吗？");
			alertDialogBuilder.setPositiveButton("取消", null);
			alertDialogBuilder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					InstallExagear.this.cancelInstall();
				}
			});
			Dialog alertDialog1 = alertDialogBuilder.create();
			alertDialog1.setCanceledOnTouchOutside(false);
			alertDialog1.show();
			// Consuming the back key keeps the activity open, so it closes only if the user
			// confirms in the dialog.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**************私有方法**************/
	private void cancelInstall() {
		setResult(RESULT_CANCELED);
		addTexttoConsole("已取消任务");
		// Only 0, 1 and 100 are ever assigned, so every status has a branch, and all three end
		// with the delayed finish.
		switch (install_status) {
			case 0:
				// the download has not been started yet: drop the pending start
				mDownHandler.removeCallbacksAndMessages(null);
				finishAfterTwoSecond();
				break;
			case 1:
				// TaskId is only assigned in the delayed runnable, after install_status becomes 1.
				// Before the download address arrives there is no task yet, so its start is skipped.
				mOSSMethods.cancelBeforeDown();
				mOSSMethods.cancelDownlaod(TaskId);
				finishAfterTwoSecond();
				break;
			case 100:
				// After an error the failing callback has already scheduled its own finish, so
				// this adds a second one.
				finishAfterTwoSecond();
				break;
		}
	}

	//在控制台添加一条信息
	private  void addTexttoConsole(String text){
		// Appends with a leading newline, so the console text starts with a line break;
		// consoleTextView is assigned only in onCreate's success branch, so this must not be
		// called before that.
		consoleTextView.setText(consoleTextView.getText()+"\n"+text);
	}

	//显示是否安装对话框
	private void showIsInstallDialog(DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InstallExagear.this);
		alertDialogBuilder.setTitle("提示");
		alertDialogBuilder.setMessage("推荐安装ExaGear " + install_version + " V" + should_install_version + "版本\n按“确定”开始安装，"+
				"按“取消”关闭安装界面");
		alertDialogBuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining closes the screen at once, without the two-second delay used by the
				// other exits.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		alertDialogBuilder.setNeutralButton("确定", onClickListener);
		final Dialog alertDialog1 = alertDialogBuilder.create();
		alertDialog1.setCanceledOnTouchOutside(false);
		alertDialog1.setOnKeyListener(PublicMethods.getDialogKeyListener());
		alertDialog1.show();
	}

	//下载安装包
	private void startDownAPKAfterThreeSecond() {
		// Posting on mDownHandler rather than a fresh Handler is what lets cancelInstall remove
		// this start while the status is still 0.
		mDownHandler.postDelayed(new Runnable(){
			public void run() {
				// The status becomes 1 before the login check, so a cancel after this point takes
				// the status-1 branch even if no task was ever created.
				install_status=1;
				if(mUserMethods.IsLogin()) {
					// The listener is registered before startDownload so that callbacks for this
					// task reach the console and the status handling.
					mOSSMethods.setDownListener(new OSSMethods.downURLListener() {
						@Override
						public void onGetURLSuccess(String url) {
							addTexttoConsole("下载链接获取成功");
						}

						@Override
						public void onFailure(String taskId, String message) {
							addTexttoConsole("错误：下载链接获取失败，请关闭此界面后重新打开");
							addTexttoConsole("错误："+message);
							install_status=100;
							finishAfterTwoSecond();
						}

						@Override
						public void onDownStart(String taskId, long completeSize, long totalSize) {
							addTexttoConsole("开始下载安装包");
						}

						@Override
						public void onDownPause(String taskId, long completeSize, long totalSize) {

						}

						@Override
						public void onDownProgress(String taskId, long completeSize, long totalSize, int downLoadPercent) {
							addTexttoConsole("已下载："+String.valueOf(downLoadPercent));
						}

						@Override
						public void onDownFinish(String taskId, File downloadFile) {
							addTexttoConsole("安装包下载完成");
						}

						@Override
						public void onNeedReLogin() {
							addTexttoConsole("错误：请重新登录迷雾账号后重试");
							install_status=100;
							finishAfterTwoSecond();
						}

						@Override
						public void onOverruns() {
							addTexttoConsole("错误：今天的下载次数已用完，请明天再安装");
							install_status=100;
							finishAfterTwoSecond();
						}
					});
					TaskId = mOSSMethods.genTaskIdAndset();
					mOSSMethods.startDownload(getShouldInstallVersionPath(),this,
							getDownloadPath());
					addTexttoConsole("获取下载链接……");
				}else {
					// Without login the status stays 1 rather than 100, so a cancel now still
					// takes the status-1 branch.
					addTexttoConsole("错误：请登录迷雾账号之后重试");
					finishAfterTwoSecond();
				}
			}

		}, 3000);

	}

	//根据选择的游戏种类和当前的Android版本返回推荐版本的版本号
	private String getShouldInstallVersion(){
		switch (install_version){
			case "CRV5":
				// For CRV5, API below 21 gives 3.0.4, 21 through 25 gives 3.0.7 and above 25 gives
				// 3.1.9; API 23, for example, yields 3.0.7. The three ranges cover every API
				// level.
				if(Build.VERSION.SDK_INT<21){
					return "3.0.4";
				}else if(Build.VERSION.SDK_INT>=21&&Build.VERSION.SDK_INT<=25){
					return "3.0.7";
				}else if(Build.VERSION.SDK_INT>25){
					return "3.1.9";
				}
				break;
			case "ED":
				return "1.0.1";
			case "ET":
			case "EX":
				return "3.0.7";
		}
		// Any other variant falls through to null, which onCreate treats as an error.
		return null;
	}

	//组合成OSS存储文件地址路径返回
	private String getShouldInstallVersionPath(){
		// For CRV5 at 3.0.7 this gives /ExaGear/CRV5/CRV5_3.0.7.apk.
		return "/ExaGear/"+install_version+"/"+install_version+"_"+should_install_version+".apk";
	}

	//组合安装包下载到的本地路径并返回
	private String getDownloadPath(){
		// Uses the same file name as the remote path, placed under the Download folder of the
		// storage root that getSdcardPathWithMium returns.
		return PublicMethods.getSdcardPathWithMium() + "/Download/" +install_version+"_"+should_install_version+".apk";
	}

	//延迟2秒钟结束任务
	private void finishAfterTwoSecond() {
		addTexttoConsole("将会在2秒之后关闭此界面");
		// Each call creates its own Handler, so cancelInstall cannot remove these finishes, and
		// repeated calls each schedule one.
		Handler handler =new Handler();
		handler.postDelayed(new Runnable(){
			public void run() {
				setResult(RESULT_CANCELED);
				finish();
			}
		}, 2000);
	}
}
