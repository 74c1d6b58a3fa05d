/*
 * Keeps the calling app bound to every other installed, enabled app that requests the auto-launch
 * permission. create() scans installed packages and binds each match through a LaunchClient,
 * stored in mClientMap by package name. It then registers a receiver that adds, removes or rebinds
 * clients as packages are installed, removed or updated. destroy() unregisters that receiver and
 * unbinds every client, so it expects create() to have run first.
 */
package com.zendaza.aidlink.launch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LaunchManager {

    private final static String PERMISSION_AUTO_LAUNCH = "com.zendaza.permission.AUTO_LAUNCH_SERVICE";

    private final Context context;
    private final String action;

    /**
     * One client per package name; a client is stored only when its bind() returned true.
     */
    private final Map<String, LaunchClient> mClientMap = new HashMap<>();

    private AppChangeReceiver mReceiver;

    public LaunchManager(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    public void create() {

        //配置当前存在的应用
        findAvailableApp();

        //初始化广播
        initReceiver();
    }

    public void destroy() {

        context.unregisterReceiver(mReceiver);
        for (LaunchClient client : mClientMap.values()) {
            client.unbind();
        }
        mClientMap.clear();
    }

    /**
     * 轮询设备中需要绑定的application
     */
    private void findAvailableApp() {

        final PackageManager pm = context.getPackageManager();

        if (pm == null) return;
        List<PackageInfo> appList = pm.getInstalledPackages(0);
        for (PackageInfo pi : appList) {

            // Skips this app's own package so it never binds to itself.
            if (pi == null || pi.packageName.equals(context.getPackageName())) {
                continue;
            }

            ApplicationInfo ai = pi.applicationInfo;

            // Disabled apps are skipped here. The list was fetched with flags 0 and carries no
            // permission data, so isRelatedApp looks each package up again with GET_PERMISSIONS.
            if (ai != null && ai.enabled && isRelatedApp(pi.packageName)) {

                bindClient(pi.packageName);
            }
        }
    }

    /**
     * 判断application是否需要被绑定
     *
     * @param packageName pkg名称
     * @return 是否需要绑定
     */
    private boolean isRelatedApp(String packageName) {

        try {

            PackageManager pm = context.getPackageManager();
            if (pm == null) return false;

            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions has a null array rather than an empty one.
            if (info.requestedPermissions == null) return false;

            List<String> permissions = Arrays.asList(info.requestedPermissions);
            if (permissions.contains(PERMISSION_AUTO_LAUNCH)) {

                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that disappears between the listing and this lookup ends here and counts
            // as unrelated.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 绑定客户端
     *
     * @param packageName application包名
     */
    private void bindClient(String packageName) {

        LaunchClient client = new LaunchClient(context, packageName, action);

        // A failed bind is torn down at once and never stored, so later removal events find no
        // entry for it.
        if (client.bind()) {

            mClientMap.put(packageName, client);
        } else {

            client.unbind();
        }
    }

    /**
     * 注册监听安装卸载的广播
     */
    private void initReceiver() {

        IntentFilter intentfilter = new IntentFilter();

        intentfilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentfilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentfilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // These broadcasts match only with the package scheme; the package name arrives as the
        // scheme-specific part of the data URI.
        intentfilter.addDataScheme("package");

        mReceiver = new AppChangeReceiver();
        context.registerReceiver(mReceiver, intentfilter);
    }

    private class AppChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getData() == null) return;
            String packageName = intent.getData().getSchemeSpecificPart();
            if (TextUtils.isEmpty(packageName)) return;

            // During an update the platform sends removal and addition with EXTRA_REPLACING set,
            // then ACTION_PACKAGE_REPLACED. The first two are ignored so the existing client
            // survives, and the replace branch rebinds it.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {

                if (!replacing && isRelatedApp(packageName)) {

                    bindClient(packageName);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {

                if (!replacing && mClientMap.containsKey(packageName)) {

                    LaunchClient client = mClientMap.get(packageName);
                    if (client != null) {
                        client.unbind();
                    }
                    mClientMap.remove(packageName);
                }
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {

                // For example, an updated app that still requests the permission gets a fresh
                // linker from its stored client's bind(), or a new client if its earlier bind had
                // failed.
                if (isRelatedApp(packageName)) {

                    LaunchClient client = mClientMap.get(packageName);

                    if (client != null) {
                        client.bind();
                    } else {
                        bindClient(packageName);
                    }
                }
            } else {
                Log.e("LaunchManager", "AppChangeReceiver  action: " + intent.getAction());
            }
        }
    }
}
