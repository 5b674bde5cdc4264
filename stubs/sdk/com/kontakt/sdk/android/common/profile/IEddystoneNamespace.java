// Stand-in for the Kontakt.io SDK Eddystone namespace type (BLE beacon device SDK). A null instance
// id matches any instance.
package com.kontakt.sdk.android.common.profile;

public interface IEddystoneNamespace {
    String getIdentifier();
    String getNamespace();
    String getSecureNamespace();
    String getInstanceId();
}
