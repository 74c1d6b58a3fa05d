// Stands in for the Aidlink library: the factory that leaves calls as they are.
package com.zendaza.library.aidlink.adapter;

public class OriginalCallAdapterFactory {

    public static OriginalCallAdapterFactory create() {
        return new OriginalCallAdapterFactory();
    }
}
