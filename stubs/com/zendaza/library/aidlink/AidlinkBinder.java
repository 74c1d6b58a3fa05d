// Stands in for the Aidlink library: the binder that a bound service answers with.
package com.zendaza.library.aidlink;

import android.os.Binder;

public class AidlinkBinder extends Binder {

    public static class Factory {
        public static AidlinkBinder newBinder() {
            return new AidlinkBinder();
        }
    }
}
