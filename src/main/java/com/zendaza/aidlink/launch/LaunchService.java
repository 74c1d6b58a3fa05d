/*
 * Answers every bind with one AidlinkBinder, created once in onCreate, so all clients of this
 * service share that binder.
 */
package com.zendaza.aidlink.launch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zendaza.library.aidlink.AidlinkBinder;

public class LaunchService extends Service {

    private AidlinkBinder mLinkerBinder;

    @Override
    public void onCreate() {

        super.onCreate();

        mLinkerBinder = AidlinkBinder.Factory.newBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mLinkerBinder;
    }
}
