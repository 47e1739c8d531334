/*
 * UI tests of the scanner's page overview, run on Robolectric with ScannerDevice's camera and
 * image-view shadows. Setup opens the scanner, switches to multi-page, captures two page photos
 * and saves. It then waits until the overview shows and every page is finished and not dirty. Each
 * test presses overview buttons or drives the RecyclerView strip by touch, then checks the
 * document model and the cropped files read back with OpenCV. The strip test steps a paused
 * Choreographer frame by frame; the others wait on a condition.
 */
package ch.melvelia.document_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ch.melvelia.document_scanner.dragComponents.ItemTouchHelperAdapter;
import ch.melvelia.document_scanner.dragComponents.SimpleItemTouchHelperCallback;
import ch.melvelia.document_scanner.factory.ISMScanProcessListener;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.scanBorderEdit.BorderEditSurfaceView;
import ch.melvelia.document_scanner.ui.SMDocumentScannerActivity;
import ch.melvelia.document_scanner.ui.fragments.BorderEditFragment;
import ch.melvelia.document_scanner.ui.fragments.ScanFragment;
import ch.melvelia.document_scanner.ui.fragments.ScanOverviewFragment;
import ch.melvelia.document_scanner.ui.resizeView.EdgeLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScannerDevice.CameraShadow.class, ScannerDevice.ImageViewShadow.class})
public class OverviewTest {
    // Records what the scanner hands to its host; the save test reads its documents list.
    private final ScannerDevice.Results results = new ScannerDevice.Results();
    private ActivityController<SMDocumentScannerActivity> controller;
    private SMDocumentModel document;

    @Before
    public void openOverviewWithTwoPages() throws Exception {
        ScannerDevice.reset();
        controller = ScannerDevice.startScanner(results, true);
        ScannerDevice.createSurfaces(controller.get().getWindow().getDecorView());
        // Switches to multi-page so both captures become pages of one document, which the "Page 1
        // / 2" check relies on.
        view(R.id.singleMultiPageButton).performClick();
        document = ScanManager.getInstance().getDocument();
        // 1600 by 1200 photos with corners clockwise from top left: a tilted page here, and a 600
        // by 600 square next.
        capture(ScannerDevice.page(1600, 1200, new Point(300, 150), new Point(1300, 200), new Point(1250, 1050), new Point(280, 1000)));
        capture(ScannerDevice.page(1600, 1200, new Point(500, 300), new Point(1100, 300), new Point(1100, 900), new Point(500, 900)));
        // Makes the first page current, so the overview opens on page 1.
        document.setCurrentPageIndex(0);

        ScannerDevice.await(() -> view(R.id.imageViewSaveButton).getVisibility() == View.VISIBLE);
        view(R.id.imageViewSaveButton).performClick();
        // The overview fragment alone is not enough; its pages must also be done processing before
        // a test starts.
        ScannerDevice.await(() -> fragment() instanceof ScanOverviewFragment && processed());
    }

    @After
    public void closeScanner() {
        controller.pause().stop().destroy();
    }

    private void capture(Mat photo) throws Exception {
        ScannerDevice.capture(controller.get(), photo);
    }

    private boolean processed() {
        for (SMPageModel page : document.getPages()) {
            // A page counts as done only when finished and not dirty; a document with no pages
            // counts as processed.
            if (!page.isFinished() || page.isDirty()) {
                return false;
            }
        }
        return true;
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private Fragment fragment() {
        return controller.get().getFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    private Mat stored(SMPageModel page) {
        // Reads the cropped file from disk, so tests see what processing wrote, not what the model
        // holds.
        return Imgcodecs.imread(page.getCroppedImage().getPath());
    }

    private void pressAndProcess(int button) throws Exception {
        view(button).performClick();
        // Runs the click's posted work on the main looper before waiting for processing.
        ScannerDevice.idle();
        ScannerDevice.await(this::processed);
    }

    @Test
    public void overviewCountsSwipesReordersAndZooms() throws Exception {
        assertEquals("Page 1 / 2", ((TextView) view(R.id.scanCapturedPageCounterTextView)).getText().toString());
        RecyclerView pages = (RecyclerView) view(R.id.recycler_view_document);
        // Built around the strip's own adapter so swipes and moves can be called directly, without
        // touch events.
        SimpleItemTouchHelperCallback gestures = new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) pages.getAdapter());
        SMPageModel first = document.getPages().get(0);
        SMPageModel second = document.getPages().get(1);

        // Swiping the first of two pages here leaves the count at two.
        gestures.onSwiped(pages.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals(2, document.getPages().size());
        ScannerDevice.idle();

        // Moving the holder at 1 onto 0 swaps the two pages in the model itself.
        gestures.onMove(pages, pages.findViewHolderForAdapterPosition(1), pages.findViewHolderForAdapterPosition(0));
        assertSame(second, document.getPages().get(0));
        assertSame(first, document.getPages().get(1));

        gestures.onSwiped(pages.findViewHolderForAdapterPosition(1), ItemTouchHelper.START);
        assertEquals(1, document.getPages().size());
        // Removing a page also deletes its raw picture.
        assertFalse(first.getRawImage().exists());

        ScannerDevice.idle();
        View overlay = view(R.id.scanCapturedOverlay);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // The fullscreen button on a page shows the overlay, and its exit button hides it again.
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.page_item_fullscreen).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.findViewById(R.id.page_zoom_fullscreen_exit).performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void rotatingTurnsTheStoredPage() throws Exception {
        SMPageModel page = document.getCurrentPage();
        Mat before = stored(page);
        pressAndProcess(R.id.button_rotate_right);
        Mat right = stored(page);
        // A right turn swaps the sides, so a 1000 by 800 crop becomes 800 by 1000; the left turn
        // then brings the first size back.
        assertEquals(before.width(), right.height());
        assertEquals(before.height(), right.width());
        pressAndProcess(R.id.button_rotate_left);
        assertEquals(before.size(), stored(page).size());
    }

    @Test
    public void colourDialogFiltersThePage() throws Exception {
        SMPageModel page = document.getCurrentPage();
        view(R.id.button_edit_color).performClick();
        ScannerDevice.idle();
        // Item 2 selects the grey filter, whose stored file has one channel when read unchanged.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ScannerDevice.await(this::processed);
        assertEquals(SMPageModel.ColorAdjust.GREY, page.getColorAdjust());
        Mat grey = Imgcodecs.imread(page.getCroppedImage().getPath(), Imgcodecs.IMREAD_UNCHANGED);
        assertEquals(1, grey.channels());

        view(R.id.button_edit_color).performClick();
        ScannerDevice.idle();
        // Item 1 selects black and white.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ScannerDevice.await(this::processed);
        Mat blackWhite = Imgcodecs.imread(page.getCroppedImage().getPath(), Imgcodecs.IMREAD_GRAYSCALE);
        Mat middle = new Mat();
        // inRange marks pixels from 64 to 191; fewer than 1% of the total may be mid-grey, so a
        // 1000 by 800 crop allows under 8000.
        Core.inRange(blackWhite, new org.opencv.core.Scalar(64), new org.opencv.core.Scalar(191), middle);
        assertTrue(Core.countNonZero(middle) < blackWhite.total() / 100);
    }

    @Test
    public void deletingPagesEndsOnTheScanScreen() throws Exception {
        // An EdgeLayout must construct without attributes, both here and after every page is gone.
        new EdgeLayout(controller.get(), null, 0);
        view(R.id.button_delete_page).performClick();
        ScannerDevice.idle();
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, document.getPages().size());

        view(R.id.button_delete_page).performClick();
        ScannerDevice.idle();
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, document.getPages().size());
        // With no pages left there is no current page, and the scanner returns to the scan screen.
        assertNull(document.getCurrentPage());
        ScannerDevice.await(() -> fragment() instanceof ScanFragment);
        new EdgeLayout(controller.get(), null, 0);
    }

    private void touch(View view, int action, PointF point) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, point.x, point.y, 0));
    }

    @Test
    public void borderEditCropsAgainAndResets() throws Exception {
        SMPageModel page = document.getCurrentPage();
        Mat before = stored(page);
        view(R.id.button_edit_border).performClick();
        ScannerDevice.await(() -> fragment() instanceof BorderEditFragment);
        BorderEditSurfaceView surface = (BorderEditSurfaceView) view(R.id.surfaceView);
        // Waits for layout, since the surface size is 0 until then.
        ScannerDevice.await(() -> surface.getWidth() > 0);
        java.util.ArrayList<PointF> stored = surface.getEdgePoints();
        // Edge points are stored as fractions of the surface, so they are scaled to pixels; 0.25
        // on a 720 px width gives 180.
        PointF topLeft = new PointF(stored.get(0).x * surface.getWidth(), stored.get(0).y * surface.getHeight());

        touch(surface, MotionEvent.ACTION_DOWN, topLeft);
        touch(surface, MotionEvent.ACTION_MOVE, new PointF(topLeft.x + 20, topLeft.y + 30));
        touch(surface, MotionEvent.ACTION_MOVE, new PointF(topLeft.x + 40, topLeft.y + 60));
        touch(surface, MotionEvent.ACTION_UP, new PointF(topLeft.x + 40, topLeft.y + 60));
        // Dragging from the top-left corner must move that corner.
        assertNotEquals(stored, surface.getEdgePoints());
        view(R.id.buttonBorderEditReset).performClick();
        // Reset brings back exactly the points the editor opened with.
        assertEquals(stored, surface.getEdgePoints());

        touch(surface, MotionEvent.ACTION_DOWN, topLeft);
        touch(surface, MotionEvent.ACTION_MOVE, new PointF(topLeft.x + 40, topLeft.y + 60));
        touch(surface, MotionEvent.ACTION_UP, new PointF(topLeft.x + 40, topLeft.y + 60));
        view(R.id.imageViewSaveButton).performClick();
        ScannerDevice.idle();
        ScannerDevice.await(() -> fragment() instanceof ScanOverviewFragment && processed());
        // Saving after a corner drag crops again, so the stored size changes.
        assertNotEquals(before.size(), stored(page).size());
    }

    @Test
    public void saveWaitsForProcessingThenHandsOverTheDocument() throws Exception {
        // The latch blocks onStartProcessingPage on the processing side, keeping the rotated page
        // in progress so the save button stays disabled.
        CountDownLatch gate = new CountDownLatch(1);
        SMDocumentScannerFactory.getSharedInstance().setScanProcessListener(new ISMScanProcessListener() {
            public void onNewDocument(SMDocumentModel documentModel) { }
            public void onPageCreated(SMPageModel pageModel) { }
            public void onStartProcessingPage(SMPageModel pageModel) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            public void onPageFinished(SMPageModel pageModel) { }
            public void onFinishScanningDocument(SMDocumentModel documentModel) { }
            public void onCancelScanningDocument(SMDocumentModel documentModel) { }
        });
        view(R.id.button_rotate_right).performClick();
        // While a page is processing, the save button is disabled.
        ScannerDevice.await(() -> !view(R.id.imageViewSaveButton).isEnabled());
        gate.countDown();
        ScannerDevice.await(() -> view(R.id.imageViewSaveButton).isEnabled());

        view(R.id.imageViewSaveButton).performClick();
        // Save hands over exactly one document, the same object that was scanned, and closes the
        // activity.
        assertEquals(1, results.documents.size());
        assertSame(document, results.documents.get(0));
        assertTrue(controller.get().isFinishing());
    }

    /** Moves the clock on in display frames of 16 ms, the strip drawn in each, until the condition holds; fails after 20 s. */
    private void framesUntil(BooleanSupplier condition) throws InterruptedException {
        // 720 by 1280 px, the strip test's screen of 360 by 640 dp at xhdpi's scale of 2.
        Canvas screen = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        // Wall-clock limit of 20 s; each pass moves the main looper on 16 ms and draws the strip,
        // so animations and layout keep running.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (view(R.id.recycler_view_document) != null) {
                view(R.id.recycler_view_document).draw(screen);
            }
            // Gives background threads a little real time between frames.
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void frames(int count) throws InterruptedException {
        int[] left = {count};
        // An array because the lambda needs a final holder. It runs exactly count frames: for 1,
        // the first check sees 1 and one frame runs, then the second sees 0 and stops.
        // framesUntil's last assert sees -1, which is still true.
        framesUntil(() -> left[0]-- <= 0);
    }

    /** A finger on the strip: down on the first point, held, through the others a frame apart, up, and a second on. */
    private void finger(RecyclerView strip, int heldFrames, PointF... points) throws InterruptedException {
        touch(strip, MotionEvent.ACTION_DOWN, points[0]);
        // heldFrames of 16 ms each keep the finger still first; 40 frames give 640 ms of clock.
        frames(heldFrames);
        for (PointF point : points) {
            touch(strip, MotionEvent.ACTION_MOVE, point);
            frames(1);
        }
        touch(strip, MotionEvent.ACTION_UP, points[points.length - 1]);
        // 60 frames, about a second, let the strip settle after the finger lifts.
        frames(60);
    }

    /** Points a frame apart from one place to another. */
    private static PointF[] path(float fromX, float fromY, float toX, float toY, int steps) {
        PointF[] points = new PointF[steps + 1];
        for (int i = 0; i <= steps; i++) {
            // Both ends are included, so path(600, y, 20, y, 30) gives 31 points about 19.3 px
            // apart.
            points[i] = new PointF(fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps);
        }
        return points;
    }

    private String counter() {
        return ((TextView) view(R.id.scanCapturedPageCounterTextView)).getText().toString();
    }

    /** The page the strip shows in its middle. */
    private SMPageModel shown(RecyclerView strip) {
        View middle = strip.findChildViewUnder(strip.getWidth() / 2f, strip.getHeight() / 2f);
        return document.getPages().get(strip.getChildAdapterPosition(middle));
    }

    private static Drawable image(RecyclerView strip, int position) {
        return ((ImageView) strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.page_item_image)).getDrawable();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theStripFollowsDragsReordersAndSwipes() throws Exception {
        // Goes back to the scan screen to capture a third page.
        controller.get().onBackPressed();
        ScannerDevice.idle();
        ScannerDevice.createSurfaces(controller.get().getWindow().getDecorView());
        capture(ScannerDevice.page(1600, 1200, new Point(400, 200), new Point(1200, 250), new Point(1200, 1000), new Point(400, 950)));
        // With the Choreographer paused, frames advance only as framesUntil idles the looper.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        view(R.id.imageViewSaveButton).performClick();
        framesUntil(() -> fragment() instanceof ScanOverviewFragment && processed());
        frames(30);
        RecyclerView strip = (RecyclerView) view(R.id.recycler_view_document);
        SMPageModel p1 = document.getPages().get(0), p2 = document.getPages().get(1), p3 = document.getPages().get(2);
        float y = strip.getHeight() / 2f;
        // 700 px upward over 10 steps of 70 px each.
        PointF[] swipeUp = path(360, y, 360, y - 700, 10);
        // After the capture, the newest page is current.
        framesUntil(() -> "Page 3 / 3".equals(counter()));

        // Long-press P3 and drag it before P2: the header shows its new place
        finger(strip, 40, path(600, y, 20, y, 30));
        assertEquals(Arrays.asList(p1, p3, p2), document.getPages());
        assertSame(p3, document.getCurrentPage());
        // The counter follows the current page to its new place, 2 of 3.
        framesUntil(() -> "Page 2 / 3".equals(counter()));

        // Delete P3, then drag the strip one page on: the page shown becomes the current page
        view(R.id.button_delete_page).performClick();
        frames(5);
        ScannerDevice.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        frames(60);
        framesUntil(() -> "Page 1 / 2".equals(counter()));
        // Dragging 300 px to the left moves the strip on one page.
        finger(strip, 0, path(500, y, 200, y, 20));
        assertSame(p2, shown(strip));
        assertSame(p2, document.getCurrentPage());
        framesUntil(() -> "Page 2 / 2".equals(counter()));

        // Back on the first page, a swipe leaves it, and the strip still shows both pages
        finger(strip, 0, path(200, y, 500, y, 20));
        assertSame(p1, shown(strip));
        finger(strip, 0, swipeUp);
        assertEquals(Arrays.asList(p1, p2), document.getPages());
        // Different intrinsic heights show that the two positions still hold different pictures
        // after the swipe.
        assertNotEquals(image(strip, 0).getIntrinsicHeight(), image(strip, 1).getIntrinsicHeight());

        // The second page goes with a swipe, its files too
        finger(strip, 0, path(500, y, 200, y, 20));
        finger(strip, 0, swipeUp);
        assertEquals(Arrays.asList(p1), document.getPages());
        // The swiped-away page's raw picture is deleted with it.
        assertFalse(p2.getRawImage().exists());
        framesUntil(() -> "Page 1 / 1".equals(counter()));
    }
}
