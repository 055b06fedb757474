/*
 * Static helpers for installing a bundled or downloaded APK. They check whether a package is
 * installed, find files on external storage, hand an APK to the system installer, download an APK
 * through DownloadManager and copy an asset tree to disk. silentDownLoad ends in openFile once the
 * broadcast for its own download id arrives. copyFolderFromAssets relies on
 * MainActivity.copySingle for each file. No state is shared between calls except the receiver that
 * silentDownLoad keeps registered until its download completes.
 */
package ssjj.sjpj.gameinstall;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Util {

    /**
     * Reports whether a package is installed by asking PackageManager for its ApplicationInfo. For
     * an unknown name the lookup throws NameNotFoundException, which becomes false.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the File for dir/name only when it exists on disk, otherwise null, so callers must
     * check for null before using it.
     */
    public static File fileIsExists(String dir, String name) {
        File file = new File(dir, name);
        return file.exists() ? file : null;
    }

    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 交给系统安装器，7.0 起经 FileProvider
     */
    public static void openFile(Context context, File file) {
        // NEW_TASK is needed because context may be an application context rather than an
        // activity, as when silentDownLoad calls this from its receiver.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            // The installer can read the content Uri only through this temporary grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        // This MIME type makes the system route the intent to its package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * BitmapFactory returns null when the data can't be decoded, and the stream is left open for
     * the caller to close.
     */
    public static Bitmap convertToBitmap(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }

    /**
     * 后台下载到公共 Download 目录，完成后交给安装器
     */
    public static void silentDownLoad(Context context, String url, final String fileName, String packageName) {
        // The application context outlives any activity that calls this, so the receiver stays
        // registered even if that activity finishes.
        final Context app = context.getApplicationContext();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file lands in the public Download directory under fileName, the same path the
        // receiver later passes to openFile.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id the receiver compares against, so completions of other downloads
        // are ignored.
        final long id = manager.enqueue(request);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
                    // Unregistering before opening the installer makes the prompt fire once per
                    // download.
                    app.unregisterReceiver(this);
                    openFile(app, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName));
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * 复制 assets 目录及其子目录到 destDir
     */
    public static void copyFolderFromAssets(Activity activity, Context context, String assetDir, String destDir) throws IOException {
        // Recurses over the asset tree. AssetManager.list returns child names, so an entry whose
        // own list is non-empty is treated as a directory, and an empty asset directory is handled
        // as a file.
        for (String name : context.getAssets().list(assetDir)) {
            String assetPath = assetDir + "/" + name;
            File dest = new File(destDir, name);
            if (context.getAssets().list(assetPath).length > 0) {
                copyFolderFromAssets(activity, context, assetPath, dest.getPath());
            } else {
                // Parent directories are created before each file copy so copySingle can write
                // under destDir even when it did not exist yet.
                dest.getParentFile().mkdirs();
                MainActivity.copySingle(context, assetPath, dest.getParent(), dest.getName());
            }
        }
    }
}
