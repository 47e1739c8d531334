package ch.melvelia.document_scanner.factory;

import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.SMPageModel;

/**
 * Hears each document and page event, also of documents processed after the scanner closed.
 */
public interface ISMScanProcessListener {

    void onNewDocument(SMDocumentModel documentModel);

    void onPageCreated(SMPageModel pageModel);

    /**
     * Blocking here holds the page's processing back until it returns.
     */
    void onStartProcessingPage(SMPageModel pageModel);

    /**
     * May arrive after onFinishScanningDocument for the same document.
     */
    void onPageFinished(SMPageModel pageModel);

    void onFinishScanningDocument(SMDocumentModel documentModel);

    void onCancelScanningDocument(SMDocumentModel documentModel);
}
