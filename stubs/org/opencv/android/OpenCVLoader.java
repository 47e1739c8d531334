// Stand-in for OpenCV's Android SDK class, which can't run on a JVM: it loads the JNI library of
// the desktop OpenCV whose Java classes the build uses (Debian's libopencv-java).
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    /**
     * @return whether OpenCV's native library could be loaded
     */
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
