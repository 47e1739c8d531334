/*
 * Stores one boolean per ScanFragment.UIStates value in a private preferences file, keyed by the
 * state's enum name. Every read and write opens the file through the shared
 * SMDocumentScannerFactory's context, so that factory must have a context before either call.
 */
package ch.melvelia.document_scanner.ui.states;

import android.content.Context;
import android.content.SharedPreferences;

import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.ui.fragments.ScanFragment;

/**
 * Keeps the scan screen's flash, snap and page modes in the app's preferences, so that they
 * survive a restart.
 */
public class UIStateManager {
    private static final String PREFERENCES_NAME = "SMDocumentScannerUIStates";
    private static UIStateManager instance;

    private UIStateManager() {
    }

    public static synchronized UIStateManager getInstance() {
        if (instance == null) {
            instance = new UIStateManager();
        }
        return instance;
    }

    public void setUIState(ScanFragment.UIStates state, boolean value) {
        // apply writes to disk in the background, yet a later getUIState in the same process
        // already sees the new value.
        getPreferences().edit().putBoolean(state.name(), value).apply();
    }

    /**
     * A state that was never set returns the caller's default.
     */
    public boolean getUIState(ScanFragment.UIStates state, boolean defaultValue) {
        return getPreferences().getBoolean(state.name(), defaultValue);
    }

    private SharedPreferences getPreferences() {
        Context context = SMDocumentScannerFactory.getSharedInstance().getContext();
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
