package ch.melvelia.document_scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import ch.melvelia.document_scanner.camera.CameraManager;
import ch.melvelia.document_scanner.camera.PictureManager;
import ch.melvelia.document_scanner.factory.ISMOnScanResultListener;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.ui.SMDocumentScannerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the device for the scanner's tests (a back camera, its preview frames and photos) and
 * starts the scanner as its caller does.
 */
public class ScannerDevice {

    /** The camera: a flash, its focus modes and first preview size, and a capture that returns {@link #photo}. */
    @Implements(Camera.class)
    public static class CameraShadow extends ShadowCamera {
        /**
         * An empty photo is handed to the scanner as it is.
         */
        public static byte[] photo = new byte[0];
        /**
         * This is the camera that last registered a preview callback. feed throws a
         * NullPointerException before the scanner has registered one.
         */
        public static CameraShadow current;
        public static int pictures;
        public static String focusModes;
        public static String previewSize;

        @RealObject
        Camera camera;
        private boolean configured;

        /** A copy each time, as a device hands out: a change counts once setParameters takes it. */
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // The defaults are written once per camera, so values set later through setParameters
            // are kept.
            if (!configured) {
                configured = true;
                parameters.set("flash-mode-values", "off,torch");
                parameters.set("flash-mode", "off");
                parameters.set("focus-mode-values", focusModes);
                parameters.set("preview-size", previewSize);
            }
            // The Camera.Parameters constructor is private, so it is called by reflection. flatten
            // and unflatten copy every key, so changes to the copy don't touch the camera until
            // setParameters.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
            copy.unflatten(parameters.flatten());
            return copy;
        }

        /** Refuses the whole set, as a device does, when the focus mode is not one it has. */
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // A parameters object without a focus mode fails here too, since the list never holds
            // null.
            if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }

        @Implementation
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            super.setPreviewCallbackWithBuffer(callback);
            // After a camera restart, this points at the newest camera.
            current = this;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The count rises before the callback runs. The callback runs on the caller's thread,
            // so the picture is handled before takePicture returns.
            pictures++;
            jpeg.onPictureTaken(photo, camera);
        }
    }

    /**
     * Decodes an image file that an ImageView is given by URI, as the platform does; Robolectric's
     * image decoder can't read it from a file descriptor.
     */
    @Implements(ImageView.class)
    public static class ImageViewShadow extends ShadowView {
        @Implementation
        protected Drawable getDrawableFromUri(Uri uri) {
            // Only the URI's path is read, so only file URIs decode.
            return Drawable.createFromPath(uri.getPath());
        }
    }

    /** Decodes a picked picture as the platform does; Robolectric's answers a blank stand-in. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreShadow {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream is closed even when decoding fails. decodeStream returns null for data it
            // can't read.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** What the scanner's caller hears. */
    public static class Results implements ISMOnScanResultListener {
        public final List<SMDocumentModel> documents = new ArrayList<>();
        public final List<String> codes = new ArrayList<>();
        public int secondaryPresses;

        @Override
        public void finishedScanningDocument(SMDocumentModel documentModel) {
            documents.add(documentModel);
        }

        @Override
        public void finishedScanningQRCode(String value) {
            codes.add(value);
        }

        @Override
        public void secondaryQRButtonPressed() {
            secondaryPresses++;
        }
    }

    /** Forgets the library's singletons, as a new start of the app does. */
    public static void reset() throws Exception {
        // Each entry names a class below the package and its static instance field. Nulling the
        // field makes the next getInstance build a new one. A renamed class or field makes every
        // test fail in setup.
        String[][] singletons = {
                {"model.ScanManager", "_instance"}, {"ui.messages.MessageCenter", "instance"},
                {"ui.fragments.FragmentStateHandler", "instance"}, {"notification.SMNotificationCenter", "_instance"},
                {"camera.ImageProcessingManager", "_manager"}, {"camera.CameraManager", "mInstance"},
                {"camera.PictureManager", "_instance"}, {"scanBorderEdit.SMEdgePointsHolder", "instance"},
                {"factory.SML10n", "instance"}, {"factory.SMDocumentScannerFactory", "mInstance"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName("ch.melvelia.document_scanner." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        CameraShadow.photo = new byte[0];
        CameraShadow.current = null;
        CameraShadow.pictures = 0;
        // Tests change these before starting the scanner; getParameters reads them on its first
        // call.
        CameraShadow.focusModes = "auto,continuous-picture";
        CameraShadow.previewSize = "640x480";
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // This is a back camera mounted at 90 degrees, as on a phone held upright.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
    }

    /** Sets up the factory as a caller does, without opening the scanner. */
    public static SMDocumentScannerFactory factory(ISMOnScanResultListener listener) {
        Application app = RuntimeEnvironment.getApplication();
        SMDocumentScannerFactory factory = SMDocumentScannerFactory.getSharedInstance();
        factory.setContext(app);
        factory.setSavePath(app.getFilesDir() + "/tmp");
        factory.setOnScanResultListener(listener);
        return factory;
    }

    /** Starts a new document and opens the scanner, camera and storage granted or not. */
    public static ActivityController<SMDocumentScannerActivity> startScanner(ISMOnScanResultListener listener, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Without this grant the scanner asks for both permissions when it starts.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        SMDocumentScannerFactory factory = factory(listener);
        factory.startNewDocument();
        ActivityController<SMDocumentScannerActivity> controller =
                Robolectric.buildActivity(SMDocumentScannerActivity.class, factory.getDocumentScannerIntent()).setup();
        // Runs the work the activity posted while starting, such as showing its first fragment.
        idle();
        return controller;
    }

    /** Creates the surfaces of the view's SurfaceViews, as the window does when it shows them. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // A copy of the callbacks is iterated, so a callback that adds or removes callbacks
            // can't break the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Takes the photo with the scan screen's capture button and waits until the screen has handled it. */
    public static void capture(Activity scanner, Mat photo) throws InterruptedException {
        int pages = ScanManager.getInstance().getDocument().getPages().size();
        // Waits until the scanner allows a shot again, so the click starts a new one.
        await(() -> CameraManager.safeToTakePicture);
        CameraShadow.photo = jpeg(photo);
        scanner.findViewById(R.id.manualCaptureButton).performClick();
        // The screen has handled the picture once its spinner is gone
        await(() -> ScanManager.getInstance().getDocument().getPages().size() == pages + 1
                && scanner.findViewById(R.id.progressBarCamera).getVisibility() == View.INVISIBLE);
    }

    /** Presses the button of the dialog shown last. */
    public static void pressDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be a platform or an AppCompat AlertDialog, and a cast to the wrong
        // one throws.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** The colour in the middle of an image button's icon. */
    public static int iconColor(View button) {
        Bitmap icon = ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap();
        // The button's drawable must be a BitmapDrawable, or the cast throws.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for at most 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after the main thread has run its posted work. The 20 ms sleep
        // lets background threads move on.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A light page with the given corners on a dark ground, BGR. */
    public static Mat page(int width, int height, Point... corners) {
        // The ground is dark, (40, 35, 30) in BGR, and the page is light, (235, 235, 230).
        Mat image = new Mat(height, width, CvType.CV_8UC3, new Scalar(40, 35, 30));
        Imgproc.fillConvexPoly(image, new MatOfPoint(corners), new Scalar(235, 235, 230));
        return image;
    }

    public static byte[] jpeg(Mat image) {
        MatOfByte bytes = new MatOfByte();
        Imgcodecs.imencode(".jpg", image, bytes);
        return bytes.toArray();
    }

    /** Hands the camera a preview frame of the image (NV21, the preview's size) and runs its callback. */
    public static void feed(Mat image) {
        Mat yuv = new Mat();
        // I420 keeps a full Y plane, then a quarter-size U plane, then a quarter-size V plane. For
        // 640x480 that is 307200 Y bytes and 76800 bytes per chroma plane, 460800 bytes in all.
        Imgproc.cvtColor(image, yuv, Imgproc.COLOR_BGR2YUV_I420);
        byte[] i420 = new byte[(int) yuv.total()];
        yuv.get(0, 0, i420);
        int ySize = image.width() * image.height();
        int quarter = ySize / 4;
        byte[] buffer = PictureManager.getInstance().getBuffer();
        // The image must be the preview's size with even sides. A larger image overruns the buffer
        // with an ArrayIndexOutOfBoundsException.
        System.arraycopy(i420, 0, buffer, 0, ySize);
        // NV21 interleaves V and U after the Y plane
        for (int i = 0; i < quarter; i++) {
            buffer[ySize + 2 * i] = i420[ySize + quarter + i];
            buffer[ySize + 2 * i + 1] = i420[ySize + i];
        }
        // The callback runs on the calling thread; any work it hands off finishes later.
        CameraShadow.current.invokePreviewCallback(buffer);
    }
}
