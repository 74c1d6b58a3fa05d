// The library as an app uses it, with Robolectric as Android: each step prints what Android was asked.
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.zendaza.aidlink.launch.LaunchManager;
import com.zendaza.aidlink.launch.LaunchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each bound connection to the package it was bound for, so unbinds can be printed by
     * package; identity keys compare the connection objects themselves, not their equals.
     */
    private final Map<ServiceConnection, String> owners = new IdentityHashMap<>();
    /**
     * How many entries of the unbound list step has already printed.
     */
    private int unbinds;

    private void install(String name, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.requestedPermissions = permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void step(String what) {
        // Runs posted work first, such as broadcast receivers and delayed tasks now due, so the
        // records read below include it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(what);
        var bound = shadowOf(app).getBoundServiceConnections();
        // Index of the first connection not yet paired: the still-unread bind intents match the
        // last connections in the bound list, as both follow bind order; after create() 2
        // connections and 2 unread intents give 0, after app.three's bind 3 and 1 give 2.
        int next = bound.size() - shadowOf(app).getAllStartedServices().size();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            owners.put(bound.get(next++), intent.getPackage());
            System.out.println("  bind   " + intent.getPackage() + " by action " + intent.getAction());
        }
        var unbound = shadowOf(app).getUnboundServiceConnections();
        while (unbinds < unbound.size()) System.out.println("  unbind " + owners.get(unbound.get(unbinds++)));
    }

    @Test
    public void run() {
        String permission = "com.zendaza.permission.AUTO_LAUNCH_SERVICE";
        install("app.one", permission);
        install("app.two", permission);
        // Requests no permission, so it is left unbound.
        install("app.other");
        LaunchService service = Robolectric.buildService(LaunchService.class).create().get();
        // Gives Robolectric a LaunchService component and the binder a created service returns, to
        // hand to connections when a bind succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LaunchService.class), service.onBind(null));

        LaunchManager manager = new LaunchManager(app, "example.LAUNCH");
        manager.create();
        step("create()");
        install("app.three", permission);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:app.three")));
        step("app.three installed");
        // Robolectric never reports a lost process itself, so app.one's connection is told
        // directly.
        owners.forEach((connection, name) -> { if (name.equals("app.one")) connection.onServiceDisconnected(null); });
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        step("app.one's process died; 15 seconds later");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:app.two")));
        step("app.two removed");
        manager.destroy();
        step("destroy()");
    }
}
