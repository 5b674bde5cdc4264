// Stand-in for the Kontakt.io SDK Eddystone namespace (BLE beacon device SDK): the namespace a scan
// reports Eddystones for, made with builder().
package com.kontakt.sdk.android.ble.device;

import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

public class EddystoneNamespace implements IEddystoneNamespace {

    private final String identifier;
    private final String namespace;
    private final String secureNamespace;
    private final String instanceId;

    private EddystoneNamespace(Builder builder) {
        identifier = builder.identifier;
        namespace = builder.namespace;
        secureNamespace = builder.secureNamespace;
        instanceId = builder.instanceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getSecureNamespace() {
        return secureNamespace;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return "EddystoneNamespace{" + identifier + "}";
    }

    public static class Builder {
        private String identifier;
        private String namespace;
        private String secureNamespace;
        private String instanceId;

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder namespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder secureNamespace(String secureNamespace) {
            this.secureNamespace = secureNamespace;
            return this;
        }

        public Builder instanceId(String instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        public EddystoneNamespace build() {
            return new EddystoneNamespace(this);
        }
    }
}
