/*
 * Starts MainActivity under Robolectric and, through CordovaJs, looks plugins up by service name
 * on the host's web view. It checks that ScantasticCordova and CipherlabRS30Plugin are registered
 * as those classes.
 */
package ch.rtm.mobile;

import static org.junit.Assert.assertTrue;

import au.com.velviren.cordova.CipherlabRS30Plugin;
import ch.melvelia.scantastic.ScantasticCordova;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheCordovaHostWithBothPlugins() throws Exception {
        // setup() runs create, start and resume, so the web view and its plugin manager exist
        // before CordovaJs reads them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaJs js = new CordovaJs(activity);

        assertTrue(js.plugin("ScantasticCordova") instanceof ScantasticCordova);
        assertTrue(js.plugin("CipherlabRS30Plugin") instanceof CipherlabRS30Plugin);
        System.out.println("Cordova host started " + activity.getClass().getName() + " with plugins "
                + js.plugin("ScantasticCordova").getServiceName() + " and " + js.plugin("CipherlabRS30Plugin").getServiceName());
    }
}
