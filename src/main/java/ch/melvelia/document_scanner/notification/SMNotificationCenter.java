/*
 * A lazily created singleton keeps a listener list and, for each notification, queues one task per
 * listener on a single background thread. Callbacks therefore run off the caller's thread in
 * submission order. The static helpers only forward to getInstance.
 */
package ch.melvelia.document_scanner.notification;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SMNotificationCenter {
    private static SMNotificationCenter _instance;

    private ExecutorService _pool;


    private ArrayList<SMNotificationListener> listeners;

    private SMNotificationCenter() {
        listeners = new ArrayList<>();
        // With one worker thread, dataChanged calls run one at a time and never concurrently.
        _pool = Executors.newFixedThreadPool(1);
    }

    synchronized public void addListener(
            SMNotificationListener listener) {
        // The list allows duplicates, so adding a listener twice delivers each notification to it
        // twice; removeListener removes only one occurrence.
        listeners.add(listener);
    }

    static public void add(SMNotificationListener listener) {
        SMNotificationCenter.getInstance().addListener(listener);
    }

    synchronized public void removeListener(
            SMNotificationListener listener) {
        listeners.remove(listener);
    }

    static public void remove(SMNotificationListener listener) {
        SMNotificationCenter.getInstance().removeListener(listener);
    }

    synchronized public void notifyDataChanged(final Object child) {
        if (child != null) {
            Log.d("notify", "notifyDataChanged: " + child.getClass().getCanonicalName());
        }

        // The list is read under the lock, but the callbacks run later, so a listener removed
        // after this loop can still receive the queued call.
        for (final SMNotificationListener listener : listeners) {
            _pool.execute(new Runnable() {
                @Override
                public void run() {
                    listener.dataChanged(child);
                }
            });
        }
    }

    static public void notify(Object o) {
        SMNotificationCenter.getInstance().notifyDataChanged(o);
    }

    public static synchronized SMNotificationCenter getInstance() {
        if (_instance == null) {
            _instance = new SMNotificationCenter();
        }

        return _instance;
    }
}
