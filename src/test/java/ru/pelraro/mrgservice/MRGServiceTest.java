/*
 * Checks the SDK core under Robolectric, each test starting it through Sdk.start. One test reads
 * the support settings back and follows start and stop logging as activities come and go. Another
 * checks the defaults when no settings are given. A third sends one request three times to see a
 * success, an HTTP 500 and an unreachable host reach the transfer delegate, and the last covers
 * JSON parsing, including text that is not an object.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mrgservice.support.internal.common.SupportVersion;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    /**
     * Counts log entries whose message equals the text exactly; a longer message that contains it
     * is not counted.
     */
    private static int logCount(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            count += message.equals(item.msg) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startCreatesModulesAndFollowsActivities() {
        Bundle settings = new Bundle();
        settings.putString("project_id", "v2-project");
        settings.putString("support_version", "V2");
        settings.putString("widget_theme", "DARK");
        // Sdk.start clears the SDK singletons first, so settings from an earlier test do not leak
        // in.
        Sdk.start(settings);

        MRGSMyComSupport support = MRGSMyComSupport.getMyComSupport();
        assertEquals("v2-project", support.getProjectId());
        assertEquals(SupportVersion.V2, support.getSupportVersion());
        assertEquals(MRGSMyComSupport.WidgetTheme.DARK, support.getWidgetTheme());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The tracked current activity is the one started most recently.
        assertSame(second.get(), MRGService.instance().getCurrentActivity());
        // Two activities started, yet onAppStart is logged once, because the app counts as started
        // from the first activity on.
        assertEquals(1, logCount("MRGService onAppStart"));
        // The showcase module loads on the app start, once.
        Sdk.waitFor(() -> Sdk.server().calls().size() > 0);
        // The first call the server sees must be the showcase campaign check.
        assertEquals("iuas_check_campaign", Sdk.server().calls().get(0).action);

        // Stopping one of two activities leaves the app running, so nothing is logged; only when
        // the last one stops does onAppStop appear, once.
        second.pause().stop();
        assertEquals(0, logCount("MRGService onAppStop"));
        first.pause().stop();
        assertEquals(1, logCount("MRGService onAppStop"));
    }

    @Test
    public void startWithoutSupportSettingsLeavesThemUnset() {
        // Null leaves the module bundle out entirely, as with a game that has no support settings.
        Sdk.start(null);
        assertNotNull(MRGSMyComSupport.getMyComSupport());
        assertNull(MRGSMyComSupport.getMyComSupport().getProjectId());
        assertEquals(SupportVersion.AUTO, MRGSMyComSupport.getMyComSupport().getSupportVersion());
    }

    /**
     * Turns each delegate callback into a string, so the test compares one list in order.
     */
    private static class Delegate implements MRGSTransferManager.MRGSTransferManagerDelegate {
        final List<String> results = new ArrayList<>();

        @Override
        public void uploadFinished(String json, MRGSMap sendingParams) {
            // Success callbacks are expected on the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            // With the server's empty object answer this gives "finished {} core_test".
            results.add("finished " + json + " " + sendingParams.getFromPath("GET", "action"));
        }

        @Override
        public void uploadFailed(MRGSMap response, String error, MRGSMap sendingParams) {
            results.add("failed " + error);
        }
    }

    /**
     * GET carries the action "core_test" that the delegate is registered under; POST holds a
     * nested map to see how nested values are sent.
     */
    private static MRGSMap request() {
        return new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "core_test"))
                .addObject("POST", new MRGSMap().addObject("nested", new MRGSMap().addObject("a", 1)));
    }

    @Test
    public void transferReachesServerAndDelegate() throws Exception {
        Sdk.start(null);
        Delegate delegate = new Delegate();
        MRGService.instance().registerTransferManagerDelegate("core_test", delegate);

        MRGSTransferManager.addToSendingBuffer(request());
        Sdk.waitFor(() -> delegate.results.size() == 1);
        assertEquals("finished {} core_test", delegate.results.get(0));
        // The nested map reaches the server as JSON text, {"a":1}.
        assertEquals("{\"a\":1}", Sdk.server().calls().get(0).params.get("nested"));

        // From here the server answers "core_test" with status 500 and an empty body.
        Sdk.server().override("core_test", 500, "", null);
        MRGSTransferManager.addToSendingBuffer(request());
        Sdk.waitFor(() -> delegate.results.size() == 2);
        // A 500 answer reaches uploadFailed with the error text "HTTP 500".
        assertEquals("failed HTTP 500", delegate.results.get(1));

        // No server listens on a port that was just closed.
        int port;
        // Port 0 lets the system pick a free port, and the socket closes on leaving the try block.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Bundle global = new Bundle();
        global.putString(MRGService.HOST, "http://127.0.0.1:" + port);
        // Restarts the service with the host set to the closed port, and the delegate is
        // registered again on it.
        MRGService.service(org.robolectric.RuntimeEnvironment.getApplication(), global, new Bundle());
        MRGService.instance().registerTransferManagerDelegate("core_test", delegate);
        MRGSTransferManager.addToSendingBuffer(request());
        Sdk.waitFor(() -> delegate.results.size() == 3);
        // Only the prefix is checked, since the error text for a refused connection is not fixed
        // here.
        assertTrue(delegate.results.get(2).startsWith("failed "));
    }

    @Test
    public void jsonTextThatIsNoObjectGivesNull() {
        // A JSON array and text that is not JSON both give null, not an empty map.
        assertNull(MRGSJson.mapWithString("[1, 2]"));
        assertNull(MRGSJson.mapWithString("not json"));
        // Lists and maps nest freely, while a key whose value is JSON null is left out of the map.
        MRGSMap map = MRGSJson.mapWithString("{\"a\": {\"b\": [1, {\"c\": true}]}, \"n\": null}");
        assertEquals(true, ((MRGSMap) ((List<?>) map.getFromPath("a", "b")).get(1)).get("c"));
        assertTrue(!map.containsKey("n"));
        // Writing the map out and parsing it back gives an equal map.
        assertEquals(map, MRGSJson.mapWithString(MRGSJson.stringWithMap(map)));
    }
}
