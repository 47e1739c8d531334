package ch.melvelia.document_scanner.model;

/**
 * Scan modes the scan screen starts in while no state has been saved yet.
 */
public class ScanSettings {
    /**
     * A state saved by the scan screen overrides each of these defaults.
     */
    public boolean flashOnByDefault = false;
    public boolean MultiPageEnabledByDefault = false;
    public boolean autoSnapEnabledByDefault = true;
}
