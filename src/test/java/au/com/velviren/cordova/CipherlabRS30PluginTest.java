/*
 * Drives CipherlabRS30Plugin through a MainActivity built by Robolectric. Each test calls plugin
 * actions through CordovaJs, whose exec returns an id that the bridge's answer messages carry, and
 * then searches the message text for that id. Scans are faked by broadcasting the reader service's
 * intent with DataReceiver's action and extras, then draining the main looper. The tests cover
 * echo, scan delivery with and without binary data, the soft trigger, destroy, a repeated
 * initialise, the flag getter and an unknown action.
 */
package au.com.velviren.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import ch.rtm.mobile.CordovaJs;
import ch.rtm.mobile.MainActivity;

import com.cipherlab.barcode.ReaderManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CipherlabRS30PluginTest {
    private static final String PLUGIN = "CipherlabRS30Plugin";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CordovaJs js;

    @Before
    public void startApp() throws Exception {
        // setup takes the activity through create, start and resume, so Cordova has loaded its
        // plugins before any exec.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        js = new CordovaJs(activity);
    }

    /** The reader service's broadcast of one barcode. */
    private void scan(String text, byte[] bytes) {
        Intent intent = new Intent(DataReceiver.ACTION_PASS_DATA_2_APP);
        // The test expects this type back as the text "7" in the scan message.
        intent.putExtra(DataReceiver.EXTRA_CODE_TYPE, 7);
        intent.putExtra(DataReceiver.EXTRA_DATA, text);
        intent.putExtra(DataReceiver.EXTRA_DATA_ARRAY, bytes);
        activity.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so it must be idled before the plugin's
        // message can be found.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void echoAnswersTheMessageAndRejectsAnEmptyOne() throws Exception {
        String hello = js.exec(PLUGIN, "echo", "hello");
        assertTrue(js.messages().contains("S01 " + hello + " shello"));

        String empty = js.exec(PLUGIN, "echo", "");
        // An empty string is refused with a failure that names the expected argument.
        assertTrue(js.messages().contains("F09 " + empty + " sExpected one non-empty string argument."));
    }

    @Test
    public void scansReachTheKeptCallbackWithBytesWhenBinaryDataIsOn() throws Exception {
        String init = js.exec(PLUGIN, "initialise");
        // initialise answers with an empty payload.
        assertTrue(js.messages().contains("S01 " + init + " "));
        String callback = js.exec(PLUGIN, "setReceiveScanCallback");
        js.messages();

        scan("4006381333931", new byte[] {52, 48});
        scan("second", new byte[] {115});
        String both = js.messages();
        // Scan messages go to the id kept from setReceiveScanCallback, not to the id of any later
        // call.
        assertTrue(both.contains("S11 " + callback + " M"));
        assertTrue(both.contains("s7") && both.contains("s4006381333931") && both.contains("ssecond"));
        // With binary data off, the bytes are left out of the message.
        assertFalse(both.contains("[52,48]"));

        js.exec(PLUGIN, "setEnableBinaryData", true);
        js.messages();
        // 200 does not fit a signed byte and is stored as -56, so the check for [1,200] needs the
        // bytes sent as unsigned values.
        scan("bytes", new byte[] {1, (byte) 200});
        String withBytes = js.messages();
        assertTrue(withBytes.contains("S11 " + callback + " M"));
        assertTrue(withBytes.contains("sbytes") && withBytes.contains("[1,200]"));
    }

    @Test
    public void requestScanPullsTheTriggerOnlyAfterInitialise() throws Exception {
        String early = js.exec(PLUGIN, "requestScan");
        // Before initialise, requestScan sends nothing back for its id.
        assertFalse(js.messages().contains(early));

        js.exec(PLUGIN, "initialise");
        ReaderManager reader = ReaderManager.InitInstance(activity);
        int before = reader.getSoftScanTriggerCount();
        js.exec(PLUGIN, "requestScan");
        // One requestScan must pull the soft trigger exactly once.
        assertEquals(before + 1, reader.getSoftScanTriggerCount());
    }

    @Test
    public void destroyUnregistersAndReleasesOnce() throws Exception {
        js.exec(PLUGIN, "initialise");
        ReaderManager reader = ReaderManager.InitInstance(activity);
        String callback = js.exec(PLUGIN, "setReceiveScanCallback");
        js.exec(PLUGIN, "destroy");
        assertTrue(reader.isReleased());
        js.messages();

        scan("late", new byte[] {1});
        // After destroy the receiver is gone, so a later broadcast sends nothing to the kept
        // callback.
        assertFalse(js.messages().contains(callback));

        String again = js.exec(PLUGIN, "destroy");
        // A second destroy sends no answer at all.
        assertFalse(js.messages().contains(again));
    }

    @Test
    public void aSecondInitialiseKeepsOneReceiverAndClosingTheAppDropsIt() throws Exception {
        js.exec(PLUGIN, "initialise");
        js.exec(PLUGIN, "initialise");
        js.exec(PLUGIN, "setReceiveScanCallback");
        js.messages();
        scan("once", new byte[] {1});
        // Splitting with limit -1 gives one more piece than there are matches, so 2 means the scan
        // arrived once, not once per initialise.
        assertEquals(2, js.messages().split("sonce", -1).length);

        controller.pause().stop().destroy();
        // Ending the activity must leave no DataReceiver registered with the application.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(registered -> registered.broadcastReceiver instanceof DataReceiver));
    }

    @Test
    public void binaryDataFlagIsAnsweredAsText() throws Exception {
        String off = js.exec(PLUGIN, "getEnableBinaryData");
        assertTrue(js.messages().contains("S01 " + off + " sfalse"));
        js.exec(PLUGIN, "setEnableBinaryData", true);
        String on = js.exec(PLUGIN, "getEnableBinaryData");
        assertTrue(js.messages().contains("S01 " + on + " strue"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        String unknown = js.exec(PLUGIN, "fly");
        assertTrue(js.messages().contains("F07 " + unknown + " sInvalid action"));
    }
}
