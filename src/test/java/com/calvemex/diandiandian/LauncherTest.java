/*
 * Robolectric tests for Launcher and the helpers it calls: the manifest's launcher entry, the APK
 * updater and the UnionPay payment path. Each test gets a fresh Launcher. Each test reads what was
 * sent to the script engine from the bridge's static list, so helpers clear it before acting. The
 * updater's private download is called through reflection against a local HTTP server, and the
 * test waits by polling that list while idling the main looper. Payment answers are fed back
 * through the shadow's receiveResult, which reaches Launcher.onActivityResult.
 */
package com.calvemex.diandiandian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calvemex.pay.UnionPay;
import com.sun.net.httpserver.HttpServer;
import com.unionpay.uppay.PayActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.solvefen.util.UpdateApkManagerUtil;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * This fixed payload is served as game.apk and written as saved.apk, and files on disk are
     * compared with it byte for byte.
     */
    private static final byte[] APK = new byte[5000];
    /**
     * setup creates and resumes the activity, so its onCreate has already given it to
     * UpdateApkManagerUtil, and its shadow records the intents the code starts.
     */
    private final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    /**
     * The list is static and shared across tests, so it keeps old entries unless cleared.
     */
    private final List<String> engine = Cocos2dxJavascriptJavaBridge.scripts;

    @Test
    public void startsFromManifest() throws Exception {
        // The entry is resolved through the package manager, so the test fails if the manifest
        // names another activity or none.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.calvemex.diandiandian");
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name;
        Activity started = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
        System.out.println("Started and resumed " + name + " from the manifest's MAIN/LAUNCHER entry");
        assertEquals(Launcher.class, started.getClass());
    }

    // called as the engine's bridge does, from a local server that has game.apk alone
    private String downloadApk(String apkName) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has content, so a request for any other file under /u/ gets the server's
        // 404.
        server.createContext("/u/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        // Clearing here means the joined text holds only this download's reports.
        engine.clear();
        Method download = UpdateApkManagerUtil.class.getDeclaredMethod("downloadApk", String.class, String.class);
        download.setAccessible(true);
        // The null receiver works because downloadApk is static, and it receives the base URL and
        // the file name separately.
        download.invoke(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/u/", apkName);
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds, until a report carries
        // state 2 or 3, idling the main looper so posted work runs; state 1 alone keeps it
        // waiting.
        for (int i = 0; i < 1000 && !String.join("", engine).matches(".*states:'[23]'.*"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Every report is returned one per line, even if the loop ran out of tries.
        server.stop(0);
        return String.join("\n", engine);
    }

    // in the app's save folder, fixed when its class was loaded
    private static File saved(String name) throws Exception {
        Field savePath = UpdateApkManagerUtil.class.getDeclaredField("savePath");
        savePath.setAccessible(true);
        // The folder is created first so Files.write into it cannot fail for lack of it.
        new File((String) savePath.get(null)).mkdirs();
        return new File((String) savePath.get(null), name);
    }

    @Test
    public void downloadReportsProgressThenInstalls() throws Exception {
        // The last two reports must be 100 percent at state 1, then state 2, both emitted as
        // apkUpdateProcessCb on the Canvas node.
        assertTrue(downloadApk("game.apk").endsWith("{progress:'100',states:'1'});\n"
                + "cc.director.getScene().getChildByName('Canvas').emit('apkUpdateProcessCb',{progress:'100',states:'2'});"));
        assertArrayEquals(APK, Files.readAllBytes(saved("game.apk").toPath()));
        // The install is the next started activity: a VIEW intent on the saved file's URI with the
        // package-archive MIME type.
        Intent install = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(saved("game.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void savedApkInstallsAtOnceAndFailedDownloadLeavesNoFile() throws Exception {
        // The server has no saved.apk, so a run ending in state 2 shows the copy already on disk
        // is installed without a download.
        Files.write(saved("saved.apk").toPath(), APK);
        assertTrue(downloadApk("saved.apk").endsWith(",states:'2'});"));
        assertEquals(Uri.fromFile(saved("saved.apk")), shadowOf(launcher).getNextStartedActivity().getData());

        // A request for missing.apk gets a 404, so the run ends at 0 percent in state 3.
        assertTrue(downloadApk("missing.apk").endsWith("{progress:'0',states:'3'});"));
        // saved("") names the folder itself, and no file named only by digits with .apk may remain
        // after the failure.
        assertArrayEquals(new String[0], saved("").list((dir, name) -> name.matches("\\d+\\.apk")));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void removeDirectoryDeletesTree() throws Exception {
        File dir = saved("leftover");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "sub/old.apk").toPath(), APK);
        // The method returns 1 after deleting the tree with its nested file, and 0 once the path
        // no longer exists.
        assertEquals(1, UpdateApkManagerUtil.removeDirectory(dir.getPath()));
        assertFalse(dir.exists());
        assertEquals(0, UpdateApkManagerUtil.removeDirectory(dir.getPath()));
    }

    private Intent pay(String orderid, String tn, float price) {
        engine.clear();
        // The launcher's shadow records the activity started for a result, which is the payment
        // control request.
        UnionPay.OnRequestUnionPay(launcher, orderid, tn, "gems", price);
        return shadowOf(launcher).getNextStartedActivityForResult().intent;
    }

    @Test
    public void paymentStartsControlWithTn() {
        Intent request = pay("o1", "tn1", 6f);
        assertEquals(PayActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("tn1", request.getStringExtra("paydata"));
        assertEquals("00", request.getStringExtra("mode"));
    }

    @Test
    public void controlAnswerReachesEngine() {
        Intent request = pay("o1", "tn1", 6f);
        // Creating the control runs its onCreate, which sets a result and finishes; that code and
        // intent then go back to the launcher as the answer.
        ShadowActivity control = shadowOf(Robolectric.buildActivity(PayActivity.class, request).create().get());
        shadowOf(launcher).receiveResult(request, control.getResultCode(), control.getResultIntent());
        // A cancel answer gives false, and the price 6 is written with two decimals.
        assertEquals(List.of("UnionPayResponse('o1','tn1',false,6.00)"), engine);
    }

    @Test
    public void successIsOkAndNoDataIsIgnored() {
        Intent request = pay("o2", "tn2", 12.5f);
        // A result with no intent sends nothing to the engine.
        shadowOf(launcher).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(), engine);
        // A success answer gives true, and 12.5 appears as 12.50.
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals(List.of("UnionPayResponse('o2','tn2',true,12.50)"), engine);
    }
}
