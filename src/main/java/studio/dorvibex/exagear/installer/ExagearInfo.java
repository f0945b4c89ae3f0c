package studio.dorvibex.exagear.installer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.RootMethods;
import studio.dorvibex.exagear.installer.Methods.ThemeMethods;

/**
 * Shows one installed variant. Ends with result code 100 once the package has been uninstalled.
 */
public class ExagearInfo extends AppCompatActivity {

    public static final int RESULT_UNINSTALLED = 100;
    private static final int REQUESTCODE_UNINSTALL = 1;
    private String PackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new ThemeMethods(this).setTheme_NoBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exagearinfo);

        Toolbar toolbar = findViewById(R.id.exagearinfo_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        PackageName = getIntent().getStringExtra("packageName");
        String label = getIntent().getStringExtra("Exagear");
        setTitle(label);

        PackageInfo packageInfo = PublicMethods.getPackageInfo(this, PackageName);
        ((ImageView) findViewById(R.id.exagearinfo_icon)).setImageDrawable(PublicMethods.getAppIcon(this, PackageName));
        ((TextView) findViewById(R.id.exagearinfo_name)).setText(label);
        ((TextView) findViewById(R.id.exagearinfo_version)).setText("版本：" + (packageInfo == null ? "未安装" : packageInfo.versionName));
        ((TextView) findViewById(R.id.exagearinfo_package)).setText("包名：" + PackageName);

        findViewById(R.id.exagearinfo_launch).setOnClickListener(v -> PublicMethods.StartActivityForPackageName(this, PackageName));
        findViewById(R.id.exagearinfo_uninstall).setOnClickListener(v -> uninstall());
    }

    private void uninstall() {
        RootMethods mRootMethods = new RootMethods(this);
        if (!mRootMethods.getROOTMode()) {
            startActivityForResult(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + PackageName)), REQUESTCODE_UNINSTALL);
            return;
        }
        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("请稍后");
        mProgressDialog.setMessage("正在卸载中……");
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnKeyListener(PublicMethods.getDialogKeyListener());
        mRootMethods.UninstallAPKByROOT(PackageName, new RootMethods.onUninstallListener() {
            @Override
            public void onStart() {
                mProgressDialog.show();
            }

            @Override
            public void onSuccess() {
                mProgressDialog.cancel();
                Toast.makeText(ExagearInfo.this, "卸载成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_UNINSTALLED);
                finish();
            }

            @Override
            public void onFailure(String PackagePath, Exception ex) {
                mProgressDialog.cancel();
                Toast.makeText(ExagearInfo.this, "卸载时发生错误：" + ex.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_UNINSTALL) {
            if (PublicMethods.IsInstallForPackageName(this, PackageName)) {
                Toast.makeText(this, "卸载未完成，软件仍在您的设备上", Toast.LENGTH_SHORT).show();
            } else {
                setResult(RESULT_UNINSTALLED);
                finish();
            }
        }
    }
}
