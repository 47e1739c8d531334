package ch.rtm.mobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: the Cordova host, whose plugins come from res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is read from config.xml by super.onCreate, so this call must follow it.
        loadUrl(launchUrl);
    }
}
