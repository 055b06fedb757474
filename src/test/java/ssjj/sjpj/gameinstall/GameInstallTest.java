/*
 * Robolectric tests drive SjModSplash and MainActivity through their visible flows. These are the
 * splash promo and its timed hand-off, the promo and open-game taps on the main screen, and the
 * first-run path. That path asks for install and storage rights, copies assets on a background
 * thread, hands game.apk to the installer and kills the process. Shadows provide the package
 * manager, download manager, dialogs and permission results. Helpers install fake launchable
 * packages, mark the first run as done and pump the main looper until the copy finishes. Views are
 * read by position inside the content root, so the tests depend on each layout's child order.
 */
package ssjj.sjpj.gameinstall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameInstallTest {
    /**
     * Package names and APK file name that the app under test looks up; the assertions only pass
     * if they match the app's own values.
     */
    private static final String GAME = "com.example.game";
    private static final String GAME_CENTRE = "com.m4399.gamecenter";
    private static final String GAME_CENTRE_APK = "4399GameBox.apk";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with installs from unknown sources allowed, so MainActivity skips the
        // settings screen unless a test turns this off.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void splashShowsPromoAsksForStorageAndEntersInstallerAfter3s() {
        SjModSplash splash = buildActivity(SjModSplash.class).setup().get();
        assertNull(splash.getActionBar());
        assertNotNull(promo(splash).getDrawable());
        // Without storage granted, the splash requests it with request code 1. Robolectric records
        // that request as a started permission activity, which is why the next started intent
        // carries the request-permissions action.
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        // Idling 2900 ms and then 100 more pins the hand-off to 3 s: nothing has started before
        // that point, and the main-screen intent is there right after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), next.getComponent());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Comparing the whole flag set shows that NEW_TASK is the only flag the splash sets.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashTapDownloadsGameCentreThenHandsItToInstaller() {
        // With storage granted up front the splash never asks, so the tap goes straight to the
        // download.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SjModSplash splash = buildActivity(SjModSplash.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        ImageView promo = promo(splash);
        promo.performClick();
        // The promo becomes unclickable after one tap, so repeated taps can't enqueue the download
        // again.
        assertFalse(promo.isClickable());

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), GAME_CENTRE_APK);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("http", shadowOf(downloads.getRequest(0)).getUri().getScheme());
        assertEquals(apk.getPath(), shadowOf(downloads.getRequest(0)).getDestination().getPath());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Under the shadow the first enqueued request has id 0, so this broadcast matches the
        // receiver that silentDownLoad registered. Idling delivers the broadcast, and only then
        // does the installer intent appear.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertInstaller(shadowOf(app).getNextStartedActivity(), apk);
    }

    @Test
    public void promoScreenWhenOnlyGameInstalledTapOpensDownloadedApkElseGameCentre() throws IOException {
        // Marking the first run as done makes MainActivity show its promo screen instead of
        // copying.
        notFirstRun();
        install(GAME);
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        ImageView promo = promo(main);

        // The APK exists only while the click runs, which shows the file is checked at tap time.
        // Deleting it in finally keeps it from leaking into later tests.
        File apk = new File("sdcard/Download", GAME_CENTRE_APK);
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        try {
            promo.performClick();
        } finally {
            apk.delete();
        }
        assertInstaller(shadowOf(main).getNextStartedActivity(), apk);

        // Once the game centre package is installed, the same tap launches it instead of offering
        // the APK.
        install(GAME_CENTRE);
        promo.performClick();
        assertEquals(GAME_CENTRE, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void openGameButtonStartsGameElseCopiedApkElseNothing() throws IOException {
        notFirstRun();
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        ViewGroup screen = screen(main);
        Button button = (Button) screen.getChildAt(0);
        assertEquals("打开游戏", button.getText().toString());
        assertTrue(((TextView) screen.getChildAt(1)).getText().toString().startsWith("温馨提示"));

        // With the game neither installed nor present as game.apk on storage, the tap starts
        // nothing.
        button.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // An empty game.apk is enough for the tap to offer it to the installer, since only the
        // file's presence is checked.
        File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
        apk.createNewFile();
        button.performClick();
        assertInstaller(shadowOf(main).getNextStartedActivity(), apk);

        // The installed game takes priority over the APK file, which still exists.
        install(GAME);
        button.performClick();
        assertEquals(GAME, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void firstRunCopiesGameAndDataHandsApkToInstallerOnlyOnce() throws Exception {
        // Storage is granted here and installs are allowed from setUp, so creating the activity
        // goes straight to the copy behind a progress dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // awaitCopy returns once the process has been marked killed, and by then the progress
        // dialog has been dismissed.
        awaitCopy();
        assertFalse(progress.isShowing());

        File storage = Environment.getExternalStorageDirectory();
        // The copies are compared byte for byte with the assets, covering both a nested data file
        // and the top-level APK.
        assertArrayEquals(app.getAssets().open("Android/data/" + GAME + "/data.txt").readAllBytes(),
                Files.readAllBytes(new File(storage, "Android/data/" + GAME + "/data.txt").toPath()));
        File apk = new File(storage, "game.apk");
        assertArrayEquals(app.getAssets().open("game.apk").readAllBytes(), Files.readAllBytes(apk.toPath()));
        assertInstaller(shadowOf(main).getNextStartedActivity(), apk);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // A second start sees the first-run flag cleared, so it starts no installer and opens no
        // new dialog; the earlier dialog is still the latest one.
        MainActivity again = buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstRunAsksForInstallThenStoragePermissionUntilGivenThenCopies() throws Exception {
        // With unknown-source installs denied, MainActivity opens the per-app settings screen with
        // request code 111 and a package: Uri for this app.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(111, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:ssjj.sjpj.gameinstall", settings.intent.getDataString());

        // A cancelled result while installs are still denied leads nowhere: no storage dialog and
        // no progress dialog appear.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity again = buildActivity(MainActivity.class).setup().get();
        settings = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(111, settings.requestCode);
        // Allowing installs before the result arrives lets the result callback move on to the
        // storage dialog.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(again).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        grantStorageWhenAsked(again);
        awaitCopy();
        assertInstaller(shadowOf(again).getNextStartedActivity(), new File(Environment.getExternalStorageDirectory(), "game.apk"));
    }

    @Test
    public void belowAndroid8AsksForStorageOnEachStartUntilGrantedThenCopies() throws Exception {
        // Forcing SDK 25 skips the unknown-sources step, whose settings action exists only from
        // Android 8, so the storage dialog comes first.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = storageAsked(main);

        File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
        // A denial leaves no progress dialog and no copied APK; only the next start asks again.
        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(apk.exists());

        MainActivity again = buildActivity(MainActivity.class).setup().get();
        grantStorageWhenAsked(again);
        awaitCopy();
        assertInstaller(shadowOf(again).getNextStartedActivity(), apk);
    }

    /** Checks the storage dialog, taps its button and returns the permission request it makes. */
    private static ShadowActivity.PermissionsRequest storageAsked(MainActivity main) {
        // Expects the rationale dialog to be the latest alert. Tapping its positive button and
        // idling lets the activity issue the real request, code 1 for write-external-storage only.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请开启存储权限，否则游戏无法正常安装", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        return request;
    }

    private static void grantStorageWhenAsked(MainActivity main) {
        ShadowActivity.PermissionsRequest request = storageAsked(main);
        // The callback is called directly because Robolectric records permission requests without
        // answering them.
        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Checks the installer intent as openFile builds it on API 24 and up: a content Uri from this
     * package's FileProvider, the APK MIME type, and at least the NEW_TASK and read-grant flags.
     * Masking the flags lets other flags be present.
     */
    private void assertInstaller(Intent intent, File apk) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(FileProvider.getUriForFile(app, "ssjj.sjpj.gameinstall.fileprovider", apk), intent.getData());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        assertEquals(flags, intent.getFlags() & flags);
    }

    private void install(String packageName) {
        // Registers an activity with a MAIN/LAUNCHER filter under packageName, which makes the app
        // treat the package as installed and launchable in these tests.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    private void notFirstRun() {
        // Writes the flag MainActivity reads to decide whether this is the first run; commit
        // stores it synchronously before the activity is built.
        app.getSharedPreferences("ssjjIsFirst", Context.MODE_PRIVATE).edit().putBoolean("isfirst", false).commit();
    }

    /** The copy thread reports to the main looper; the handler ends the process once the APK is handed on. */
    private static void awaitCopy() throws InterruptedException {
        // Polls up to 250 times at 20 ms each, about 5 s, and idles the main looper every round so
        // messages posted by the copy thread run. On timeout it returns silently and leaves the
        // later asserts to fail.
        for (int i = 0; i < 250 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ViewGroup screen(Activity activity) {
        // The first child of android.R.id.content is the activity's root layout; the tests index
        // into it by position.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ImageView promo(Activity activity) {
        return (ImageView) screen(activity).getChildAt(0);
    }
}
