/*
 * Hosts the document scanning flow in a portrait-locked activity whose content
 * FragmentStateHandler swaps. onCreate registers for notifications, builds the header and hands
 * the fragment manager to the handler. It then opens either a new scan or the scan overview once
 * camera and storage permissions are held, and requests them otherwise. Back presses go to the
 * fragment handler first, the camera is released on pause and on stop, and header model updates
 * from notifications are applied on the UI thread.
 */
package ch.melvelia.document_scanner.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.camera.CameraManager;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.notification.SMNotificationListener;
import ch.melvelia.document_scanner.ui.fragments.FragmentStateHandler;
import ch.melvelia.document_scanner.ui.fragments.FragmentStateHandler.FragmentType;
import ch.melvelia.document_scanner.ui.header.HeaderManager;
import ch.melvelia.document_scanner.ui.header.HeaderModel;

import org.opencv.android.OpenCVLoader;

public class SMDocumentScannerActivity extends Activity implements SMNotificationListener {

        public static final String TAG = SMDocumentScannerActivity.class.getSimpleName();
        /**
         * Checked in onRequestPermissionsResult to recognise this activity's own permission
         * request.
         */
        public static final int PERMISSION_REQUEST_CODE = 1;
        private HeaderManager headerManager;

        static {
                // The native library and OpenCV are loaded once, before any instance exists,
                // because MelveliaDocumentScanner's native methods need them.
                System.loadLibrary("MelveliaDocumentScanner");
                // A failed OpenCV load is only logged; the activity still starts.
                if (!OpenCVLoader.initDebug()) {
                        Log.e(TAG, "Could not load MelveliaDocumentScanner");
                }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setContentView(R.layout.fragment_container);
                SMNotificationCenter.add(this);
                setupHeaderManager();
                // The fragment manager is handed over before openScannerOrScanOverview makes the
                // first replaceFrag call.
                FragmentStateHandler.getInstance().setFragmentManager(getFragmentManager());
                openScannerOrScanOverview(savedInstanceState);
        }

        private void setupHeaderManager() {
                ImageView imageSaveButton = findViewById(R.id.imageViewSaveButton);
                ImageView imageBackButton = findViewById(R.id.imageViewBackButton);
                ImageView underline = findViewById(R.id.textViewHeaderUnderline);

                TextView textHeader = findViewById(R.id.textViewHeader);
                // The header starts as "Content", underlined across its full length.
                SpannableString spannableString = new SpannableString("Content");
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                textHeader.setText(spannableString);

                HeaderModel model = new HeaderModel();
                headerManager = new HeaderManager(imageBackButton, textHeader, underline, imageSaveButton, model);

                //setup listeners
                imageSaveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                FragmentStateHandler.getInstance().replaceFrag(FragmentType.SCAN_OVERVIEW);
                        }
                });

                imageBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                SMDocumentScannerActivity.this.onBackPressed();
                        }
                });
        }

        /**
         * Both permissions are required. A fresh launch, with no saved state and no document to
         * resume, clears the delete-at-startup flag, starts a new document and opens the scan
         * fragment. A restored activity or a resumed document opens the overview instead. After
         * permissions are granted this is called with null, so that path counts as a fresh launch
         * unless the factory reports a resume.
         */
        private void openScannerOrScanOverview(Bundle savedInstanceState) {
                if (isCameraPermissionGranted() && isStoragePermissionGranted()) {
                        if (savedInstanceState == null && !SMDocumentScannerFactory.getSharedInstance().isResumeDocument()) {
                                //document is not in scan process
                                SMDocumentScannerFactory.getSharedInstance().setDeleteOldDocumentAtStartup(false);
                                SMDocumentScannerFactory.getSharedInstance().startNewDocument();
                                FragmentStateHandler.getInstance().replaceFrag(FragmentType.SCAN);
                        } else {
                                FragmentStateHandler.getInstance().replaceFrag(FragmentType.SCAN_OVERVIEW);
                        }
                } else {
                        showRequestPermissionDialog();
                }
        }

        private boolean isCameraPermissionGranted() {
                return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        private boolean isStoragePermissionGranted() {
                return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        private void showRequestPermissionDialog() {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        PERMISSION_REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if (requestCode == PERMISSION_REQUEST_CODE) {
                        // Needs two results, camera at index 0 and storage at index 1, in the
                        // order requested. The length check also covers an interrupted request
                        // with empty arrays. Any denial backs out, which closes the activity
                        // unless a fragment consumes the back press.
                        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                                openScannerOrScanOverview(null);
                        } else {
                                this.onBackPressed();
                        }
                }
        }

        @Override
        public void onStart() {
                super.onStart();
        }

        @Override
        public void onBackPressed() {
                // FragmentStateHandler returns false when it did not handle the press, and only
                // then does the default back behaviour close the activity.
                if (!FragmentStateHandler.getInstance().onBackPressed()) {
                        super.onBackPressed();
                }
        }

        @Override
        protected void onPause() {
                super.onPause();
                // Releasing here as well as in onStop gives up the camera as soon as the activity
                // leaves the foreground.
                this.cleanUpCamera();
        }

        @Override
        protected void onStop() {
                super.onStop();
                cleanUpCamera();
        }

        private void cleanUpCamera() {
                boolean cameraReleased = CameraManager.getInstance().releaseCamera();
                if (cameraReleased) {
                        Log.w(getClass().getSimpleName(), "Camera was not released! Check for leaks");
                }
        }

        @Override
        public void dataChanged(Object data) {
                // Header updates are posted with runOnUiThread because view changes must happen on
                // the UI thread; data of any other type is ignored.
                if (data instanceof HeaderModel) {
                        this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        SMDocumentScannerActivity.this.headerManager.modelChanged((HeaderModel)data);
                                }
                        });

                }
        }

}
