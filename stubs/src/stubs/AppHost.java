package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Looper;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host setup for the app under Robolectric (tests' @Before and the start command): starts the stub
 * server, registers the stand-in "AndroidKeyStore" provider and the stand-in device calendar
 * (authority com.android.calendar), and makes bindService of Paho's MqttService hand over the real
 * service's binder.
 */
public final class AppHost {
    private AppHost() {}

    public static void setUp() {
        StubServer.start();
        // one provider per JVM, of this sandbox's classes (its key specs are this sandbox's)
        if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreStub)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreStub());
        }
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.calendar";
        Robolectric.buildContentProvider(CalendarProviderStub.class).create(info);
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MqttService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), binder);
    }

    /** Idles the main looper and sleeps briefly until cond holds or millis pass. */
    public static boolean waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
