// Stand-in for the Cipherlab RS30's reader library: the reader is a device, so this drives no
// hardware. It only keeps what it was asked, so that a run can see it.
package com.cipherlab.barcode;

import android.content.Context;

public class ReaderManager {
    private static ReaderManager instance;

    private int mSoftScanTriggers;
    private boolean mReleased;

    public static synchronized ReaderManager InitInstance(Context context) {
        if (instance == null || instance.mReleased) {
            instance = new ReaderManager();
        }
        return instance;
    }

    public void SoftScanTrigger() {
        mSoftScanTriggers++;
    }

    public void Release() {
        mReleased = true;
    }

    public int getSoftScanTriggerCount() {
        return mSoftScanTriggers;
    }

    public boolean isReleased() {
        return mReleased;
    }
}
