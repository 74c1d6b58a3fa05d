/*
 * Holds one Aidlink connection to a single other package's service, found by package name and
 * action. bind() builds a fresh linker each time and unbind() tears it down. As the linker's bind
 * callback, this object schedules a rebind 15 seconds after the link drops, but only while the
 * target app is still installed and enabled.
 */
package com.zendaza.aidlink.launch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zendaza.library.aidlink.Aidlink;
import com.zendaza.library.aidlink.adapter.OriginalCallAdapterFactory;

import java.util.concurrent.TimeUnit;

class LaunchClient implements Aidlink.BindCallback {

    private final Context context;
    private final String packageName;
    private final String action;
    private Aidlink mLinker = null;
    /**
     * Tied to the main looper, so delayed rebinds run on the main thread.
     */
    private final Handler mHandler;

    LaunchClient(Context context, String packageName, String action) {
        this.mHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.packageName = packageName;
        this.action = action;
    }

    boolean bind() {

        // Drops any earlier linker first, so one client never holds two connections.
        if (mLinker != null) {
            unbind();
        }
        mLinker = new Aidlink.Builder(context)
                .packageName(packageName)
                .action(action)
                .addCallAdapterFactory(OriginalCallAdapterFactory.create())
                .build();
        mLinker.setBindCallback(this);

        // LaunchManager uses this result to decide whether to keep the client.
        return mLinker.bind();
    }

    void unbind() {

        // Requires a prior bind(). Clearing the callback and the field means a pending delayed
        // rebind finds null and does nothing.
        mLinker.unbind();
        mLinker.setBindCallback(null);
        mLinker = null;
    }

    @Override
    public void onBind() {
    }

    @Override
    public void onUnBind() {

        if (isAppInstalled()) {

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (mLinker != null) {
                        mLinker.bind();
                    }
                }
            }, TimeUnit.SECONDS.toMillis(15));
        }
    }

    private boolean isAppInstalled() {

        PackageManager pm = context.getPackageManager();

        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            return applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
