/*
 * Chooses which scan hint the camera screen shows, as a single shared instance fed with each
 * SMScanResult. handleScanResultWithPrio filters results by a priority table and elapsed time, and
 * handleScanResult turns the chosen result into a translated text on the MessageView given to
 * setMessageView, which has to be called before any message can appear. The fields lastTime,
 * currentprio and didDisplaySearch carry state between calls: a lower priority number is more
 * important, and showing some messages restarts the clock.
 */
package ch.melvelia.document_scanner.ui.messages;

import android.util.Log;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.factory.TranslationKeys;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.scanner.SMScanResult;

import java.util.HashMap;

public class MessageCenter
{

    /**
     * When false, handleScanResultWithPrio ignores every result, so the message on screen stays as
     * it is.
     */
    public boolean shouldUpdateMessages = true;
    private static MessageCenter instance;
    private MessageView messageView;
    private long lastTime;
    private SML10n translator;
    /**
     * Lower values mean higher priority: SUCCESS is 1, AREA_TO_SMALL and LINES_NOT_STRAIGHT are 2,
     * NOT_4_EDGES and FAILED are 3.
     */
    HashMap<SMScanResult.ImageTestResult, Integer> prioMap;
    /**
     * Priority of the message last set by SUCCESS or AREA_TO_SMALL; it starts at 4, so the first
     * mapped result always passes at once.
     */
    int currentprio;
    /**
     * Whether the searching hint has appeared since lastTime was last reset, so that hint shows at
     * most once per period.
     */
    private boolean didDisplaySearch;


    private MessageCenter()
    {
        this.prioMap = new HashMap<>();
        this.addEntry(this.prioMap, SMScanResult.ImageTestResult.NOT_4_EDGES, 3);
        this.addEntry(this.prioMap, SMScanResult.ImageTestResult.AREA_TO_SMALL, 2);
        this.addEntry(this.prioMap, SMScanResult.ImageTestResult.FAILED, 3);
        this.addEntry(this.prioMap, SMScanResult.ImageTestResult.SUCCESS, 1);
        this.addEntry(this.prioMap, SMScanResult.ImageTestResult.LINES_NOT_STRAIGHT, 2);
        this.currentprio = 4; // worst
    }

    public static MessageCenter getInstance()
    {
        if (instance == null) {
            instance = new MessageCenter();
        }

        return instance;
    }

    public void setMessageView(MessageView messageView)
    {
        this.messageView = messageView;
        this.messageView.setLines(3);
        this.messageView.setBackgroundResource(R.drawable.toast_bg);
        this.translator = SML10n.getSharedInstance();
        // A new scan screen starts the timers of the searching and manual capture hints.
        this.setLastTimeToCurrent();
    }

    public void showMessage(String message)
    {
        this.messageView.setText(message);
        this.messageView.startAnimation();
    }

    /*
    * Nur das Label mit der hoeheren Prio kann die bisherige Msg (und Label) sofort ueberschreiben,
    * sonst erst nach 4 Sekunden.
    * */

    public void handleScanResultWithPrio(final SMScanResult scanResult)
    {
        if (this.shouldUpdateMessages == false) {
            return;
        }

        // Example: with SUCCESS shown (currentprio 1), an AREA_TO_SMALL result (2) passes only
        // once more than 4000 ms have gone by since lastTime; with currentprio 3 it passes at
        // once.
        if (this.currentprio > prioMap.get(scanResult.resultType)) {
            this.handleScanResult(scanResult);
        } else if (System.currentTimeMillis() - lastTime > 4000) {
            this.handleScanResult(scanResult);
        }


    }

    /**
     * Only SUCCESS and AREA_TO_SMALL set currentprio and restart the clock; every other type
     * leaves currentprio unchanged and may show a timed hint instead.
     */
    public void handleScanResult(final SMScanResult scanResult)
    {
        try {
            switch (scanResult.resultType) {
                case SUCCESS:
                    this.showMessage(this.translator.getWord(TranslationKeys.SMLabelScanDocumentFound));
                    this.setLastTimeToCurrent();
                    this.currentprio = prioMap.get(scanResult.resultType);
                    break;

                case AREA_TO_SMALL:
                    this.showMessage(this.translator.getWord(TranslationKeys.SMLabelScanDocumentToSmall));
                    this.setLastTimeToCurrent();
                    this.currentprio = prioMap.get(scanResult.resultType);
                    break;

                default:
                    // After more than 10000 ms without a restart, and only with auto snap on, the
                    // manual capture hint appears; setLastTimeToCurrent also clears
                    // didDisplaySearch, so the searching hint can return 5 s later.
                    if ((this.getNow() - this.getLastTime() > 10000) && ScanManager.getInstance().getAutoSnapEnabled()) {
                        this.showMessage(this.translator.getWord(TranslationKeys.SMLabelScanUseManualCapture));
                        this.setLastTimeToCurrent();

                        break;
                    }
                    // The searching hint does not restart the clock, so the manual capture hint
                    // still follows 10 s after the last restart.
                    if ((this.didDisplaySearch == false) && (this.getNow() - this.getLastTime() > 5000)) {
                        this.showMessage(this.translator.getWord(TranslationKeys.SMLabelScanSearchingForDocument));
                        this.didDisplaySearch = true;
                    }
                    break;
            }
        } catch (Exception ex) {
            // Any exception in the switch, such as from a messageView or translator not yet set by
            // setMessageView, is only logged at debug level.
            Log.d("MessageCenter", "dataChanged -> new ScanResult from Object failed..");
        }

    }

    public long getLastTime()
    {
        return this.lastTime;
    }

    public void setLastTimeToCurrent()
    {
        this.lastTime = System.currentTimeMillis();
        this.didDisplaySearch = false;
    }

    public long getNow()
    {
        return System.currentTimeMillis();
    }

    public void setShouldUpdateMessages(Boolean shouldUpdate)
    {
        this.shouldUpdateMessages = shouldUpdate;
    }

    void addEntry(HashMap<SMScanResult.ImageTestResult, Integer> dict, SMScanResult.ImageTestResult scanResult, Integer prio)
    {
        dict.put(scanResult, prio);
    }
}
