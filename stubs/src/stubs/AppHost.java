package stubs;

import java.util.function.BooleanSupplier;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host setup for the app under Robolectric (skeleton; being filled in).
 */
public final class AppHost {
    private AppHost() {}

    public static void setUp() {
        StubServer.start();
    }

    /** Idles the main looper and sleeps briefly until cond holds or millis pass. */
    public static boolean waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
    }
}
