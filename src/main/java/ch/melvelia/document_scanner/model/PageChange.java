/*
 * Immutable notification payload pairing a processing step with the id of the document, not the
 * page, where it happened.
 */
package ch.melvelia.document_scanner.model;

public class PageChange {
    static public enum Change {
        PROCESSING_STARTED,
        RAW_FILE_SAVED,
        THUMBNAIL_GENERATED,
        CROPPED_GENERATED,
        PROCESSING_FINISHED,
        RAW_THUMBNAIL_SAVED,}

    public final Change type;
    public final String documentID;

    public PageChange(Change type, String documentID) {
        this.type = type;
        this.documentID = documentID;
    }
}
