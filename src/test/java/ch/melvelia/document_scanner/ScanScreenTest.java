/*
 * Drives the document scan screen under Robolectric with the ScannerDevice shadows standing in for
 * camera, image view and media store. Each test resets the singletons, starts the scanner with or
 * without permissions, and then feeds preview frames, supplies photos, clicks buttons or answers
 * dialogs. It then checks ScanManager's document, the listener's Results and the views. Work that
 * finishes off the main thread is waited for with ScannerDevice.await, which idles the main looper
 * between polls and fails after 20 seconds. closeScanner tears down whatever controller a test
 * left, so one test's camera and activity never outlive it.
 */
package ch.melvelia.document_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;

import ch.melvelia.document_scanner.camera.CameraManager;
import ch.melvelia.document_scanner.camera.ScanBorderView;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.ui.SMDocumentScannerActivity;
import ch.melvelia.document_scanner.ui.fragments.ScanOverviewFragment;
import ch.melvelia.document_scanner.ui.fragments.ScanFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScannerDevice.CameraShadow.class, ScannerDevice.ImageViewShadow.class, ScannerDevice.MediaStoreShadow.class})
public class ScanScreenTest {
    private final ScannerDevice.Results results = new ScannerDevice.Results();
    private ActivityController<SMDocumentScannerActivity> controller;

    @Before
    public void newApp() throws Exception {
        // Also resets the camera shadow's statics (photo, picture count, focus modes
        // "auto,continuous-picture", preview size "640x480"), so a test that changes them doesn't
        // affect the next.
        ScannerDevice.reset();
    }

    @After
    public void closeScanner() {
        // Null when a test fails before the scanner starts.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    @Test
    public void asksForCameraAndStorageAndClosesWhenRefused() {
        controller = ScannerDevice.startScanner(results, false);
        SMDocumentScannerActivity activity = controller.get();
        // Nothing was granted beforehand, so the screen asks; startScanner grants camera and
        // storage when allowed, and those are the two expected here.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);

        // One denial among the two answers is enough to close the screen.
        activity.onRequestPermissionsResult(SMDocumentScannerActivity.PERMISSION_REQUEST_CODE, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedOpensTheScanScreen() {
        controller = ScannerDevice.startScanner(results, true);
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof ScanFragment);
        assertEquals(View.VISIBLE, view(R.id.manualCaptureButton).getVisibility());
        DisplayMetrics screen = controller.get().getResources().getDisplayMetrics();
        // widthPixels / 26 is integer division and truncates before the float division: a 320 px
        // wide screen at density and scaledDensity 1 gives 320 / 26 = 12, so 12.0, not 12.31.
        assertEquals(screen.widthPixels / 26 / screen.density * screen.scaledDensity, ((TextView) view(R.id.toastView)).getTextSize(), 0.01);
    }

    /** Feeds a frame and waits until the scanner has looked at it. */
    private void scanFrame(Mat frame) throws Exception {
        // A frame counts as handled when either its buffer is returned to the camera (the added
        // buffer list grows) or a picture is taken; either count rising ends the wait.
        int buffers = ScannerDevice.CameraShadow.current.getAddedCallbackBuffers().size();
        int pictures = ScannerDevice.CameraShadow.pictures;
        ScannerDevice.feed(frame);
        ScannerDevice.await(() -> ScannerDevice.CameraShadow.current.getAddedCallbackBuffers().size() > buffers
                || ScannerDevice.CameraShadow.pictures > pictures);
    }

    private static Mat pageFrame() {
        // The frame has the 640x480 preview size set in reset(), which feed() needs because it
        // copies the frame into the preview buffer byte for byte.
        return ScannerDevice.page(640, 480, new Point(120, 60), new Point(520, 80), new Point(500, 420), new Point(110, 400));
    }

    // getDeclaredField looks only at the object's own runtime class, not its superclasses; it
    // throws if the field is declared higher up.
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void liveFramesMoveTheBorderAndTheHints() throws Exception {
        controller = ScannerDevice.startScanner(results, true);
        // The border view draws on its own surface, which Robolectric never creates, so its
        // callbacks are run by hand.
        ScannerDevice.createSurfaces(controller.get().getWindow().getDecorView());
        // Auto snap is off so that a page frame moves the border without taking a picture.
        ScanManager.getInstance().setAutoSnapEnabled(false);
        ScanBorderView border = (ScanBorderView) ((ViewGroup) view(R.id.camLayout)).getChildAt(1);

        // A plain dark frame with no page in it.
        scanFrame(new Mat(480, 640, CvType.CV_8UC3, new Scalar(40, 35, 30)));
        // The sleep and idle give any late detection time to arrive; newPoints must still be null
        // afterwards.
        Thread.sleep(200);
        ScannerDevice.idle();
        assertNull(field(border, "newPoints"));

        scanFrame(pageFrame());
        ScannerDevice.await(() -> "Document found, hold still".contentEquals(((TextView) view(R.id.toastView)).getText()));
        // BooleanSupplier can't throw checked exceptions, so a reflection failure becomes an
        // AssertionError.
        ScannerDevice.await(() -> {
            try {
                return field(border, "newPoints") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A frame drawn before the border's surface exists, or after it is gone, draws nothing
        border.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aCameraWithoutContinuousFocusStillTakesThePreviewSize() throws Exception {
        // The camera offers only auto focus, and the shadow's setParameters throws when the focus
        // mode isn't supported; the scanner still has to get the preview size set.
        ScannerDevice.CameraShadow.focusModes = "auto";
        ScannerDevice.CameraShadow.previewSize = "320x240";
        controller = ScannerDevice.startScanner(results, true);
        ScanManager.getInstance().setAutoSnapEnabled(false);
        // The frame is resized to whatever preview size the scanner ended up with, since feed()
        // fills a buffer of that size.
        Camera.Size previewing = ScannerDevice.CameraShadow.current.getParameters().getPreviewSize();
        Mat frame = new Mat();
        Imgproc.resize(pageFrame(), frame, new Size(previewing.width, previewing.height));
        scanFrame(frame);
        ScannerDevice.await(() -> "Document found, hold still".contentEquals(((TextView) view(R.id.toastView)).getText()));
    }

    @Test
    public void autoSnapTakesThePictureAfterSimilarFrames() throws Exception {
        controller = ScannerDevice.startScanner(results, true);
        // The bytes that the shadow's takePicture hands back as the JPEG.
        ScannerDevice.CameraShadow.photo = ScannerDevice.jpeg(pageFrame());
        ScanManager.getInstance().setAutoSnapEnabled(false);
        // With auto snap off, 15 matching frames must not take a picture.
        for (int i = 0; i < 15; i++) {
            scanFrame(pageFrame());
        }
        assertEquals(0, ScannerDevice.CameraShadow.pictures);

        ScanManager.getInstance().setAutoSnapEnabled(true);
        // Stops at the first picture, and still expects exactly one within 15 frames.
        for (int i = 0; i < 15 && ScannerDevice.CameraShadow.pictures == 0; i++) {
            scanFrame(pageFrame());
        }
        assertEquals(1, ScannerDevice.CameraShadow.pictures);
        ScannerDevice.await(() -> ScanManager.getInstance().getDocument().getPages().size() == 1);
    }

    @Test
    public void autoSnapReturnsFramesToABusyCameraAndTriesAgainAfterThreeSeconds() throws Exception {
        controller = ScannerDevice.startScanner(results, true);
        ScannerDevice.CameraShadow.photo = ScannerDevice.jpeg(pageFrame());
        // An earlier shot is still in progress: the frames agree, but each one goes back to the camera
        CameraManager.safeToTakePicture = false;
        for (int i = 0; i < 15; i++) {
            scanFrame(pageFrame());
        }
        // Once the camera is free again, three more agreeing frames still take no picture; the
        // test expects the scanner to wait three seconds before shooting again.
        CameraManager.safeToTakePicture = true;
        for (int i = 0; i < 3; i++) {
            scanFrame(pageFrame());
        }
        assertEquals(0, ScannerDevice.CameraShadow.pictures);

        Thread.sleep(3000);
        for (int i = 0; i < 3; i++) {
            scanFrame(pageFrame());
        }
        assertEquals(1, ScannerDevice.CameraShadow.pictures);
    }

    @Test
    public void manualCaptureMakesAProcessedPageAndOpensTheOverview() throws Exception {
        controller = ScannerDevice.startScanner(results, true);
        // The top edge is about 1001 px long (1000 across, 50 down), and the side edges are about
        // 850 and 852 px; the asserted 1000 and 870 with a tolerance of 60 cover those.
        ScannerDevice.CameraShadow.photo = ScannerDevice.jpeg(ScannerDevice.page(1600, 1200,
                new Point(300, 150), new Point(1300, 200), new Point(1250, 1050), new Point(280, 1000)));
        view(R.id.manualCaptureButton).performClick();

        // Waits for the thumbnail as well as the page, since the processed files appear after the
        // page is added.
        ScannerDevice.await(() -> ScanManager.getInstance().getDocument().getPages().size() == 1
                && ScanManager.getInstance().getDocument().getPages().get(0).getThumbNail() != null);
        SMPageModel page = ScanManager.getInstance().getDocument().getPages().get(0);
        assertTrue(page.getRawImage().exists() && page.getRawThumbNail().exists());
        assertTrue(page.getCroppedImage().exists() && page.getThumbNail().exists());
        Mat cropped = Imgcodecs.imread(page.getCroppedImage().getPath());
        assertEquals(1000, cropped.width(), 60);
        assertEquals(870, cropped.height(), 60);
        ScannerDevice.await(() -> controller.get().getFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof ScanOverviewFragment);
    }

    @Test
    public void togglesChangeIconsAndSurviveARestart() throws Exception {
        // Turned off in the UI settings before the screen is built, so the gallery button is gone
        // from the start.
        SMDocumentScannerFactory.getSharedInstance().getUiSettings().scannerShowGalleryIcon = false;
        controller = ScannerDevice.startScanner(results, true);
        assertEquals(View.GONE, view(R.id.imageFromGalleryButton).getVisibility());
        // iconColor reads the centre pixel, so each toggle is judged by its icon changing colour.
        int flashOff = ScannerDevice.iconColor(view(R.id.flashOnOffButton));
        int autoSnap = ScannerDevice.iconColor(view(R.id.autoManualSnapButton));
        int singlePage = ScannerDevice.iconColor(view(R.id.singleMultiPageButton));

        view(R.id.flashOnOffButton).performClick();
        view(R.id.autoManualSnapButton).performClick();
        view(R.id.singleMultiPageButton).performClick();
        ScannerDevice.idle();
        assertTrue(CameraManager.getInstance().isFlashLightOn());
        assertFalse(ScanManager.getInstance().getAutoSnapEnabled());
        assertTrue(ScanManager.getInstance().getMultiScanEnabled());
        int flashOn = ScannerDevice.iconColor(view(R.id.flashOnOffButton));
        int manualSnap = ScannerDevice.iconColor(view(R.id.autoManualSnapButton));
        int multiPage = ScannerDevice.iconColor(view(R.id.singleMultiPageButton));
        assertNotEquals(flashOff, flashOn);
        assertNotEquals(autoSnap, manualSnap);
        assertNotEquals(singlePage, multiPage);

        // Restarted without reset(), so the singletons and their toggles carry over, and the fresh
        // screen has to show their icons.
        controller.pause().stop().destroy();
        controller = ScannerDevice.startScanner(results, true);
        assertTrue(CameraManager.getInstance().isFlashLightOn());
        assertFalse(ScanManager.getInstance().getAutoSnapEnabled());
        assertTrue(ScanManager.getInstance().getMultiScanEnabled());
        assertEquals(flashOn, ScannerDevice.iconColor(view(R.id.flashOnOffButton)));
        assertEquals(manualSnap, ScannerDevice.iconColor(view(R.id.autoManualSnapButton)));
        assertEquals(multiPage, ScannerDevice.iconColor(view(R.id.singleMultiPageButton)));
    }

    @Test
    public void galleryImportTurnsThePictureUpright() throws Exception {
        controller = ScannerDevice.startScanner(results, true);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // A 640x480 page saved with an EXIF orientation of a quarter turn.
        Files.write(picture.toPath(), ScannerDevice.jpeg(pageFrame()));
        ExifInterface exif = new ExifInterface(picture.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        view(R.id.imageFromGalleryButton).performClick();
        ShadowActivity shadow = shadowOf(controller.get());
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // Answers the picker with the file's URI; MediaStoreShadow decodes it from that URI.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ScannerDevice.await(() -> ScanManager.getInstance().getDocument().getPages().size() == 1
                && ScanManager.getInstance().getDocument().getPages().get(0).getThumbNail() != null);
        Mat raw = Imgcodecs.imread(ScanManager.getInstance().getDocument().getPages().get(0).getRawImage().getPath());
        // The stored raw image is 480 wide and 640 high, the 640x480 picture turned upright.
        assertEquals(480, raw.width());
        assertEquals(640, raw.height());
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof ScanOverviewFragment);
    }

    @Test
    public void nameButtonRenamesWithoutForbiddenCharacters() throws Exception {
        controller = ScannerDevice.startScanner(results, true);
        String name = ScanManager.getInstance().getDocument().getName();

        view(R.id.enterDetailedNamePopUp).performClick();
        ScannerDevice.idle();
        EditText entry = ShadowDialog.getLatestDialog().findViewById(R.id.item_added);
        // Confirming an empty entry leaves the name as it was.
        entry.setText("");
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(name, ScanManager.getInstance().getDocument().getName());

        view(R.id.enterDetailedNamePopUp).performClick();
        ScannerDevice.idle();
        entry = ShadowDialog.getLatestDialog().findViewById(R.id.item_added);
        entry.setText("");
        // "a/b*c" is typed one character at a time; with / and * dropped, the name becomes "abc".
        for (char c : "a/b*c".toCharArray()) {
            entry.append(String.valueOf(c));
        }
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("abc", ScanManager.getInstance().getDocument().getName());
    }

    @Test
    public void backWithPagesAsksThenDiscardsTheDocument() throws Exception {
        controller = ScannerDevice.startScanner(results, true);
        // Multi-page is on, so the capture adds a page to the document held in ScanManager.
        ScanManager.getInstance().setMultiScanEnabled(true);
        ScannerDevice.CameraShadow.photo = ScannerDevice.jpeg(pageFrame());
        view(R.id.manualCaptureButton).performClick();
        ScannerDevice.await(() -> ScanManager.getInstance().getDocument().getPages().size() == 1);

        // Going back with a page in the document asks first; confirming reports a null document to
        // the listener once and closes the screen.
        controller.get().onBackPressed();
        ScannerDevice.idle();
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, results.documents.size());
        assertNull(results.documents.get(0));
        assertTrue(controller.get().isFinishing());
    }
}
