/*
 * Checks the QR flow under Robolectric: the scanner screen, opened from the factory's intent,
 * starts the capture screen for a result, and whatever that result is reaches the caller's
 * listener. Each test resets the library's singletons, builds the factory around a fresh Results
 * listener and grants the camera permission. Results are answered by hand through the scanner's
 * shadow and only show up in the listener after the main looper is idled. The field asked is set
 * by openCapture and read again later in the same test, so openCapture has to run before the
 * scanner is answered.
 */
package ch.melvelia.document_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.ui.QRCaptureActivity;
import ch.melvelia.document_scanner.ui.SMQRCodeScannerActivity;

import com.google.zxing.client.android.Intents;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerDevice.CameraShadow.class)
public class QRScannerTest {
    /**
     * JUnit makes a new instance per test, so its lists and counter start empty in every test.
     */
    private final ScannerDevice.Results results = new ScannerDevice.Results();
    private SMDocumentScannerFactory factory;
    private Intent asked;

    @Before
    public void newApp() throws Exception {
        // Has to come before factory(), which calls getSharedInstance; without the reset, settings
        // from an earlier test, such as the secondary button flag, would carry over.
        ScannerDevice.reset();
        factory = ScannerDevice.factory(results);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private ActivityController<SMQRCodeScannerActivity> openScanner() {
        return Robolectric.buildActivity(SMQRCodeScannerActivity.class, factory.getQRCodeScannerIntent()).setup();
    }

    /** Opens the capture screen that the QR scanner asked for. */
    private ActivityController<QRCaptureActivity> openCapture(ActivityController<SMQRCodeScannerActivity> scanner) {
        // Taking the started intent consumes it; a second call here would get the next one, or
        // none.
        asked = shadowOf(scanner.get()).getNextStartedActivityForResult().intent;
        assertEquals(QRCaptureActivity.class.getName(), asked.getComponent().getClassName());
        return Robolectric.buildActivity(QRCaptureActivity.class, asked).setup();
    }

    @Test
    public void captureScreenShowsItsTextsAndHandsBackTheCode() {
        ActivityController<SMQRCodeScannerActivity> scanner = openScanner();
        ActivityController<QRCaptureActivity> capture = openCapture(scanner);
        assertEquals("QR code", ((TextView) capture.get().findViewById(R.id.textViewHeader)).getText().toString());
        assertEquals("Hold the QR code inside the frame",
                ((TextView) capture.get().findViewById(R.id.qr_capture_topbar_label)).getText().toString());
        assertEquals(View.GONE, capture.get().findViewById(R.id.qr_capture_secondary_button).getVisibility());
        // The capture screen is closed before the scanner is answered, as it would be once it has
        // returned its result.
        capture.pause().stop().destroy();

        // An OK result carrying the code under the ZXing result extra; the idle() after it runs
        // the posted work that calls the listener.
        shadowOf(scanner.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "https://example.org/42"));
        ScannerDevice.idle();
        assertEquals(Arrays.asList("https://example.org/42"), results.codes);
        assertTrue(scanner.get().isFinishing());

        // A second scanner in the same test, so the cancelled scan's null is appended after the
        // first code rather than replacing it.
        ActivityController<SMQRCodeScannerActivity> cancelled = openScanner();
        ShadowActivity cancelledShadow = shadowOf(cancelled.get());
        cancelledShadow.receiveResult(cancelledShadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ScannerDevice.idle();
        assertEquals(Arrays.asList("https://example.org/42", null), results.codes);
    }

    @Test
    public void secondaryButtonShowsWhenEnabledAndReachesTheCaller() {
        // Set on the factory before either screen exists, so the capture screen is built with the
        // button shown.
        factory.setShowSecondaryQRButton(true);
        ActivityController<QRCaptureActivity> capture = openCapture(openScanner());
        View secondary = capture.get().findViewById(R.id.qr_capture_secondary_button);
        assertEquals(View.VISIBLE, secondary.getVisibility());
        assertEquals("Enter by hand", ((TextView) secondary).getText().toString());
        secondary.performClick();
        // A single click reaches the listener exactly once.
        assertEquals(1, results.secondaryPresses);

        // The cancel button closes the capture screen by itself; no result is fed back here.
        capture.get().findViewById(R.id.qr_capture_cancel_button).performClick();
        assertTrue(capture.get().isFinishing());
    }
}
