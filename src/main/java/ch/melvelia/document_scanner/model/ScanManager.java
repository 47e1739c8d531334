/*
 * Process-wide singleton holding the document being scanned, together with the auto-snap and
 * multi-scan switches and a timer that spaces multi-scan captures. startNewDocument optionally
 * deletes the old document's files, builds a new SMDocumentModel, then broadcasts CREATE.
 */
package ch.melvelia.document_scanner.model;

import ch.melvelia.document_scanner.notification.SMNotificationCenter;

// Holds the current document and the scan mode flags
public class ScanManager {
    private static ScanManager _instance;

    private Boolean autoSnapEnabled = true;
    private Boolean multiScanEnabled = false;
    private long lastMultiScanTime = 0;
    /**
     * Static, so shared by all instances: the minimum gap in milliseconds between two ready
     * answers from isMultiScanReady.
     */
    private static long blockingTime = 3000;

    private SMDocumentModel document;

    private ScanManager() {}

    public static synchronized ScanManager getInstance() {
        if (_instance == null) {
            _instance = new ScanManager();
        }
        return _instance;
    }

    public SMDocumentModel getDocument() {
        return document;
    }

    /**
     * Swaps the document in with no cleanup and no notification; the factory's resumeDocument uses
     * it.
     */
    public void setDocument(SMDocumentModel document) {
        this.document = document;
    }

    /**
     * The old document's files go first, then the new document is built, which notifies the
     * process listener. Only then is CREATE broadcast, so receivers already get the new document
     * from getDocument.
     */
    public void startNewDocument(boolean deleteOldDocumentAtStartup){
        if(deleteOldDocumentAtStartup == true) {
            if (document != null) {
                document.cleanup();
            }
        }
        document = new SMDocumentModel();
        SMNotificationCenter.notify(ModelBase.CRUDChange.CREATE);
    }

    public Boolean getAutoSnapEnabled() {
        return autoSnapEnabled;
    }

    public void setAutoSnapEnabled(Boolean autoSnapEnabled) {
        this.autoSnapEnabled = autoSnapEnabled;
    }

    public void toggleAutoSnapEnabled(){
        setAutoSnapEnabled(!getAutoSnapEnabled());
    }

    /**
     * Ready once the 3000 ms window has passed, which then starts again; not ready within it.
     */
    public Boolean isMultiScanReady() {
        // lastMultiScanTime starts at 0, so the first call is always ready. With the last ready
        // call at 10000 ms, a call at 12999 tests 13000 <= 12999, which is false. A call at 13000
        // is ready and restarts the window from there.
        long time = System.currentTimeMillis();
        Boolean isReady;
        if(lastMultiScanTime + blockingTime <= time){
            isReady = true;
            lastMultiScanTime = System.currentTimeMillis();
        } else {
            isReady = false;
        }
        return isReady;
    }

    public void toggleMultiScanEnabled(){
        setMultiScanEnabled(!getMultiScanEnabled());
    }

    public Boolean getMultiScanEnabled() {
        return multiScanEnabled;
    }

    public void setMultiScanEnabled(Boolean multiScanEnabled) {
        this.multiScanEnabled = multiScanEnabled;
    }
}
