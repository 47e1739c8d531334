package ch.melvelia.document_scanner.factory;

import ch.melvelia.document_scanner.model.SMDocumentModel;

/**
 * Receives the results of the document and QR code scanners.
 */
public interface ISMOnScanResultListener {

    /**
     * @param documentModel the scanned document, or null when the scan was cancelled
     */
    void finishedScanningDocument(SMDocumentModel documentModel);

    /**
     * @param value the scanned text, or null when the scan was cancelled
     */
    void finishedScanningQRCode(String value);

    /**
     * Called when the QR scan screen's secondary button is pressed, with no scan value.
     */
    void secondaryQRButtonPressed();
}
