/*
 * Runs page-processing runnables one after another on a single worker thread, fed from a FIFO
 * queue of pages. Documents with pages still to do are kept in a map. Every PageChange
 * notification writes the document to a private file, so restoreDocumentModels can queue the work
 * again after the process restarts. After each run, every tracked document whose pages are all
 * clean and finished is reported to the scan process listener, dropped from the map and its file
 * deleted. forcePause stops new runs from starting until processAgain is called.
 */
package ch.melvelia.document_scanner.camera;

import android.content.Context;
import android.util.Log;

import ch.melvelia.document_scanner.factory.ISMScanProcessListener;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.model.ModelBase;
import ch.melvelia.document_scanner.model.PageChange;
import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.notification.SMNotificationListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.opencv.android.OpenCVLoader;

public class ImageProcessingManager implements RunnableListener, SMNotificationListener {
    private static final String TAG = "ImageProcessManager";
    /**
     * Lazily created by getInstance; construction loads native code and registers with the
     * notification center.
     */
    private static ImageProcessingManager _manager;
    /**
     * Prefix plus document id forms the file name in the app's private file storage, e.g.
     * "processingDoc-" followed by the id.
     */
    private static final String PROCESSING_FILE_PREFIX = "processingDoc-";
    /**
     * While true, dequeueIfPossible starts nothing; queued runnables wait until processAgain.
     */
    private boolean isForcePaused = false;

    ExecutorService mExecutor;
    /**
     * Futures of submitted runs, used only by isStable; guarded by this object's monitor through
     * the synchronized methods.
     */
    List<Future<?>> futures = new ArrayList<>();
    /**
     * Pending runnables in FIFO order; contains relies on ImageProcessRunnable.equals, so one page
     * is queued at most once.
     */
    ConcurrentLinkedQueue<ImageProcessRunnable> mImageProcessQueue = new ConcurrentLinkedQueue<>();
    /**
     * Documents with outstanding pages, keyed by document id; concurrent because the worker thread
     * and callers both read and remove entries.
     */
    private Map<String, SMDocumentModel> documentsInQueue = new ConcurrentHashMap<>();
    /**
     * Set only by restoreDocumentModels; stays null until that has been called, and no
     * document-finished callbacks are sent before then.
     */
    private ISMScanProcessListener scanProcessListener;

    private ImageProcessingManager() {
        // The native scanner library must be loaded before any runnable calls into
        // MelveliaDocumentScanner.
        System.loadLibrary("MelveliaDocumentScanner");

        // A false result is only logged; construction carries on.
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "Could not load MelveliaDocumentScanner");
        }

        // One thread plus a fair queue of capacity one, so at most one task runs and one waits; a
        // further submit is rejected by AbortPolicy with an exception. The keep-alive has no
        // effect because core and maximum sizes are equal.
        mExecutor = new ThreadPoolExecutor(1, 1, 5000L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1, true),
                new ThreadPoolExecutor.AbortPolicy());

        // Registration routes PageChange notifications to dataChanged, which is what keeps the
        // saved document files current.
        SMNotificationCenter.getInstance().addListener(this);
    }

    public static synchronized ImageProcessingManager getInstance() {
        if (_manager == null) _manager = new ImageProcessingManager();
        return _manager;
    }

    /**
     * Starts only one queued runnable; each later one is started from runnableDidFinish when the
     * previous run ends.
     */
    public void processAgain() {
        isForcePaused = false;
        dequeueIfPossible();
    }

    public void forcePause() {
        isForcePaused = true;
    }


    /**
     * Queues every page that is unfinished or dirty and still has a raw image file, and removes
     * such pages when the raw file is gone; clean finished pages are left alone. Returns whether
     * anything was queued. Example: pages A finished and clean, B dirty with raw file, C
     * unfinished without raw file; B is queued, C removed, true returned.
     */
    public boolean processDocument(SMDocumentModel docuModel) {
        boolean keepForQueue = false;
        for (SMPageModel page : docuModel.getPages()) {
            if (!page.isFinished() || page.isDirty()) {
                if (page.getRawImage() != null && page.getRawImage().exists()) {
                    keepForQueue = true;
                    // Known before its page is queued, so a page finished at once still finds it.
                    documentsInQueue.put(docuModel.getDocumentId(), docuModel);
                    enqueuePageForProcessing(page);
                } else {
                    docuModel.removePage(page);

                }
            }
        }

        // When nothing was queued and the document has no pages left, it is forgotten and its
        // saved file deleted; if finished pages remain, the file is kept here.
        if (!keepForQueue && docuModel.getPages().size() == 0) {
            removeProcessedDocument(docuModel.getDocumentId());
        }
        return keepForQueue;
    }


    //Synchronized since it can be called from the different Runnables on Callback / Notification and
    // Itself
    public synchronized void enqueuePageForProcessing(SMPageModel page) {

        // The page is marked PROCESSING even when an equal runnable is already queued and this one
        // is dropped.
        ImageProcessRunnable runnable = new ImageProcessRunnable(page);
        page.setProcessingState(ModelBase.ProcessState.PROCESSING);
        if (!mImageProcessQueue.contains(runnable)) {
            runnable.setListener(this);
            mImageProcessQueue.add(runnable);
            Log.d(TAG, "  Process enqueued");
            // Dequeuing right away may start this page immediately if the executor can take it.
            dequeueIfPossible();
        } else {
            Log.d(TAG, "  Process NOT enqueued, Page is already in Queue");

        }

    }

    //Synchronized since it can be called from the different Runnables on Callback / Notification and
    // Itself
    public synchronized void dequeueIfPossible() {
        if (isForcePaused) {
            Log.i(TAG, "  Still on SCAN Fragment. no processing");
            return;
        }

        Log.i(TAG, "  Not on SCAN, will check queue for processable item");

        // Takes the head of the queue, so pages start in the order they were enqueued.
        ImageProcessRunnable runnable = mImageProcessQueue.poll();
        if (runnable != null) {
            Log.i(TAG, "  Add Process from Queue to Excecutor");
            try {
                SMNotificationCenter.getInstance().notifyDataChanged(this);
                Future<?> future = mExecutor.submit(runnable);
                futures.add(future);
            } catch (Exception e) {
                // The executor did not accept the task; keep it queued for a later attempt
                Log.i(TAG, "dequeueIfPossible: could not start processing element. will put it back to queue");
                // The runnable goes back at the tail, so it can end up behind pages queued after
                // it; it is retried on the next enqueue, processAgain or finished run.
                mImageProcessQueue.add(runnable);


            }
        }

    }


    /**
     * Any failure (missing file, bad stream, wrong class) yields a new empty SMDocumentModel
     * instead of null, so callers can always read its id and pages.
     */
    private SMDocumentModel loadDocumentModel(String filename, Context context) {
        SMDocumentModel docModel;
        try (FileInputStream fis = context.openFileInput(filename);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            docModel = (SMDocumentModel) is.readObject();

            Log.d("SavingModelMessage", "ScanManager: Load Success: Document with Pages: " + docModel.getPages().size());
            return docModel;
        } catch (Exception e) {
            Log.d("SavingModelMessage", "ScanManager: Load Fail: " + e.getMessage());
            return new SMDocumentModel();
        }
    }

    /**
     * Resumes work saved under the file prefix and returns the ids of documents that got pages
     * queued. Files whose document needs no work are deleted. Documents already tracked in memory
     * are skipped, so calling this twice does not queue them again.
     */
    public Set<String> restoreDocumentModels(Context ctx, ISMScanProcessListener scanProcessListener) {
        Set<String> documentIds = new HashSet<>();
        // Called only for the effect of creating the ScanManager singleton; the result is
        // discarded.
        ScanManager.getInstance();

        this.scanProcessListener = scanProcessListener;

        String[] files = ctx.fileList();
        for (String filename : files) {
            if (filename.startsWith(PROCESSING_FILE_PREFIX)) {
                SMDocumentModel model = loadDocumentModel(filename, ctx);
                if (!documentsInQueue.containsKey(model.getDocumentId())) {
                    if (!processDocument(model)) {
                        ctx.deleteFile(filename);
                    } else {
                        documentIds.add(model.getDocumentId());
                    }

                }

            }
        }
        return documentIds;
    }

    /**
     * Overwrites the whole file for the document; ids not tracked in memory are only logged, so
     * pages of an already closed document do not recreate its file.
     */
    public void saveDocumentModel(String id) {
        if (documentsInQueue.containsKey(id)) {
            Context ctx = SMDocumentScannerFactory.getSharedInstance().getContext();
            String filename = PROCESSING_FILE_PREFIX + id;
            SMDocumentModel model = documentsInQueue.get(id);
            try (FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                 ObjectOutputStream os = new ObjectOutputStream(fos)) {
                os.writeObject(model);
                Log.d("SavingModelMessage", "ScanManager: Save Success");
            } catch (Exception e) {
                Log.d("SavingModelMessage", "ScanManager: Save Fail: " + e.getMessage());
            }
        } else {
            Log.d("SavingModelMessage", "ScanManager: Save Fail: document not in Queue");
        }
    }

    /**
     * True when every page is clean and finished, including when the page list is empty; an id
     * that is not tracked also counts as done.
     */
    public boolean isDocumentDone(String documentID) {
        if (documentsInQueue.containsKey(documentID)) {
            boolean allPagesProcessed = true;
            for (SMPageModel pageModel : documentsInQueue.get(documentID).getPages()) {
                allPagesProcessed &= !pageModel.isDirty() && pageModel.isFinished();
            }
            return allPagesProcessed;
        }
        return true;
    }

    /**
     * Deleting a file that does not exist just returns false, so this is harmless to call twice.
     */
    public void removeProcessedDocument(String documentId) {
        documentsInQueue.remove(documentId);
        Context ctx = SMDocumentScannerFactory.getSharedInstance().getContext();
        String filename = PROCESSING_FILE_PREFIX + documentId;
        ctx.deleteFile(filename);
    }

    /**
     * Stable means nothing is waiting and every submitted run has completed; the future list is
     * cleared only in that case, so it does not grow without bound.
     */
    public synchronized boolean isStable() {
        boolean allTasksDone = true;
        for (Future<?> future : futures) {
            allTasksDone &= future.isDone();
        }
        if (allTasksDone) {
            futures.clear();
        }
        return mImageProcessQueue.isEmpty() && allTasksDone;
    }


    @Override
    public void runnableDidFinish() {
        Log.i(TAG, "runnableDidFinish: ");
        dequeueIfPossible();

        // Iterate over a copy, finished documents are removed from the map inside the loop
        for (String id : new ArrayList<>(documentsInQueue.keySet())) {
            if (isDocumentDone(id)) {
                if (null != scanProcessListener) {
                    // The document is read from the map before removeProcessedDocument deletes its
                    // entry, so the listener receives the model.
                    scanProcessListener.onFinishScanningDocument(documentsInQueue.get(id));
                }
                removeProcessedDocument(id);
            }
        }
        SMNotificationCenter.getInstance().notifyDataChanged(this);

    }

    @Override
    public void dataChanged(Object o) {
        // Only PageChange notifications are handled; others are ignored.
        if (o instanceof PageChange) {
            PageChange change = (PageChange) o;
            saveDocumentModel(change.documentID);
        }
    }
}
