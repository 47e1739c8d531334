package ch.melvelia.document_scanner.notification;

/**
 * Gets every object sent through SMNotificationCenter, on its worker thread.
 */
public interface SMNotificationListener {
    /**
     * The data may be any object, such as ScanRunnable's debug bitmap.
     */
    void dataChanged(Object data);
}
