/*
 * Drives the ScantasticCordova plugin through the Cordova bridge, as the page's script would. Each
 * test starts MainActivity, runs actions with CordovaJs.exec and reads the answers with
 * CordovaJs.messages. A success arrives as "S01 <callbackId> " plus its payload, and a failure as
 * "F09 <callbackId> s<text>". The scanner activity that startScan asks for is not started by
 * Robolectric. openScanner builds it by hand from the same intent, and ScannerDevice's shadows and
 * its idle and await helpers let the camera, the views and the background processing run.
 * processed() watches ScanManager's shared document to tell when pages are done.
 */
package ch.melvelia.scantastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.ScannerDevice;
import ch.melvelia.document_scanner.camera.ImageProcessingManager;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.ui.SMDocumentScannerActivity;
import ch.rtm.mobile.CordovaJs;
import ch.rtm.mobile.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScannerDevice.CameraShadow.class, ScannerDevice.ImageViewShadow.class, ScannerDevice.MediaStoreShadow.class})
public class ScantasticCordovaTest {
    // This service name is the first part of every callback id: the first exec in a test gets
    // "ScantasticCordova0".
    private static final String PLUGIN = "ScantasticCordova";

    private MainActivity activity;
    private CordovaJs js;

    @Before
    public void startApp() throws Exception {
        // Runs before the activity is built, so nothing from an earlier test is seen during its
        // startup.
        ScannerDevice.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new CordovaJs(activity);
    }

    private void giveTheDeviceACamera() {
        // Without both the camera feature and a registered camera, every action answers
        // NoCameraAvailableError, as withoutACameraEveryActionFails shows. Tests that need the
        // plugin to act call this first.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    private File picture(String name) throws Exception {
        File picture = new File(activity.getCacheDir(), name);
        // Writes a JPEG of a 640x480 page with its corners well inside the image, so the scanner
        // has a full page to find.
        Files.write(picture.toPath(), ScannerDevice.jpeg(ScannerDevice.page(640, 480,
                new Point(120, 60), new Point(520, 80), new Point(500, 420), new Point(110, 400))));
        return picture;
    }

    /** Opens the scanner that startScan asked for, as Android does, with both permissions. */
    private ActivityController<SMDocumentScannerActivity> openScanner() {
        // Takes the intent the plugin started and checks it targets the scanner activity. The test
        // then builds that activity from the same intent, so its extras arrive.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMDocumentScannerActivity.class.getName(), started.getComponent().getClassName());
        // The permissions are granted before setup runs the activity's lifecycle.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SMDocumentScannerActivity> scanner = Robolectric.buildActivity(SMDocumentScannerActivity.class, started).setup();
        // Runs the work that setup posted before the test touches any views.
        ScannerDevice.idle();
        return scanner;
    }

    private static boolean processed() {
        for (SMPageModel page : ScanManager.getInstance().getDocument().getPages()) {
            if (!page.isFinished() || page.isDirty()) {
                return false;
            }
        }
        // An empty document gives false, so an await on this cannot pass before a page exists.
        return !ScanManager.getInstance().getDocument().getPages().isEmpty();
    }

    @Test
    public void startScanAnswersThePagesOrNothingWhenCancelled() throws Exception {
        giveTheDeviceACamera();
        String scan = js.exec(PLUGIN, "startScan");
        ActivityController<SMDocumentScannerActivity> scanner = openScanner();
        scanner.get().findViewById(R.id.imageFromGalleryButton).performClick();
        // The gallery button starts an activity for a result. The test answers it with the
        // picture's URI, as a picker would.
        Intent chooser = shadowOf(scanner.get()).getNextStartedActivityForResult().intent;
        shadowOf(scanner.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("picked.jpg"))));
        ScannerDevice.await(() -> processed() && scanner.get().findViewById(R.id.imageViewSaveButton).isEnabled());
        // The name is read before saving so it can be compared with the answer's title.
        String name = ScanManager.getInstance().getDocument().getName();
        scanner.get().findViewById(R.id.imageViewSaveButton).performClick();

        String answer = js.messages();
        String prefix = "S01 " + scan + " ";
        // The payload is the JSON text that follows "S01 <id> ", for example "S01
        // ScantasticCordova0 [...]". It holds one entry per page, with url, title and fileName.
        JSONArray pages = new JSONArray(answer.substring(answer.indexOf(prefix) + prefix.length()));
        assertEquals(1, pages.length());
        JSONObject page = pages.getJSONObject(0);
        File cropped = new File(Uri.parse(page.getString("url")).getPath());
        assertTrue(cropped.exists());
        assertEquals(new File(activity.getFilesDir(), "tmp"), cropped.getParentFile());
        assertEquals(name, page.getString("title"));
        assertEquals(cropped.getName(), page.getString("fileName"));
        // The first scanner is torn down before the next startScan opens a second one.
        scanner.pause().stop().destroy();

        String cancelled = js.exec(PLUGIN, "startScan");
        ActivityController<SMDocumentScannerActivity> second = openScanner();
        ScannerDevice.createSurfaces(second.get().getWindow().getDecorView());
        second.get().findViewById(R.id.singleMultiPageButton).performClick();
        // The bytes of the picture are handed to the camera shadow before the capture button is
        // pressed.
        ScannerDevice.CameraShadow.photo = Files.readAllBytes(picture("photo.jpg").toPath());
        second.get().findViewById(R.id.manualCaptureButton).performClick();
        ScannerDevice.await(() -> ScanManager.getInstance().getDocument().getPages().size() == 1);
        // Pressing back and confirming the dialog ends the scan, and the answer is an empty list:
        // "S01 <id> []".
        second.get().onBackPressed();
        ScannerDevice.idle();
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(js.messages().contains("S01 " + cancelled + " []"));
        second.pause().stop().destroy();
    }

    private void capture(ActivityController<SMDocumentScannerActivity> scanner, int width, int height) throws Exception {
        // The page lies from a fifth to four fifths across and from a sixth to five sixths down.
        // For 1280x960 that is (256,160) to (1024,800).
        ScannerDevice.capture(scanner.get(), ScannerDevice.page(width, height, new Point(width / 5, height / 6),
                new Point(width * 4 / 5, height / 6), new Point(width * 4 / 5, height * 5 / 6), new Point(width / 5, height * 5 / 6)));
    }

    @Test
    public void aScanAfterADiscardedScanOfTwoPagesIsAnswered() throws Exception {
        giveTheDeviceACamera();
        String discarded = js.exec(PLUGIN, "startScan");
        ActivityController<SMDocumentScannerActivity> first = openScanner();
        ScannerDevice.createSurfaces(first.get().getWindow().getDecorView());
        first.get().findViewById(R.id.singleMultiPageButton).performClick();
        capture(first, 1280, 960);
        // The two captures use different sizes, so the discarded document holds two unlike pages
        // before the next scan.
        capture(first, 1024, 768);
        first.get().onBackPressed();
        ScannerDevice.idle();
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(js.messages().contains("S01 " + discarded + " []"));
        first.pause().stop().destroy();

        String scan = js.exec(PLUGIN, "startScan");
        ActivityController<SMDocumentScannerActivity> second = openScanner();
        ScannerDevice.createSurfaces(second.get().getWindow().getDecorView());
        capture(second, 1280, 960);
        // Save is pressed right after the capture and again once processing is done and the button
        // is enabled. Only after the second press is the answer read.
        second.get().findViewById(R.id.imageViewSaveButton).performClick();
        ScannerDevice.await(() -> processed() && second.get().findViewById(R.id.imageViewSaveButton).isEnabled());
        second.get().findViewById(R.id.imageViewSaveButton).performClick();
        String answer = js.messages();
        String prefix = "S01 " + scan + " ";
        assertEquals(1, new JSONArray(answer.substring(answer.indexOf(prefix) + prefix.length())).length());
        second.pause().stop().destroy();
    }

    @Test
    public void clearTmpEmptiesTheScansFolder() throws Exception {
        giveTheDeviceACamera();
        File tmp = new File(activity.getFilesDir(), "tmp");
        // Both a nested folder and a top-level file are written. The check below needs tmp itself
        // to stay as an empty folder.
        new File(tmp, "old").mkdirs();
        Files.write(new File(tmp, "old/cropped-1.jpg").toPath(), new byte[] {1});
        Files.write(new File(tmp, "raw-1.jpg").toPath(), new byte[] {1});

        String clear = js.exec(PLUGIN, "clearTmp");
        assertTrue(js.messages().contains("S01 " + clear + " "));
        assertTrue(tmp.isDirectory());
        assertEquals(0, tmp.list().length);
    }

    /** The width of the page that the library stores for the same picture at the current quality. */
    private int storedWidth() throws Exception {
        // Runs the library outside the plugin, with the factory pointed at the same tmp folder. A
        // page is processed from the same picture each time, so only the quality setting changes
        // the width that is read back.
        SMDocumentScannerFactory factory = SMDocumentScannerFactory.getSharedInstance();
        factory.setContext(activity);
        factory.setSavePath(activity.getFilesDir() + "/tmp");
        SMDocumentModel document = new SMDocumentModel();
        SMPageModel page = document.newPage();
        page.setRawImage(picture("raw.jpg"));
        ImageProcessingManager.getInstance().processDocument(document);
        ScannerDevice.await(() -> page.isFinished() && !page.isDirty());
        return Imgcodecs.imread(page.getCroppedImage().getPath()).width();
    }

    @Test
    public void scanQualityPicksTheStoredSize() throws Exception {
        giveTheDeviceACamera();
        // The answer to this call stays queued and is read together with the next one by
        // messages().
        js.exec(PLUGIN, "setScanQuality", 0);
        int low = storedWidth();
        String best = js.exec(PLUGIN, "setScanQuality", 3);
        assertTrue(js.messages().contains("S01 " + best + " "));
        // A higher quality must store a wider page than quality 0.
        assertTrue(low < storedWidth());

        String tooHigh = js.exec(PLUGIN, "setScanQuality", 7);
        // Quality must lie between 0 and 3, so 7 fails, and a string fails while being read as a
        // number. The "s" before the text marks a string payload in the bridge's encoding.
        assertTrue(js.messages().contains("F09 " + tooHigh + " sscan quality has to be between 0 and 3 inclusive"));
        String notANumber = js.exec(PLUGIN, "setScanQuality", "best");
        assertTrue(js.messages().contains("F09 " + notANumber + " sjson error quality"));
    }

    @Test
    public void withoutACameraEveryActionFails() throws Exception {
        for (String action : new String[] {"startScan", "clearTmp", "setScanQuality"}) {
            // Every action gets the argument 1 and still fails the same way, because the camera
            // check comes before any argument is used.
            String callback = js.exec(PLUGIN, action, 1);
            assertTrue(js.messages().contains("F09 " + callback + " s${NoCameraAvailableError}"));
        }
        // A null here means startScan started no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
