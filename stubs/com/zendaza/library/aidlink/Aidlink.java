// Stands in for the Aidlink library: binds one other app's service, named by package and action,
// through Android's Context.bindService and unbindService.
package com.zendaza.library.aidlink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zendaza.library.aidlink.adapter.OriginalCallAdapterFactory;

public class Aidlink {

    public interface BindCallback {
        void onBind();

        void onUnBind();
    }

    private final Context context;
    private final Intent intent;
    private BindCallback callback;

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (callback != null) callback.onBind();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (callback != null) callback.onUnBind();
        }
    };

    private Aidlink(Builder builder) {
        context = builder.context;
        intent = new Intent(builder.action).setPackage(builder.packageName);
    }

    public void setBindCallback(BindCallback callback) {
        this.callback = callback;
    }

    public boolean bind() {
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    // Android asks for this after a refused bind too.
    public void unbind() {
        context.unbindService(connection);
    }

    public static class Builder {

        private final Context context;
        private String packageName;
        private String action;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        // Call adapters shape remote calls, which no caller here makes: the factory is not kept.
        public Builder addCallAdapterFactory(OriginalCallAdapterFactory factory) {
            return this;
        }

        public Aidlink build() {
            return new Aidlink(this);
        }
    }
}
