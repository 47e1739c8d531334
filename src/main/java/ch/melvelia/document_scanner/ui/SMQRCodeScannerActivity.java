/*
 * Starts a QR scan through the ZXing IntentIntegrator with QRCaptureActivity as the capture
 * screen. It passes the decoded text to the factory and then finishes, showing no layout of its
 * own.
 */
package ch.melvelia.document_scanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SMQRCodeScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentIntegrator qr_capture = new IntentIntegrator(this);
        qr_capture.setPrompt("");
        qr_capture.setCaptureActivity(QRCaptureActivity.class);
        qr_capture.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for requests other than its scan, which fall through to
        // the default handling. A cancelled scan still yields a result, and its contents are null.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            SMDocumentScannerFactory.getSharedInstance().sendQRCodeResult(result.getContents());
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
