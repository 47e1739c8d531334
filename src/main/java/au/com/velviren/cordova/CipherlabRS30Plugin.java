/*
 * Connects JavaScript calls to a barcode reader through a Cordova plugin. execute dispatches on
 * the action string. initialise builds an IntentFilter, gets a ReaderManager and registers a
 * DataReceiver on the activity. requestScan and destroy only act once that has happened.
 * receieveScan sends each scan, as a multipart result, to the callback stored by
 * setReceiveScanCallback. The enableBinaryData flag, set from JavaScript, decides per scan whether
 * raw bytes are added.
 */
package au.com.velviren.cordova;

import android.content.IntentFilter;
import android.util.Log;

import com.cipherlab.barcode.ReaderManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CipherlabRS30Plugin extends CordovaPlugin {

    private DataReceiver mDataReceiver;
    private ReaderManager mReaderManager;

    private CallbackContext receiveScanCallback;

    private boolean enableBinaryData = false;
    private IntentFilter filter;

    /**
     * Every recognised action returns true; an unrecognised one falls through and returns false,
     * which Cordova reports to JavaScript as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.v("CipherlabRS30Plugin","============== execute ===========: " + action);
        if (action.equals("echo")) {
            // getString(0) throws JSONException when no argument is given, and execute passes that
            // on to Cordova.
            String message = args.getString(0);
            this.echo(message, callbackContext);
            return true;
        }

        if ( action.equals( "initialise" ) ) {
            this.initialise(callbackContext );
            return true;
        }

        if ( action.equals( "setReceiveScanCallback" ) ) {
            Log.v("CipherlabRS30Plugin"," ==== setReceiveScanCallback ===");
            // The context is stored rather than answered so later scans can be sent on it; a
            // second call replaces it and the first gets no further results.
            receiveScanCallback = callbackContext;
            if (receiveScanCallback == null){
                Log.v("CipherlabRS30Plugin", "callbackContext is null.");
            } else {
                Log.v("CipherlabRS30Plugin", "callbackContext is not null");
            }
            return true;
        }

        if (action.equals("requestScan")) {
            // Before initialise, or after destroy, the reader is null and the trigger is skipped
            // without any result.
            if (mReaderManager != null) {
                mReaderManager.SoftScanTrigger();
            }
            return true;
        }

        if (action.equals("destroy")) {
            if (mReaderManager != null) {
                Log.v("CipherlabRS30Plugin", "destroy(): cleaning up.");
                // The receiver is unregistered before the reader is released, and both fields are
                // nulled so a later initialise starts from scratch.
                this.cordova.getActivity().unregisterReceiver(mDataReceiver);
                mReaderManager.Release();
                mDataReceiver = null;
                mReaderManager = null;
            }
            return true;
        }

        if ( action.equals( "setEnableBinaryData" ) ) {
            // getBoolean accepts a JSON boolean or the strings "true"/"false" and throws
            // JSONException for anything else.
            boolean enable = args.getBoolean( 0 );
            Log.v("CipherlabRS30Plugin"," ==== setEnableBinaryData: " + enable + " ===");
            this.setEnableBinaryData( callbackContext, enable );
            return true;
        }

        if ( action.equals( "getEnableBinaryData" ) ) {
            this.getEnableBinaryData( callbackContext );
            return true;
        }
        Log.v("CipherlabRS30Plugin","============== done   ===========: "   + action);
        return false;
    }

    /**
     * Result parts are in a fixed order: ID, text, then the byte array only when binary data is
     * enabled. For example ID "A", text "B" and bytes {-1, 65} with the flag on give ["A", "B",
     * [255, 65]].
     */
    public void receieveScan(String ID, String text, byte[] binaryData) {
        ArrayList <PluginResult> pluginResultList =
                new ArrayList <PluginResult> ();
        pluginResultList.add( new PluginResult( PluginResult.Status.OK, ID ) );
        pluginResultList.add( new PluginResult( PluginResult.Status.OK, text ) );
        if ( this.getEnableBinaryData() ) {
            // convert to JSON array
            JSONArray jsonByte = new JSONArray();
            for ( int i = 0; i < binaryData.length; i ++ )
                jsonByte.put( binaryData[ i ] & 0xff );
            pluginResultList.add( new PluginResult( PluginResult.Status.OK, jsonByte ) );
        }

        PluginResult pluginResult = new PluginResult( PluginResult.Status.OK, pluginResultList);
        // Keeping the callback lets the same JavaScript callback receive every later scan.
        pluginResult.setKeepCallback( true );

        // With no registered callback the scan is dropped after logging.
        if ( receiveScanCallback == null ) {
            Log.v("CipherlabRS30Plugin", "receiveScanCallback is null.");
        } else {
            receiveScanCallback.sendPluginResult( pluginResult );
        }
    }

    private void echo(String message, CallbackContext callbackContext) {
        // A null or empty message is answered with an error instead of being echoed.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * JavaScript gets success only after the receiver is registered; any exception along the way
     * is logged with its full stack trace and sent back as an error with its message.
     */
    public void initialise( CallbackContext callbackContext ) {
        Log.v("CipherlabRS30Plugin", "CipherlabRS30Plugin.initialise()");

        try {
            Log.v("CipherlabRS30Plugin", "com.cipherlab.barcode.GeneralString.Intent_SOFTTRIGGER_DATA: " + DataReceiver.ACTION_SOFTTRIGGER_DATA);

            if (cordova.getActivity() == null ) {
                Log.v("CipherlabRS30Plugin", "cordova.getActivity() is null");
            } else {
                Log.v("CipherlabRS30Plugin", "cordova.getActivity() is something");
            }

            filter = new IntentFilter();
            filter.addAction(DataReceiver.ACTION_SOFTTRIGGER_DATA);
            filter.addAction(DataReceiver.ACTION_PASS_DATA_2_APP);
            filter.addAction(DataReceiver.ACTION_SERVICE_CONNECTED);

            // A second initialise replaces the receiver of the first, which is unregistered first.
            if (mDataReceiver != null) {
                this.cordova.getActivity().unregisterReceiver(mDataReceiver);
                mDataReceiver = null;
            }
            mReaderManager = ReaderManager.InitInstance(this.cordova.getActivity());
            mDataReceiver = new DataReceiver(this, mReaderManager);
            // Registration comes after the receiver is built with the new reader, so each
            // registered receiver holds the current ReaderManager.
            this.cordova.getActivity().registerReceiver(mDataReceiver, filter);

            Log.v("CipherlabRS30Plugin", "Got reader");
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();

            Log.v("CipherlabRS30Plugin", "Error starting reader manager: " + sw.toString());
            callbackContext.error("Error starting reader manager: " + e.getMessage());
            return;
        }

        Log.v("CipherlabRS30Plugin", "CipherlabRS30Plugin.initialise() Done");
        callbackContext.success();
    }

    @Override
    public void onDestroy() {
        // The activity goes away without a destroy from JS: its receiver goes with it.
        if (mDataReceiver != null) {
            this.cordova.getActivity().unregisterReceiver(mDataReceiver);
            mDataReceiver = null;
        }
    }

    /**
     * The flag is read by receieveScan at delivery time, so the change applies from the next scan
     * on.
     */
    public void setEnableBinaryData( CallbackContext callbackContext, boolean enable ) {
		this.enableBinaryData = enable;
        callbackContext.success();
    }

    private void getEnableBinaryData( CallbackContext callbackContext ) {
		Log.v("CipherlabRS30Plugin", "getEnableBinaryData: " + Boolean.toString( this.getEnableBinaryData() ) );
		// The value is sent as the string "true" or "false", not as a JSON boolean.
		callbackContext.success( Boolean.toString( this.getEnableBinaryData() ) );
    }

    public boolean getEnableBinaryData() {
    	return this.enableBinaryData;
    }
}
