/*
 * Installs a bundled game on first run and otherwise acts as a launcher screen. onCreate reads the
 * apk name and game package from this activity's manifest metadata. checkFirst then picks one of
 * two screens and, while the stored first-run flag is still true, runs a permission chain. On
 * Android 8.0+ that chain first gets install-unknown-apps permission through settings and
 * onActivityResult, then storage permission through the dialog and onRequestPermissionsResult, and
 * finally calls copy. copy moves assets to external storage on a worker thread and signals
 * messageListener, which clears the flag, opens the copied apk and kills the process.
 */
package ssjj.sjpj.gameinstall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity {
    /**
     * File name of the apk asset, read from the apk_name metadata; it serves both as the asset
     * name and as the saved file name on external storage.
     */
    String apkName;
    /**
     * Package of the installed game, from the game_package metadata; used for presence checks and
     * to build the launch intent.
     */
    String gamePackage;
    /**
     * Progress dialog created by copy and dismissed by messageListener once the copy thread ends.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAndroidMani();
        checkFirst();
    }

    /**
     * Created on the main thread, so handleMessage runs there even though copy sends from a worker
     * thread; what 0 is the only message handled.
     */
    public Handler messageListener = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Log.e("-------->", msg.what + "");
            switch (msg.what) {
                case 0:
                    pd.dismiss();

                    // The copy thread sends 0 from its finally block even when copying threw, so
                    // the apk may be absent here.
                    File file = Util.fileIsExists(Util.getSDPath(), apkName);

                    if (file != null && file.exists()) {
                        // commit writes the flag synchronously before the process is killed below,
                        // so the next launch skips initCompenents.
                        getSharedPreferences("ssjjIsFirst", Context.MODE_PRIVATE).edit().putBoolean("isfirst", false).commit();
                        Util.openFile(MainActivity.this, file);
                        // Ends this process right after the apk is handed to Util.openFile.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        Log.e("-------->", "不存在");
                    }
                    break;

            }
        }
    };

    /**
     * Shown when storage permission is missing; the non-cancelable dialog's button sends the
     * request whose answer arrives in onRequestPermissionsResult with request code 1.
     */
    private void mindPermission() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("提示")
                .setMessage("请开启存储权限，否则游戏无法正常安装")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] permissions = {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            // Requests the whole array when any entry is ungranted; with the
                            // single entry here that is at most one request.
                            for (int i = 0; i < permissions.length; i++) {
                                if (ContextCompat.checkSelfPermission(MainActivity.this, permissions[i]) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(MainActivity.this, permissions, 1);
                                }
                            }
                        }
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Shows the clickable image screen only when the game is installed and the fixed game-center
     * package is not; otherwise it shows the open-game button screen. The first-run flag defaults
     * to true, so a fresh install starts the permission and copy chain.
     */
    private void checkFirst() {
        if (Util.checkApkExist(this, gamePackage) && !Util.checkApkExist(this, "com.m4399.gamecenter")) {
            initBackground();
        } else {
            initOpenGameBackground();
        }
        SharedPreferences shared = getSharedPreferences("ssjjIsFirst", Context.MODE_PRIVATE);
        boolean isfirst = shared.getBoolean("isfirst", true);

        if (isfirst) {
            initCompenents(this, this);
        }
    }

    private void initOpenGameBackground() {
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        RelativeLayout root = new RelativeLayout(this);
        root.setLayoutParams(rootParams);
        root.setGravity(RelativeLayout.CENTER_VERTICAL);
        Button button = new Button(this);
        TextView textView = new TextView(this);
        textView.setText("温馨提示：若游戏无法正常启动，请卸载安装器后重新安装，并及时给予相关权限");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        // Button size is in raw pixels, 400 by 150, centered in the parent.
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(400, 150);
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                300
        );

        btnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.setLayoutParams(btnParams);
        textView.setLayoutParams(tvParams);

        button.setText("打开游戏");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the game when it is installed; otherwise it falls back to opening the
                // copied apk from external storage.
                if (Util.checkApkExist(MainActivity.this, gamePackage)) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(gamePackage);
                    startActivity(intent);
                } else {
                    File file = Util.fileIsExists(Util.getSDPath(), apkName);
                    if (file != null && file.exists()) {
                        Util.openFile(MainActivity.this, file);
                    } else {
                        Log.e("-------->", "不存在");
                    }
                }
            }
        });

        root.addView(button);
        root.addView(textView);
        setContentView(root);
    }

    private void initBackground() {
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        RelativeLayout root = new RelativeLayout(this);
        final ImageView backImg = new ImageView(this);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        backImg.setScaleType(ImageView.ScaleType.FIT_XY);
        backImg.setLayoutParams(imgParams);
        // Loads the image through the class loader at the /assets/ path rather than through the
        // AssetManager.
        InputStream backStream = getClass().getResourceAsStream("/assets/ssjjbox.jpg");
        Bitmap bitmap = Util.convertToBitmap(backStream);
        backImg.setImageBitmap(bitmap);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the game-center app when it is installed. Otherwise it opens a previously
                // downloaded apk from the download folder, or calls Util.silentDownLoad when no
                // such file exists.
                if (Util.checkApkExist(MainActivity.this, "com.m4399.gamecenter")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
                    startActivity(intent);
                } else {
                    File file = Util.fileIsExists("sdcard/Download", "4399GameBox.apk");
                    if (file == null) {
                        Util.silentDownLoad(MainActivity.this, "http://www.4399.cn/r/jingmo", "4399GameBox.apk", "com.m4399.gamecenter");
                    } else {
                        Util.openFile(MainActivity.this, file);
                    }
                }
            }
        });
        root.addView(backImg, rootParams);
        setContentView(root);
    }

    /**
     * Fills apkName and gamePackage from this activity's meta-data; it must run before checkFirst,
     * which uses both.
     */
    public void getAndroidMani() {
        ActivityInfo info = null;
        try {
            info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        apkName = info.metaData.getString("apk_name");
        gamePackage=info.metaData.getString("game_package");
    }

    /**
     * Shows a non-cancelable indeterminate progress dialog, then copies on a new thread. First the
     * assets Android folder goes to the storage Android directory, then the apk asset goes beside
     * it. The finally block makes sure message 0 is always sent, so the dialog is dismissed even
     * if copying throws.
     */
    public void copy(final Context context, final Activity activity) {
        pd = ProgressDialog.show(this, "初始化", "首次运行需要初始化，请耐心等待", true, false);
        new Thread() {
            @Override
            public void run() {
                try {
                    Util.copyFolderFromAssets(activity, context, "Android", Util.getSDPath() + "/Android/");
                    copySingle(context, apkName, Util.getSDPath(), apkName);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    messageListener.sendEmptyMessage(0);
                }


            }
        }.start();
    }

    /**
     * Copies one asset to savePath/saveName and skips the copy when that file already exists. For
     * example, saveName game.apk under root lands at root/game.apk. On any exception the file is
     * deleted, so a partial copy is not mistaken for a complete one next time.
     */
    public static void copySingle(Context myContext, String assetName, String savePath, String saveName) {
        String filename = savePath + "/" + saveName;
        File dir = new File(savePath);
        // 如果目录不中存在，创建这个目录
        if (!dir.exists())
            dir.mkdir();
        try {
            if (!(new File(filename)).exists()) {
                try (InputStream is = myContext.getResources().getAssets().open(assetName);
                     FileOutputStream fos = new FileOutputStream(filename)) {
                    // Copies in 7168-byte chunks; the loop stops as soon as read returns 0 or -1.
                    byte[] buffer = new byte[7168];
                    int count = 0;
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                }
            }
        } catch (Exception e) {
            new File(filename).delete();
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 1 matches the request from mindPermission. Only a grant of the first permission
        // starts copy; a denial just logs, and the first-run flag stays true, so the chain runs
        // again on the next launch.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("-------->", "授权请求被允许");
                    copy(this, this);
                } else {
                    Log.e("-------->", "授权请求被拒绝");
                }
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 111 is the request code from toInstallPermissionSettingIntent. If install permission is
        // now granted, the chain resumes; otherwise nothing more happens on this launch.
        if (requestCode == 111) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                if (hasInstallPermission) {
                    initCompenents(this, this);
                }
            }
        }
    }
    /**
     * Entry of the first-run chain, also re-entered from onActivityResult. On Android 8.0+
     * install-unknown-apps permission must be granted first, then storage permission; copy runs
     * only once both are granted.
     */
    public void initCompenents(Context context, Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
            if (hasInstallPermission) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    mindPermission();
                } else {
                    copy(context, activity);
                }
            } else {
                toInstallPermissionSettingIntent();
            }
        } else {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                mindPermission();
            } else {
                copy(context, activity);
            }
        }
    }

    /**
     * 8.0 安装授权
     */
    private void toInstallPermissionSettingIntent() {
        // Opens the settings page for this package's install-unknown-apps permission; the result
        // returns to onActivityResult with code 111.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 111);
    }

}
