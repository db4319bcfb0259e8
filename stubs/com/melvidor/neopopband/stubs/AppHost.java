package com.melvidor.neopopband.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.melvidor.neopopband.SplashActivity;
import com.melvidor.neopopband.ble.scan.BleScanner;
import com.melvidor.neopopband.ble.service.AlarmPopupActivity;
import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.neopopband.ble.service.ForegroundNotification;
import com.melvidor.neopopband.encoder.PatternEncoder;
import com.melvidor.neopopband.prefs.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app in Robolectric, as the phone would: Bluetooth on or off,
 * location granted or not, the real BleService created and bound, activities started from the
 * launcher or by the app. Also clears the app's static state left by an earlier run in this JVM.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public BleService service;
    /** The lifecycle of each activity this host created, to pause, resume or destroy it. */
    public final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    public AppHost(boolean bluetoothOn, boolean locationGranted) {
        Prefs.prefs = null;
        PatternEncoder.instance = null;
        ForegroundNotification.instance = null;
        ReflectionHelpers.setStaticField(ForegroundNotification.class, "state", 0);
        ReflectionHelpers.setStaticField(AlarmPopupActivity.class, "visible", false);
        ReflectionHelpers.setStaticField(BleScanner.class, "instance", null);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        if (locationGranted)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        // Every media source gets a 1000 ms duration without being read, unlike Android's
        // MediaPlayer, which takes the duration from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        createService();
    }

    private void createService() {
        // setupService creates and starts the service right away, whether or not the app asks for
        // it, unlike Android, which creates a service only when it is started or bound.
        service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(null));
    }

    /** Destroys the service and creates it anew, as the system does when it restarts it. */
    public BleService restartService() {
        service.onDestroy();
        createService();
        return service;
    }

    /** Destroys an activity that has finished, as the system does. */
    public void destroyFinished(Activity activity) {
        if (activity.isFinishing())
            controllers.remove(activity).pause().stop().destroy();
    }

    /** Waits (up to 5 s) for work on the app's own threads, running the main looper meanwhile. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** Launches SplashActivity as the launcher does. */
    public SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        return create(SplashActivity.class, intent);
    }

    private <T extends Activity> T create(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Creates the activity that the given one (or, with null, the service) started last. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T started(Activity from) {
        Intent intent = from != null ? shadowOf(from).getNextStartedActivity() : shadowOf(app).getNextStartedActivity();
        if (intent == null)
            return null;
        try {
            return create((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app and goes on through the splash to the screen it opens. */
    public <T extends Activity> T startApp() {
        SplashActivity splash = launch();
        idle(2000);
        return started(splash);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
