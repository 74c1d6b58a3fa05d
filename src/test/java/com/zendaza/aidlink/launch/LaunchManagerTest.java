/*
 * Checks which apps LaunchManager binds and when, and what LaunchService answers a bind with, all
 * under Robolectric. Fake packages go into the shadow package manager, package broadcasts are sent
 * and the main looper idled. binds() then lists every bind intent recorded so far as
 * action:package, and live() counts connections bound and not yet unbound. A related app is one
 * that requests the auto-launch permission, and every test shares a manager built with the action
 * "launch".
 */
package com.zendaza.aidlink.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.zendaza.library.aidlink.AidlinkBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LaunchManager manager = new LaunchManager(app, "launch");

    private void install(String name, boolean related, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.enabled = enabled;
        // Requesting this permission is what makes the manager treat an app as related.
        if (related) info.requestedPermissions = new String[]{"com.zendaza.permission.AUTO_LAUNCH_SERVICE"};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void broadcast(String action, String name, boolean replacing) {
        // EXTRA_REPLACING marks the add or removal as part of an update; idling delivers the
        // broadcast to its receivers before the call returns.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + name)).putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> binds() {
        List<String> packages = new ArrayList<>();
        // Unbinds leave these entries in place, so this counts bind attempts rather than live
        // binds; the sort below uses natural order so no test depends on bind order.
        for (Intent intent : shadowOf(app).getAllStartedServices()) packages.add(intent.getAction() + ":" + intent.getPackage());
        packages.sort(null);
        return packages;
    }

    private int live() {
        return shadowOf(app).getBoundServiceConnections().size();
    }

    @Test
    public void startBindsEnabledRelatedAppsButNotItself() {
        install("app.related", true, true);
        install("app.plain", false, true);
        install("app.disabled", true, false);
        install(app.getPackageName(), true, true);
        manager.create();
        // Only app.related qualifies: app.plain lacks the permission, app.disabled is disabled and
        // the app's own package is skipped.
        assertEquals(List.of("launch:app.related"), binds());
        assertEquals(1, live());
    }

    @Test
    public void refusedBindIsNotKept() {
        install("app.related", true, true);
        // bindService now returns false for this action, and the refused connection must not stay
        // bound.
        shadowOf(app).declareActionUnbindable("launch");
        manager.create();
        assertEquals(0, live());
    }

    @Test
    public void packageBroadcastsFollowedUntilDestroy() {
        manager.create();
        install("app.related", true, true);
        install("app.plain", false, true);
        // An unrelated app, a replacing add and an empty package name each lead to no bind.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "app.plain", false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "app.related", true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "", false);
        assertEquals(0, live());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "app.related", false);
        // A removal that is part of an update leaves the bind in place.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "app.related", true);
        assertEquals(1, live());
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "app.related", false);
        // A second removal of the same package must not unbind again, hence exactly one unbound
        // connection.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "app.related", false);
        assertEquals(0, live());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "app.plain", false);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "app.related", false);
        // app.related was bound twice in all, yet after the replace only one connection is live;
        // replacing the unrelated app binds nothing.
        assertEquals(List.of("launch:app.related", "launch:app.related"), binds());
        assertEquals(1, live());

        manager.destroy();
        assertEquals(0, live());
        install("app.later", true, true);
        // After destroy() broadcasts are no longer followed, so the count stays at the two earlier
        // binds.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "app.later", false);
        assertEquals(2, binds().size());
    }

    @Test
    public void disconnectedAppIsBoundAgainAfterFifteenSecondsWhileInstalled() {
        install("app.kept", true, true);
        install("app.gone", true, true);
        manager.create();
        shadowOf(app.getPackageManager()).deletePackage("app.gone");
        shadowOf(app).getBoundServiceConnections().forEach(connection -> connection.onServiceDisconnected(null));
        // At 14 seconds nothing is bound again; one more second rebinds only app.kept, because
        // app.gone was deleted before its disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(14, TimeUnit.SECONDS);
        assertEquals(2, binds().size());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(List.of("launch:app.gone", "launch:app.kept", "launch:app.kept"), binds());
    }

    @Test
    public void serviceAnswersBindWithAidlinkBinder() {
        LaunchService service = Robolectric.buildService(LaunchService.class).create().get();
        assertTrue(service.onBind(new Intent("launch")) instanceof AidlinkBinder);
    }
}
