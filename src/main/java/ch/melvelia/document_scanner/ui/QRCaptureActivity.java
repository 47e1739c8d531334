/*
 * Customises the barcode capture screen. initializeContent swaps in its own layout, wires the
 * cancel, back and optional secondary buttons, and fills the labels with localized text. It then
 * returns the barcode view that the base CaptureActivity runs. Cancel and the top-bar back arrow
 * both end capture through onBackPressed, while the secondary button only notifies the factory and
 * leaves the screen open.
 */
package ch.melvelia.document_scanner.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.factory.TranslationKeys;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * QR Code Scanner View
 */
public class QRCaptureActivity extends CaptureActivity {

    /**
     * The returned DecoratedBarcodeView comes from the layout set here, so setContentView has to
     * run before any findViewById call.
     */
    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_qr_capture);

        Button cancel_btn = findViewById(R.id.qr_capture_cancel_button);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelQRCapture();
            }
        });

        TextView textViewQRScanTitle = findViewById(R.id.textViewHeader);
        textViewQRScanTitle.setText(SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelQRScanTitle));

        String info_text = SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelQRScanTopBarMessage);
        TextView info_label = findViewById(R.id.qr_capture_topbar_label);
        info_label.setText(info_text);

        Button secondary_btn = findViewById(R.id.qr_capture_secondary_button);
        // When the factory flag is off, the button is hidden with GONE, so it takes no layout
        // space and gets no click listener.
        if (SMDocumentScannerFactory.getSharedInstance().getShowSecondaryQRButton()) {
            secondary_btn.setText(SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelQRSecondaryButton));
            secondary_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    secondaryQRButtonClicked();
                }
            });
        } else {
            secondary_btn.setVisibility(View.GONE);
        }

        setupTopbar();

        return findViewById(R.id.decorated_barcode_view);
    }

    private void setupTopbar() {
        ImageView backButton = findViewById(R.id.imageViewBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void cancelQRCapture() {
        onBackPressed();
    }

    /**
     * Only reports the click through the factory; capture keeps running.
     */
    private void secondaryQRButtonClicked() {
        SMDocumentScannerFactory.getSharedInstance().sendSecondaryButtonClicked();
    }

}
