/*
 * Fragment base that listens to the shared notification center only while resumed and hands
 * payloads to the UI thread. onResume registers and onPause unregisters, and the flag also drops a
 * delivery already queued when the pause happened. Subclasses implement fragmentDataChanged and
 * may set observedClasses as a filter.
 */
package ch.melvelia.document_scanner.notification;

import android.app.Activity;
import android.app.Fragment;

import java.util.ArrayList;

public abstract class SMNotifiableFragment extends Fragment implements SMNotificationListener {

	protected ArrayList<Class<?>> observedClasses;
	private boolean mShouldReceiveNotifications;

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		mShouldReceiveNotifications = true;
		SMNotificationCenter.getInstance().addListener(this);
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
		mShouldReceiveNotifications = false;
		SMNotificationCenter.getInstance().removeListener(this);
	}

	@Override
	public synchronized void dataChanged(final Object data) {
		if (!mShouldReceiveNotifications) return;
		// A null list accepts every payload; otherwise the payload's exact runtime class must be
		// listed, so subclasses of a listed class are not matched.
		if (observedClasses == null || observedClasses.contains(data.getClass())) {
			Activity parent = getActivity();
			if (parent != null) {
				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fragmentDataChanged(data);
					}
				});
			}
		}
	}

	public abstract void fragmentDataChanged(Object data);

}
