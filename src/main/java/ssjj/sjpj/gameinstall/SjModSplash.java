/*
 * Shows a full-screen image for three seconds, then launches another app's activity named by
 * manifest metadata. onCreate reads package_name and enter_name, builds the image screen, asks for
 * storage permission on Android 6.0+, and schedules toActivity on a delayed Handler. Tapping the
 * image before then opens or fetches the game-center app instead.
 */
package ssjj.sjpj.gameinstall;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.InputStream;

public class SjModSplash extends Activity {
    /**
     * Target package and activity class names, set by getAndroidMani before the delayed launch
     * reads them.
     */
    String enterPackage;
    String enterActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which initBackground calls, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getAndroidMani();
        initBackground();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE

            };
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // The answer to this request is not handled here; the timed launch below runs
                    // whatever the user chooses.
                    ActivityCompat.requestPermissions(this, permissions, 1);
                }
            }
        }

        // Posts the launch on the main thread after 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toActivity(new String[]{enterPackage, enterActivity});
                finish();
            }
        }, 3000);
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
        InputStream backStream = getClass().getResourceAsStream("/assets/ssjjbox.jpg");
        Bitmap bitmap = Util.convertToBitmap(backStream);
        backImg.setImageBitmap(bitmap);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables further taps, so a quick second tap cannot start the app or the
                // download twice.
                backImg.setClickable(false);
                if (Util.checkApkExist(SjModSplash.this, "com.m4399.gamecenter")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
                    startActivity(intent);
                } else {
                    File file = Util.fileIsExists("sdcard/Download", "4399GameBox.apk");
                    if (file == null) {
                        Util.silentDownLoad(SjModSplash.this, "http://www.4399.cn/r/jingmo", "4399GameBox.apk", "com.m4399.gamecenter");
                    } else {
                        Util.openFile(SjModSplash.this, file);
                    }
                }
            }
        });
        root.addView(backImg, rootParams);
        setContentView(root);
    }

    /**
     * Reads this activity's own meta-data; both strings must be set before the 3000 ms timer
     * fires.
     */
    public void getAndroidMani() {
        ActivityInfo info = null;
        try {
            info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        enterPackage = info.metaData.getString("package_name");
        enterActivity = info.metaData.getString("enter_name");
    }

    /**
     * Builds an explicit launcher intent with component[0] as the package and component[1] as the
     * class name. FLAG_ACTIVITY_NEW_TASK starts it in its own task, and then this activity
     * finishes.
     */
    public void toActivity(String[] component) {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName(component[0], component[1]));

        intent.setAction(Intent.ACTION_MAIN);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);

        finish();
    }
}
