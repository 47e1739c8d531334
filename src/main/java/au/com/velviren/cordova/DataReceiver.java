/*
 * Turns the reader service's broadcasts into scan calls on the plugin. A soft-trigger or pass-data
 * broadcast has its code type, text and byte extras read and handed to the plugin's receieveScan.
 * A service-connected broadcast is only logged. The plugin and reader manager are given at
 * construction and kept for the receiver's life.
 */
package au.com.velviren.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cipherlab.barcode.ReaderManager;

/**
 * Receives the reader service's broadcasts and hands each scanned barcode to the plugin.
 */
public class DataReceiver extends BroadcastReceiver {
    public static final String ACTION_SOFTTRIGGER_DATA = "com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA";
    public static final String ACTION_PASS_DATA_2_APP = "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP";
    public static final String ACTION_SERVICE_CONNECTED = "com.cipherlab.barcodebaseapi.SERVICE_CONNECTED";
    public static final String EXTRA_CODE_TYPE = "BcReaderCodeType";
    public static final String EXTRA_DATA = "BcReaderData";
    public static final String EXTRA_DATA_ARRAY = "BcReaderDataArray";

    private CipherlabRS30Plugin mPlugin;
    private ReaderManager mReaderManager;

    public DataReceiver(CipherlabRS30Plugin plugin, ReaderManager readerManager) {
        mPlugin = plugin;
        mReaderManager = readerManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_SOFTTRIGGER_DATA.equals(action) || ACTION_PASS_DATA_2_APP.equals(action)) {
            // A missing code type extra becomes "0", and the int goes on as text, so type 7
            // arrives as "7".
            String codeType = String.valueOf(intent.getIntExtra(EXTRA_CODE_TYPE, 0));
            String text = intent.getStringExtra(EXTRA_DATA);
            byte[] bytes = intent.getByteArrayExtra(EXTRA_DATA_ARRAY);
            // A missing byte extra becomes an empty array, so receieveScan never gets null bytes
            // from here, though the text may still be null.
            mPlugin.receieveScan(codeType, text, bytes == null ? new byte[0] : bytes);
        } else if (ACTION_SERVICE_CONNECTED.equals(action)) {
            // Only records whether a reader manager was supplied; nothing else here reacts to the
            // connection.
            Log.v("CipherlabRS30Plugin", "Reader service connected: " + (mReaderManager != null));
        }
    }
}
