package ch.melvelia.document_scanner.camera;

/**
 * Told by a runnable when its work is done.
 */
public interface RunnableListener {
    /**
     * Called as the last step, once the runnable's work has been handed on.
     */
    void runnableDidFinish();
}
