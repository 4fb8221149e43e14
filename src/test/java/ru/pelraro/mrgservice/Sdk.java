/*
 * Gives tests one shared StubServer, created on first use and reset at each start. start clears
 * four SDK singletons by reflection before calling MRGService.service, so each test begins from an
 * SDK that has not been started. waitFor drives the main looper until a condition holds or about
 * ten seconds pass.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.stubs.StubServer;

/**
 * Plays the game's part for the tests: the stand-in server and the SDK's start.
 */
public final class Sdk {
    /**
     * Shared by every test in the JVM and reached only through the synchronized server().
     */
    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start();
            server.routeHttps();
        }
        return server;
    }

    /**
     * Starts the SDK as a game does, on a fresh application, with the stand-in as the server.
     */
    public static void start(Bundle supportSettings) {
        // server() runs here first, so the server field read below is set even on the first start.
        server().reset();
        // Names are relative to ru.pelraro.mrgservice, and each class must have a static field
        // named instance, else the test fails with an AssertionError.
        for (String name : new String[]{"showcase.MRGSShowcase", "MRGSDevice", "MRGSUsers", "showcase.internal.history.HistoryManager"}) {
            try {
                Field field = Class.forName("ru.pelraro.mrgservice." + name).getDeclaredField("instance");
                field.setAccessible(true);
                // A null receiver sets the static field, clearing the singleton so the next access
                // creates it anew.
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        Bundle global = new Bundle();
        global.putString(MRGService.HOST, server.url());
        Bundle sdk = new Bundle();
        // Without settings no module bundle is added, and the support module then keeps its
        // defaults.
        if (supportSettings != null) {
            sdk.putBundle("MRGSMyComSupport", supportSettings);
        }
        MRGService.service(RuntimeEnvironment.getApplication(), global, sdk);
    }

    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked first, then the looper idles and the thread sleeps 10 ms;
        // failing at i = 1001 gives about 1000 sleeps of 10 ms, the 10 s in the message.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1000) {
                fail("condition not reached in 10 s");
            }
            // Idling runs work posted to the main thread, such as local broadcast delivery, which
            // a sleep alone would never run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
