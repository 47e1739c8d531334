/*
 * Checks that documents waiting in ImageProcessingManager are kept in app storage and taken up
 * again after a restart. Each document is queued while processing is force-paused, so it stays
 * stored as a processingDoc file. ScannerDevice.reset and a new factory then act as a fresh start.
 * restoreDocumentModels queues only the document whose raw picture still exists and removes the
 * other's stored file. The listener must then hear the waiting page start and finish and its
 * document finish, after which its file is gone too.
 */
package ch.melvelia.document_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ch.melvelia.document_scanner.camera.ImageProcessingManager;
import ch.melvelia.document_scanner.factory.ISMScanProcessListener;
import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.SMPageModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundProcessingTest {
    /**
     * Synchronized because the listener's events may be added from another thread while the test
     * reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Context context;

    @Before
    public void newApp() throws Exception {
        ScannerDevice.reset();
        // Each test starts from a cleared ScannerDevice and a factory with an empty results
        // record.
        ScannerDevice.factory(new ScannerDevice.Results());
        context = RuntimeEnvironment.getApplication();
    }

    /** A document whose picture waits for processing while the scan screen holds it back. */
    private SMDocumentModel storedInProcessing(String name) throws Exception {
        // forcePause holds processing back, so the queued document is stored and left unprocessed.
        ImageProcessingManager.getInstance().forcePause();
        SMDocumentModel document = new SMDocumentModel();
        File raw = new File(context.getFilesDir(), name);
        // An 800 by 600 picture of a page whose corners run clockwise from top left.
        Files.write(raw.toPath(), ScannerDevice.jpeg(ScannerDevice.page(800, 600,
                new Point(150, 80), new Point(650, 100), new Point(630, 520), new Point(140, 500))));
        document.newPage().setRawImage(raw);
        ImageProcessingManager.getInstance().processDocument(document);
        // The next page is taken while the first still waits
        document.newPage();
        return document;
    }

    private boolean isStored(SMDocumentModel document) {
        // A stored document is a file named "processingDoc-" plus its id in the app's files
        // directory.
        return Arrays.asList(context.fileList()).contains("processingDoc-" + document.getDocumentId());
    }

    @Test
    public void restoredDocumentsAreProcessedAgainAndForgotten() throws Exception {
        SMDocumentModel waiting = storedInProcessing("waiting.jpg");
        SMDocumentModel lost = storedInProcessing("lost.jpg");
        assertTrue(isStored(waiting) && isStored(lost));
        // Without its raw picture this document cannot be processed again, so restoring must drop
        // it.
        lost.getPages().get(0).getRawImage().delete();

        // The app starts again and hands in its listener
        ScannerDevice.reset();
        ISMScanProcessListener listener = new ISMScanProcessListener() {
            public void onNewDocument(SMDocumentModel documentModel) { }
            public void onPageCreated(SMPageModel pageModel) { }
            public void onStartProcessingPage(SMPageModel pageModel) {
                events.add("start");
            }
            public void onPageFinished(SMPageModel pageModel) {
                events.add("finished");
            }
            public void onFinishScanningDocument(SMDocumentModel documentModel) {
                events.add("document " + documentModel.getDocumentId());
            }
            public void onCancelScanningDocument(SMDocumentModel documentModel) { }
        };
        ScannerDevice.factory(new ScannerDevice.Results()).setScanProcessListener(listener);
        // Returns the ids it queued again; only the document with its picture intact qualifies.
        Set<String> queued = ImageProcessingManager.getInstance().restoreDocumentModels(context, listener);
        assertEquals(Collections.singleton(waiting.getDocumentId()), queued);
        assertFalse(isStored(lost));

        // The page's own finished event follows the document's
        ScannerDevice.await(() -> events.containsAll(Arrays.asList("start", "finished", "document " + waiting.getDocumentId())));
        // Once processed, the document's stored file is removed.
        assertFalse(isStored(waiting));
    }
}
