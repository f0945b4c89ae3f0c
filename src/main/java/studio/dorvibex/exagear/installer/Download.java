/*
 * Shows a screen whose toolbar back arrow closes it, and which listens to the application-wide
 * download manager only while it is in the foreground. The listener is attached in onResume and
 * detached in onPause, and only its progress callback does anything, queuing a throttling message
 * on a main-looper Handler.
 */
package studio.dorvibex.exagear.installer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tsy.sdk.myokhttp.download_mgr.DownloadMgr;
import com.tsy.sdk.myokhttp.download_mgr.DownloadTaskListener;

import java.io.File;

import studio.dorvibex.exagear.installer.Methods.ThemeMethods;

public class Download extends AppCompatActivity {
	private DownloadMgr mDownloadMgr;
    private DownloadTaskListener mDownloadTaskListener;
	private Handler mHandler;

	/**
	 * Never assigned, so it holds 0 and serves as the what code of the throttling message.
	 */
	private int MSG_DELAY_NOTIFICAION;

	public void onResume() {
		super.onResume();

		this.mHandler = new Handler(Looper.getMainLooper());
		this.mDownloadTaskListener = new DownloadTaskListener() {
			public void onStart(String taskId, long completeSize, long totalSize) {
			}

			public void onPause(String taskId, long completeSize, long totalSize) {
			}

			public void onProgress(String taskId, final long completeSize, final long totalSize) {
				// Keeps at most one message pending: progress events that arrive while one is
				// still queued within its 300 ms delay are dropped, so a burst of callbacks
				// collapses to a single message.
				if (!Download.this.mHandler.hasMessages(Download.this.MSG_DELAY_NOTIFICAION)) {
					Message msg = new Message();
					msg.what = Download.this.MSG_DELAY_NOTIFICAION;
					Download.this.mHandler.sendMessageDelayed(msg, 300);
				}

			}

			public void onFinish(String taskId, File downloadFile) {
			}

			public void onFailure(String taskId, String msg) {

			}
		};
		// The manager is shared through the application object, so the listener added here must be
		// removed again in onPause to keep it from outliving this screen's foreground time.
		this.mDownloadMgr = InstallerApplication.getInstance().getDownloadMgr();
		this.mDownloadMgr.addListener(this.mDownloadTaskListener);
	}

	public void onCreate(Bundle savedInstanceState) {
		ThemeMethods mthemeMethods = new ThemeMethods(this);
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick it up.
		mthemeMethods.setTheme_NoBar();
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.download);

		Toolbar toolbar = this.findViewById(R.id.download_toolbar);
		this.setSupportActionBar(toolbar);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Returning false leaves every menu item click unhandled here.
				return false;
			}
		});
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Download.this.finish();
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.download_toolbar_menu, menu);
		return true;
	}

	public void onPause() {
		this.mDownloadMgr.removeListener(this.mDownloadTaskListener);
		this.mDownloadTaskListener = null;
		super.onPause();
	}
}
