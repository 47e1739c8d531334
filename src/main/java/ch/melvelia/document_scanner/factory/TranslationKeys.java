package ch.melvelia.document_scanner.factory;

/**
 * Keys of the texts SML10n gives; each has a string resource of the same name.
 */
public enum TranslationKeys {
    /**
     * Renaming a key also needs the string resource of that name renamed, or its text is lost.
     */
    SMLabelBorderEditReset,
    SMLabelDocumentFileNamePrefix,
    SMLabelDocumentRenamePrompt,
    SMLabelFilterBlackWhite,
    SMLabelFilterColor,
    SMLabelFilterGrayscale,
    SMLabelFilterMagicColor,
    SMLabelPage,
    SMLabelPreviewDeleteAlertText,
    SMLabelPreviewEditColor,
    SMLabelQRScanTitle,
    SMLabelQRScanTopBarMessage,
    SMLabelQRSecondaryButton,
    SMLabelScanCancelAlertText,
    SMLabelScanDocumentFound,
    SMLabelScanDocumentToSmall,
    SMLabelScanSearchingForDocument,
    SMLabelScanUseManualCapture
}
