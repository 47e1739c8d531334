/*
 * Shows the pages of the current ScanManager document in a horizontal RecyclerView whose pages can
 * be dragged, with a page counter and a bottom bar of optional edit actions, and drives the shared
 * header through a HeaderModel. Notifications arrive in fragmentDataChanged. Page additions,
 * removals and current-page changes re-sync the scroll position and counter, a name change updates
 * the title, and a processing or picture state change recomputes whether save is enabled.
 * onCreateView must run before onResume, which reads the recycler view and hands mClickListener to
 * the header model. The zoom overlay listens for notifications only between onResume and onPause,
 * and navigation goes through FragmentStateHandler.
 */
package ch.melvelia.document_scanner.ui.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.camera.ImageProcessingManager;
import ch.melvelia.document_scanner.camera.PictureManager;
import ch.melvelia.document_scanner.dragComponents.CenterLayoutManager;
import ch.melvelia.document_scanner.dragComponents.OnStartDragListener;
import ch.melvelia.document_scanner.dragComponents.PaginationScrollListener;
import ch.melvelia.document_scanner.dragComponents.SimpleItemTouchHelperCallback;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.factory.TranslationKeys;
import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.model.UISettings;
import ch.melvelia.document_scanner.notification.SMNotifiableFragment;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.notification.SMNotificationListener;
import ch.melvelia.document_scanner.ui.adapters.DocumentRecyclerAdapter;
import ch.melvelia.document_scanner.ui.adapters.PageListDecoration;
import ch.melvelia.document_scanner.ui.header.HeaderModel;
import ch.melvelia.document_scanner.ui.resizeView.ScanOverviewZoomOverlay;

/**
 * Fragment displays the scanned pages of a document and gives the user the possibility
 * to add, delete pages or adjust the order of pages.
 */
public class ScanOverviewFragment extends SMNotifiableFragment implements OnStartDragListener {
    private static String TAG = ScanOverviewFragment.class.getSimpleName();
    /**
     * One instance, created in onCreateView, serves the header text, the save button and the back
     * button, and tells them apart by view id.
     */
    protected OnClickListener mClickListener;
    private DocumentRecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private PaginationScrollListener mScrollListener;
    private TextView mTextViewPageCount;
    private RecyclerView mRecyclerView;
    /**
     * Kept as a listener rather than a view so that onPause and onResume can remove it from and
     * add it to the notification center.
     */
    private SMNotificationListener mScanZoomOverlay;
    private HeaderModel headerModel;
    protected ItemTouchHelper mItemTouchHelper;
    /**
     * Static, so the setting is shared by every instance and outlives the fragment being
     * recreated.
     */
    private static boolean earlyExitEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_scan_overview, container, false);
        // The recycler view is built before the click listener exists, but nothing in it reads
        // mClickListener.
        setUpRecyclerView(view);
        setUpBottomBarButtons(view);

        mClickListener = new OnClickListener();
        // The header text view belongs to the activity layout, not this fragment's view, so it is
        // looked up through getActivity().
        TextView headerText = getActivity().findViewById(R.id.textViewHeader);
        headerText.setOnClickListener(mClickListener);

        return view;
    }

    private void setUpRecyclerView(View view) {
        mTextViewPageCount = view.findViewById(R.id.scanCapturedPageCounterTextView);
        // The overlay view is cast to its concrete type and stored as a notification listener.
        mScanZoomOverlay = (ScanOverviewZoomOverlay) view.findViewById(R.id.scanCapturedOverlay);
        mRecyclerView = view.findViewById(R.id.recycler_view_document);

        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        // The adapter receives the display size in pixels.
        mAdapter = new DocumentRecyclerAdapter(point);


        // The layout manager is horizontal and not reversed, so page index 0 is on the left.
        mLayoutManager = new CenterLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);

        // Tells RecyclerView that its own size does not depend on the adapter's contents, so
        // content changes need no re-measure of the list.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // add drag func
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // The scroll listener gets a 50dp offset converted to pixels, the same value it later uses
        // for jumpToPosition.
        mScrollListener = new PaginationScrollListener(mLayoutManager, computePxPageOffset(50));
        mRecyclerView.addOnScrollListener(mScrollListener);

        // Keeps up to five off-screen page views ready so scrolling back does not rebind them.
        mRecyclerView.setItemViewCacheSize(5);

        // A 10dp spacing, in pixels, between page items.
        mRecyclerView.addItemDecoration(new PageListDecoration(computePxPageOffset(10)));
    }

    private void setUpBottomBarButtons(View v) {
        // Each button is shown or set to GONE by its own UISettings flag, and a hidden button
        // keeps its click handler.
        UISettings uiSettings = SMDocumentScannerFactory.getSharedInstance().getUiSettings();
        // Bottom bar buttons
        final ImageButton buttonEditColor = v.findViewById(R.id.button_edit_color);
        buttonEditColor.setVisibility(uiSettings.scanOverviewShowEditColorsIcon ? View.VISIBLE : View.GONE);
        buttonEditColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editColors();
            }
        });

        final ImageButton buttonEditBorder = v.findViewById(R.id.button_edit_border);
        buttonEditBorder.setVisibility(uiSettings.scanOverviewShowEditBorderIcon ? View.VISIBLE : View.GONE);
        buttonEditBorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editBorders();
            }
        });

        final ImageButton buttonRotateLeft = v.findViewById(R.id.button_rotate_left);
        buttonRotateLeft.setVisibility(uiSettings.scanOverviewShowRotateLeftIcon ? View.VISIBLE : View.GONE);
        buttonRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateLeft();
            }
        });

        final ImageButton buttonRotateRight = v.findViewById(R.id.button_rotate_right);
        buttonRotateRight.setVisibility(uiSettings.scanOverviewShowRotateRightIcon ? View.VISIBLE : View.GONE);
        buttonRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateRight();
            }
        });

        final ImageButton buttonDeletePage = v.findViewById(R.id.button_delete_page);
        buttonDeletePage.setVisibility(uiSettings.scanOverviewShowDeletePageIcon ? View.VISIBLE : View.GONE);
        buttonDeletePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePage();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the counter and scroll sync once at start-up. With no pages it switches straight to
        // the scan fragment.
        pageCountChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume so the overlay gets no notifications while the
        // fragment is paused.
        SMNotificationCenter.getInstance().removeListener(mScanZoomOverlay);
    }

    @Override
    public void onResume() {
        super.onResume();
        SMNotificationCenter.getInstance().addListener(mScanZoomOverlay);
        setUpHeaderModel();
        // Scrolls without animation to the document's current page, since the jump in
        // pageCountChanged is skipped when nothing is laid out yet.
        mRecyclerView.scrollToPosition(ScanManager.getInstance().getDocument().getCurrentPageIndex());

        if (mAdapter != null) {
            // Rebinds every page so that changes made while the fragment was not resumed are
            // shown.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setUpHeaderModel() {
        // A fresh model is built on every resume and posted to the notification center.
        // fragmentDataChanged updates this same instance later, so it relies on onResume having
        // run.
        this.headerModel = new HeaderModel();
        this.headerModel.registerClickListener(this.mClickListener);
        this.headerModel.setTitle(ScanManager.getInstance().getDocument().getName());
        this.headerModel.setShowSave(true);
        this.headerModel.setSaveEnabled(stableDocument());
        this.headerModel.setShowUnderline(true);
        // The back slot shows the add-page icon, and a tap on it returns to the scan fragment.
        this.headerModel.setBackButtonImageResourceId(R.drawable.sm_icon_add_page);
        SMNotificationCenter.getInstance().notifyDataChanged(headerModel);
    }

    /**
     * Allows saving the document before its image processing is done.
     * @param value   true to allow the early exit
     */
    public static void setEarlyExitEnabled(boolean value)
    {
        earlyExitEnabled = value;
    }

    /**
     * Save is allowed only when the picture manager reports stable and either the current
     * document's processing is done or early exit is enabled. For example, stable with processing
     * still running gives false, or true once setEarlyExitEnabled(true) has been called, and not
     * stable gives false either way.
     */
    public boolean stableDocument() {
        String currentDocumentUID = ScanManager.getInstance().getDocument().getDocumentId();
        boolean valid = ImageProcessingManager.getInstance().isDocumentDone(currentDocumentUID);
        return PictureManager.getInstance().isStable() && (valid || earlyExitEnabled);
    }

    /**
     * Converts density-independent pixels to pixels with the display density and truncates. At
     * density 2.0, 50dp gives 100 and 10dp gives 20.
     */
    private int computePxPageOffset(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private void pageCountChanged() {

        // An empty document leaves nothing to show, so control returns to the scan fragment before
        // the counter is written.
        if (ScanManager.getInstance().getDocument().getPages().size() <= 0) {
            FragmentStateHandler.getInstance().replaceFrag(FragmentStateHandler.FragmentType.SCAN);
            return;
        }
        // updatePageCount
        int currentPosition = ScanManager.getInstance().getDocument().getCurrentPageIndex();

        // Jumps only when some item is fully visible and it is not the current page. NO_POSITION
        // means nothing is laid out yet, as on the first call from onViewCreated, so no jump
        // happens then.
        if (mLayoutManager.findFirstCompletelyVisibleItemPosition() != currentPosition &&
                mLayoutManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
            mScrollListener.jumpToPosition(currentPosition);
        }

        // Counter is one-based: current index 0 of 3 pages shows the page label followed by "1 /
        // 3".
        mTextViewPageCount.setText(
                SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelPage) + " " + (currentPosition + 1) + " / " + ScanManager.getInstance().getDocument().getPages().size()
        );
    }

    @Override
    public void fragmentDataChanged(Object subject) {
        // The checks are separate ifs, not else-ifs, so a subject can take several branches. Every
        // subject also goes to the adapter at the end.
        if (subject == SMDocumentModel.Change.PAGE_ADDED ||
                subject == SMDocumentModel.Change.PAGE_REMOVED ||
                subject== SMDocumentModel.Change.CURRENT_PAGE_CHANGED) {
            pageCountChanged();
        }
        if (subject == SMDocumentModel.Change.NAME_CHANGED) {
            headerModel.setTitle(ScanManager.getInstance().getDocument().getName());
            SMNotificationCenter.getInstance().notifyDataChanged(this.headerModel);
        }
        if (subject == ImageProcessingManager.getInstance() || subject == PictureManager.getInstance()) {    // Processing or picture state changed: refresh the save button state.
            headerModel.setSaveEnabled(stableDocument());
            SMNotificationCenter.getInstance().notifyDataChanged(this.headerModel);
        }

        if (mAdapter != null) {
            // The adapter sees every notification and decides for itself which ones change its
            // pages.
            mAdapter.checkForUpdates(subject);
        }

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        Log.d(TAG, "onStartDrag: ");
        // Dragging starts through the same ItemTouchHelper that was attached to the recycler view
        // in setUpRecyclerView.
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void editColors() {
        FragmentStateHandler.getInstance().showDialog(FragmentStateHandler.DialogType.COLOR_ADJUSTER);
    }

    public void editBorders() {
        // TODO: Refactoring => correct with init editBorderFragment
        if(ScanManager.getInstance().getDocument().getCurrentPage().getRawThumbNail() != null) {
            FragmentStateHandler.getInstance().replaceFrag(FragmentStateHandler.FragmentType.BORDER_EDIT);
        }
    }

    public void rotateLeft() {
        // The current page is rotated, and then the whole document is sent for processing again.
        ScanManager.getInstance().getDocument().getCurrentPage().rotateLeft();
        ImageProcessingManager.getInstance().processDocument(ScanManager.getInstance().getDocument());
    }

    public void rotateRight() {
        ScanManager.getInstance().getDocument().getCurrentPage().rotateRight();
        ImageProcessingManager.getInstance().processDocument(ScanManager.getInstance().getDocument());
    }

    public void deletePage() {
        // Deletion is left to the warning dialog. A resulting PAGE_REMOVED notification reaches
        // pageCountChanged, which returns to scanning if no pages remain.
        FragmentStateHandler.getInstance().showDialog(FragmentStateHandler.DialogType.DELETE_CURRENT_WARNING);
    }

    public class OnClickListener implements View.OnClickListener{
        //TODO: Build Header view as own view and move clickListener to header view class => then you can register same
        // clickListener at different fragments
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.imageViewSaveButton) {
                // The save button is checked for being enabled here as well as by HeaderManager. A
                // save sends the result, clears the resume flag and finishes the host activity.
                if (v.isEnabled()) {
                    SMDocumentScannerFactory.getSharedInstance().sendCurrentResult();
                    SMDocumentScannerFactory.getSharedInstance().setResumeDocument(false);

                    getActivity().finish();
                }

            } else if (id == R.id.imageViewBackButton) {
                FragmentStateHandler.getInstance().replaceFrag(FragmentStateHandler.FragmentType.SCAN);
            } else if (id == R.id.textViewHeader) {
                Log.d(TAG, "onClick: textview");
                FragmentStateHandler.getInstance().showDialog(FragmentStateHandler.DialogType.EDIT_DOCUMENT_NAME);
            }
        }
    }
}
