/*
 * Flags, all true by default, that a host clears to hide single buttons on the scanner, overview
 * and border-edit screens.
 */
package ch.melvelia.document_scanner.model;

/**
 * Which buttons the scanner's screens show; every button shows by default.
 */
public class UISettings {
    public boolean scannerShowGalleryIcon = true;
    public boolean scannerShowSinglePageMultiPageIcon = true;
    public boolean scannerShowEnterDetailedName = true;
    public boolean scannerTintCameraButton = true;
    public boolean scannerShowAutoManualSnapIcon = true;
    public boolean scannerShowFlashOnOffIcon = true;

    /**
     * The overview screen's toolbar flags; each that stays true keeps its button.
     */
    public boolean scanOverviewShowEditColorsIcon = true;
    public boolean scanOverviewShowEditBorderIcon = true;
    public boolean scanOverviewShowRotateLeftIcon = true;
    public boolean scanOverviewShowRotateRightIcon = true;
    public boolean scanOverviewShowDeletePageIcon = true;

    public boolean editBorderShowButtonBackground = true;
}
