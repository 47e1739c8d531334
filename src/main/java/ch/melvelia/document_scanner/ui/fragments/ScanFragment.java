/*
 * Runs the camera capture screen: it sizes the camera preview, restores the flash, auto-snap and
 * multi-page toggles from saved UI state with scan-settings defaults, and connects the bottom-bar
 * and header buttons to the shared camera, scan and picture managers. A toggle first changes its
 * manager; saveAndUpdateUIState then stores all three states and redraws the icons. Capture
 * progress arrives as notifications in fragmentDataChanged, which shows or hides the spinner,
 * vibrates, passes scan results to the message center and opens the overview in single-page mode.
 * A gallery pick is decoded, rotated by its EXIF orientation, written as a JPEG to app storage and
 * added as a new page before processing starts.
 */
package ch.melvelia.document_scanner.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.camera.CameraManager;
import ch.melvelia.document_scanner.camera.CameraPreview;
import ch.melvelia.document_scanner.camera.ImageProcessingManager;
import ch.melvelia.document_scanner.camera.PictureManager;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.model.ScanSettings;
import ch.melvelia.document_scanner.model.UISettings;
import ch.melvelia.document_scanner.notification.SMNotifiableFragment;
import ch.melvelia.document_scanner.scanner.SMScanResult;
import ch.melvelia.document_scanner.ui.header.HeaderModel;
import ch.melvelia.document_scanner.ui.messages.MessageCenter;
import ch.melvelia.document_scanner.ui.messages.MessageView;
import ch.melvelia.document_scanner.ui.states.UIStateManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.opencv.core.Size;

public class ScanFragment extends SMNotifiableFragment implements View.OnClickListener {


    protected static final String TAG = "ScanFragment";
    private CameraPreview cameraPreview;
    private RelativeLayout cameraLayout;
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult to
     * recognise the gallery result.
     */
    private int PICK_IMAGE_REQUEST = 1;


    private CameraManager cameraManager;
    private ScanManager scanManager;
    private UIStateManager stateManager;
    private SML10n translator;

    private ImageView debugImageView;

    private ProgressBar progressBarCamera;

    private HeaderModel headerModel;
    private MessageCenter messageCenter;
    private ImageButton imageFromGalleryButton;
    private ImageButton enterDetailedNamePopUpButton;
    private ImageButton singleMultiPageButton;
    private ImageButton manualCaptureButton;
    private ImageButton autoManualSnapButton;
    private ImageButton flashOnOffButton;


    /**
     * Keys under which UIStateManager stores the three toggles.
     */
    public enum UIStates {PAGE_STATE, SNAP_STATE, FLASH_STATE}

    /**
     * The setup order matters: setUpCameraAndCameraLayout assigns cameraManager and scanManager,
     * and loadUIStates, called last, reads and writes both and redraws buttons that
     * setUpBottomBarButtons has just looked up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_scan, container, false);

        setUpHeader(v);
        setUpCameraAndCameraLayout(v);
        setUpBottomBarButtons(v);
        loadUIStates();
        return v;
    }

    private void setUpHeader(View v) {
        //init debug
        debugImageView = v.findViewById(R.id.debugImageView);

        //Translator
        translator = SML10n.getSharedInstance();

        //get Header and start config
        headerModel = new HeaderModel();
        // Header clicks for save and back come back to this fragment's onClick.
        headerModel.registerClickListener(this);
        // The flag is added to the activity window, not to this fragment's view.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setUpCameraAndCameraLayout(View v) {

        //init message Center
        MessageView messageView = v.findViewById(R.id.toastView);
        // MessageCenter is a shared instance; binding the view here sends its messages to this
        // fragment's toast view.
        messageCenter = MessageCenter.getInstance();
        messageCenter.setMessageView(messageView);
        // Turned on here and turned off in fragmentDataChanged while a picture is being taken.
        messageCenter.setShouldUpdateMessages(true);

        cameraPreview = v.findViewById(R.id.preview_container);
        cameraLayout = v.findViewById(R.id.camLayout);


        //init camera background
        cameraLayout.setBackgroundColor(Color.BLACK);

        //change camera Orientation
        cameraManager = CameraManager.getInstance();
        cameraManager.updateCameraOrientation(getActivity());

        //Camera ProgressBar
        progressBarCamera = v.findViewById(R.id.progressBarCamera);
        // Stays hidden until a capture starts; it is shown on TAKE_PICTURE or a manual capture and
        // hidden again on PICTURE_TAKEN.
        progressBarCamera.setVisibility(View.INVISIBLE);

        //Model
        scanManager = ScanManager.getInstance();


        //display the preview after all elements are loaded
        cameraLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Runs once layout has given cameraLayout a real height, which setSizeAndScale
                    // needs; before layout getHeight() returns 0.
                    @Override
                    public void onGlobalLayout() {
                        /*Initialize Preview size after the view is drawn*/
                        setSizeAndScale();

                        // Removed after the first call, so the preview is sized once per created
                        // view and not on every later layout pass.
                        cameraLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

    }

    private void setUpBottomBarButtons(View v) {
        getButtonsById(v);
        // Visibility comes from UISettings before listeners are attached; buttons set to GONE
        // still get listeners but cannot be tapped.
        applyUISettingsToBottomBar();
        setOnClickListenersForButtons();
    }

    private void getButtonsById(View v) {
        imageFromGalleryButton = v.findViewById(R.id.imageFromGalleryButton);
        singleMultiPageButton = v.findViewById(R.id.singleMultiPageButton);
        enterDetailedNamePopUpButton = v.findViewById(R.id.enterDetailedNamePopUp);
        manualCaptureButton = v.findViewById(R.id.manualCaptureButton);
        autoManualSnapButton = v.findViewById(R.id.autoManualSnapButton);
        flashOnOffButton = v.findViewById(R.id.flashOnOffButton);
    }

    private void applyUISettingsToBottomBar() {
        UISettings uiSettings = SMDocumentScannerFactory.getSharedInstance().getUiSettings();
        imageFromGalleryButton.setVisibility(uiSettings.scannerShowGalleryIcon ? View.VISIBLE : View.GONE);
        singleMultiPageButton.setVisibility(uiSettings.scannerShowSinglePageMultiPageIcon ? View.VISIBLE : View.GONE);
        enterDetailedNamePopUpButton.setVisibility(uiSettings.scannerShowEnterDetailedName ? View.VISIBLE : View.GONE);
        if (uiSettings.scannerTintCameraButton)
            manualCaptureButton.getDrawable().setColorFilter(getResources().getColor(R.color.SMTabbarTintColor), PorterDuff.Mode.SRC_ATOP);
        autoManualSnapButton.setVisibility(uiSettings.scannerShowAutoManualSnapIcon ? View.VISIBLE : View.GONE);
        flashOnOffButton.setVisibility(uiSettings.scannerShowFlashOnOffIcon ? View.VISIBLE : View.GONE);
    }

    private void setOnClickListenersForButtons() {
        imageFromGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getImageFromGallery();
            }
        });
        singleMultiPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleMultiPageToggled();
            }
        });
        enterDetailedNamePopUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEnterDetailedNamePopUp();
            }
        });
        manualCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeManualPictureClicked();
            }
        });
        autoManualSnapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoManualSnapToggled();
            }
        });
        flashOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashOnOffToggled();
            }
        });
    }


    /**
     * onPause releases the camera, so each resume rebuilds the camera state: processing is paused,
     * orientation and message timing are reset, the page count and save button are refreshed, and
     * the toggles are reloaded before the preview restarts.
     */
    @Override
    public void onResume() {
        super.onResume();

        //force pause
        ImageProcessingManager.getInstance().forcePause();

        CameraManager.getInstance().updateCameraOrientation(getActivity());

        messageCenter.setLastTimeToCurrent();

        //set update SaveButton
        headerModel.refreshPageCount(getActivity());
        headerModel.commit();

        updateSaveButton();

        cameraPreview.setDisplayOrientation();
        //load SnapState, once the camera is open so that the flash state applies
        loadUIStates();
        cameraPreview.restartPreview();


    }

    @Override
    public void onPause() {
        super.onPause();
        // Released on every pause; onResume restores orientation and restarts the preview.
        CameraManager.getInstance().releaseCamera();

        // Paired with the forcePause call in onResume.
        ImageProcessingManager.getInstance().processAgain();

    }

    private void saveAndUpdateUIState() {
        saveUIStates();
        updateUI();
    }

    /**
     * Stores the values held by the managers, not the icons, so it has to run after a manager is
     * toggled. stateManager is assigned only in loadUIStates, which onCreateView calls first.
     */
    public void saveUIStates() {


        stateManager.setUIState(UIStates.SNAP_STATE, scanManager.getAutoSnapEnabled());
        stateManager.setUIState(UIStates.FLASH_STATE, cameraManager.isFlashLightOn());
        stateManager.setUIState(UIStates.PAGE_STATE, scanManager.getMultiScanEnabled());
    }


    /**
     * A value missing from saved state falls back to its scan-settings default. If reading throws
     * partway, all three managers are reset to the defaults, which also replaces any saved value
     * already applied.
     */
    public void loadUIStates() {

        stateManager = UIStateManager.getInstance();
        ScanSettings scanSettings = SMDocumentScannerFactory.getSharedInstance().getScanSettings();
        try {
            boolean savedFlashMode = stateManager.getUIState(UIStates.FLASH_STATE, scanSettings.flashOnByDefault);
            cameraManager.setFlashLightOn(savedFlashMode);

            boolean savedPageState = stateManager.getUIState(UIStates.PAGE_STATE, scanSettings.MultiPageEnabledByDefault);
            scanManager.setMultiScanEnabled(savedPageState);

            boolean savedSnapMode = stateManager.getUIState(UIStates.SNAP_STATE, scanSettings.autoSnapEnabledByDefault);
            scanManager.setAutoSnapEnabled(savedSnapMode);


        } catch (Exception e) {
            Log.d(TAG, "states empty, or could not read sharedPrefs. Setting Default state.");
            //Settings adapter
            scanManager.setMultiScanEnabled(scanSettings.MultiPageEnabledByDefault);
            scanManager.setAutoSnapEnabled(scanSettings.autoSnapEnabledByDefault);
            cameraManager.setFlashLightOn(scanSettings.flashOnByDefault);

        }
        updateUI();
    }

    /**
     * Only redraws the icons from manager state and writes no state.
     */
    public void updateUI() {
        setFlashOn(cameraManager.isFlashLightOn());
        setAutoSnap(scanManager.getAutoSnapEnabled());
        setMultipage(scanManager.getMultiScanEnabled());
    }


    public void setFlashOn(Boolean isFlashOn) {
        if (isFlashOn) flashOnOffButton.setImageResource(R.drawable.sm_icon_flash_on);
        else flashOnOffButton.setImageResource(R.drawable.sm_icon_flash_off);
    }


    public void setAutoSnap(Boolean isAutoSnap) {
        if (isAutoSnap)
            autoManualSnapButton.setImageResource(R.drawable.sm_icon_snap_auto);
        else
            autoManualSnapButton.setImageResource(R.drawable.sm_icon_snap_man);
    }

    public void setMultipage(Boolean isMultipage) {
        if (isMultipage)
            singleMultiPageButton.setImageResource(R.drawable.sm_icon_multipage);
        else
            singleMultiPageButton.setImageResource(R.drawable.sm_icon_single_page);
    }


    /**
     * Save is shown in multi-page mode even with no pages, and in single-page mode only once a
     * page exists. Example: single-page with 0 pages hides it; switching to multi-page shows it.
     * The document must not be null here.
     */
    private void updateSaveButton() {
        if (ScanManager.getInstance().getMultiScanEnabled() || ScanManager.getInstance().getDocument().getPages().size() > 0) {
            headerModel.setShowSave(true);
            headerModel.registerClickListener(this);
            headerModel.commit();
        } else {
            headerModel.setShowSave(false);
            headerModel.commit();

        }
    }


    /**
     * Makes cameraLayout as wide as the preview's aspect ratio requires at its current height, and
     * centres it. Example: a 1920x1080 preview in a layout 1000 px tall gives (1920/1080)*1000,
     * about 1777 px wide. Size holds doubles, so the ratio is not cut to an integer before the
     * multiplication. Any exception is logged and the layout is left unchanged.
     */
    public void setSizeAndScale() {

        try {
            cameraManager.updatePreviewFrameSize();
            Size previewSize = cameraManager.getPreviewSize();

            RelativeLayout.LayoutParams cameraPreviewLayout = (RelativeLayout.LayoutParams) cameraLayout.getLayoutParams();
            cameraPreviewLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            cameraPreviewLayout.width = (int) ((previewSize.width / previewSize.height) * cameraLayout.getHeight());
            cameraLayout.setLayoutParams(cameraPreviewLayout);
        } catch (Exception e) {
            Log.e("ScanFragment", "setSizeAndScale: Cannot get Preview size for Camera. Camera was not release somewhere", e);
        }

    }


    /**
     * Receives events from the notification center. SMScanResult objects go to the message center,
     * TAKE_PICTURE mutes messages and shows the spinner, and a Bitmap is shown in the debug view.
     * updateUI runs at the end for every event.
     */
    @Override
    public void fragmentDataChanged(Object dataObject) {
        if (dataObject == PictureManager.CameraEvents.PICTURE_TAKEN) {
            headerModel.refreshPageCount(getActivity());
            headerModel.commit();
            messageCenter.setShouldUpdateMessages(true);
            progressBarCamera.setVisibility(View.INVISIBLE);
            vibrate();
            // In single-page mode one captured picture completes the scan, so the overview opens
            // at once; in multi-page mode the camera stays open for more pages.
            if (!scanManager.getMultiScanEnabled()) {
                FragmentStateHandler.getInstance().replaceFrag(FragmentStateHandler.FragmentType.SCAN_OVERVIEW);
            }
            updateUI();
        }

        if (dataObject != null && dataObject instanceof SMScanResult) {
            messageCenter.handleScanResultWithPrio((SMScanResult) dataObject);
        }

        if (dataObject == PictureManager.CameraEvents.TAKE_PICTURE) {
            messageCenter.setShouldUpdateMessages(false);
            progressBarCamera.setVisibility(View.VISIBLE);
        } else if (dataObject instanceof Bitmap) {
            Log.d(TAG, "fragmentDataChanged: new debug bitmap");
            debugImageView.setImageBitmap((Bitmap) dataObject);

        }
        updateUI();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.manualCaptureButton) {
            progressBarCamera.setVisibility(View.VISIBLE);
            PictureManager.getInstance().takePictureManual(getActivity());

        } else if (v.getId() == R.id.imageViewSaveButton) {
            // The header save button opens the overview with no further check.
            FragmentStateHandler.getInstance().replaceFrag(FragmentStateHandler.FragmentType.SCAN_OVERVIEW);

        } else if (v.getId() == R.id.imageViewBackButton) {
            getActivity().onBackPressed();
        }

    }


    /**
     * The picker runs asynchronously and its result is handled later in onActivityResult, while
     * the toggle states are saved right away.
     */
    public void getImageFromGallery() {
        startGalleryPicturePickerIntent();
        saveAndUpdateUIState();
    }

    /**
     * updateSaveButton runs after the toggle because save visibility depends on the multi-page
     * flag.
     */
    public void singleMultiPageToggled() {
        scanManager.toggleMultiScanEnabled();
        updateSaveButton();
        saveAndUpdateUIState();
    }

    public void autoManualSnapToggled() {
        scanManager.toggleAutoSnapEnabled();
        saveAndUpdateUIState();
    }

    public void flashOnOffToggled() {
        cameraManager.toggleFlash();
        saveAndUpdateUIState();
    }

    /**
     * The spinner stays visible until a PICTURE_TAKEN event hides it in fragmentDataChanged.
     */
    public void takeManualPictureClicked() {
        progressBarCamera.setVisibility(View.VISIBLE);
        PictureManager.getInstance().takePictureManual(getActivity());
        saveAndUpdateUIState();
    }

    public void openEnterDetailedNamePopUp() {
        FragmentStateHandler.getInstance().showDialog(FragmentStateHandler.DialogType.CUSTOM_DIALOG_FRAGMENT);
    }


    public void startGalleryPicturePickerIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                PICK_IMAGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes, cancelled picks and results without a data URI are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK
                && intent != null && intent.getData() != null) {

            String intentURIstring = intent.toUri(0);

            Uri filePath = intent.getData();
            Log.d("ScanFragment", "onActivityResult: " + intentURIstring);
            SMPageModel newPage = null;
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                // The page is created before decoding and saving finish; a failure later in this
                // block removes it again below.
                newPage = ScanManager.getInstance().getDocument().newPage();
                //Now we hae the bitmap we need to rotate, save to file, then adda path to our new created page
                Matrix matrix = new Matrix();
                // Rotating the pixels by the EXIF angle stores the image upright, because
                // Bitmap.compress writes no orientation tag; with 0 degrees the matrix leaves the
                // image unchanged.
                matrix.postRotate(getRotationInDegrees(filePath));
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);


                // Timestamped down to milliseconds so imports get distinct names; hh in a
                // SimpleDateFormat pattern is the 12-hour hour field.
                String bitMapName = "document_scanner_pic_" + getDate(System.currentTimeMillis(), "dd_MM_yyyy_hh_mm_ss_SSS");

                File directory = getActivity().getFilesDir();

                File bitmapFile = new File(directory, bitMapName + ".jpg");
                // try-with-resources closes the stream even when compress or flush throws; quality
                // 100 is the highest JPEG quality.
                try (FileOutputStream fos = new FileOutputStream(bitmapFile)) {
                    // Writing the bitmap to the output stream
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                }
                //cleanup
                bitmap.recycle();

                Log.d(TAG, bitmapFile + ",Bitmap= " + bitMapName);
                Log.d("ScanFragment", "fileName: " + bitMapName);
                // Setting the raw image last marks the page as complete; the catch block treats a
                // null raw image as an unfinished page.
                newPage.setRawImage(bitmapFile);


                //Now update the UI
                ImageProcessingManager.getInstance().processDocument(ScanManager.getInstance().getDocument());
                FragmentStateHandler.getInstance().replaceFrag(FragmentStateHandler.FragmentType.SCAN_OVERVIEW);


            } catch (Exception e) {
                Log.e("ScanFragment", "onActivityResult: ", e);
                // Removes the page only if it was created but never got its file, so a failure
                // after setRawImage, for example during processing or navigation, keeps the saved
                // page.
                if (newPage != null && newPage.getRawImage() == null) {
                    ScanManager.getInstance().getDocument().removePage(newPage);
                }
            }
        }
    }


    /**
     * Reads EXIF only above API level 23, where ExifInterface accepts an InputStream; on older
     * versions and on any read error it returns 0 and the image is not rotated.
     */
    private int getRotationInDegrees(Uri imageUri) {
        int degrees = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // The stream is closed on leaving the block, also when the constructor throws.
            try (InputStream is = getActivity().getContentResolver().openInputStream(imageUri)) {
                ExifInterface exif = new ExifInterface(is);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                degrees = exifToDegrees(orientation);
            } catch (FileNotFoundException e) {
                Log.e("Image Import", "Can not read image rotation, file not found");
            } catch (IOException e) {
                Log.e("Image Import", "Can not read image rotation, IOExeption");
            }
        }
        return degrees;
    }


    /**
     * Uses the default time zone and locale of the device, so the same instant can format
     * differently on another device.
     */
    public String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }


    private void vibrate() {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null) {
            // Starts at once and vibrates for 100 ms; a repeat index of -1 plays the pattern once.
            // Nothing happens when the service is unavailable.
            long[] pattern = {0, 100};
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Only the three plain rotations map to angles; normal, undefined, flipped and transposed
     * orientations all return 0.
     */
    private int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

}
