/*
 * Holds one Eddystone region from JSON and builds the Kontakt SDK namespace for it, deriving a
 * region identifier from the namespace and optional instance IDs when none is given. It reports a
 * foreground ranging time from JSON and a background time of zero.
 */
package ch.dordario.apgconnect.beacons;

import android.text.TextUtils;

import com.kontakt.sdk.android.ble.device.EddystoneNamespace;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;
import com.squareup.moshi.Json;

class EddystoneRegionEntry implements RangingConfig {

    /**
     * Defaults to 0 when JSON omits it.
     */
    @Json(name = "foreground_ranging_time")
    private int foregroundRangingTime = 0;

    /* Region identifier; derived from the IDs when empty */
    @Json(name = "identifier")
    private String identifier;

    /* Eddystone namespace ID */
    @Json(name = "namespace_id")
    private String namespaceId;

    /* Optional: Eddystone instance ID */
    @Json(name = "instance_id")
    private String instanceId;

    @Json(name = "secure")
    private boolean secure;

    public int getForegroundRangingTime() {
        return foregroundRangingTime;
    }

    /**
     * Eddystone regions are never ranged in the background.
     */
    @Override
    public int getBackgroundRangingTime() {
        return 0;
    }

    /**
     * The derived value is cached in the field. Example: namespace "N" and instance "I" give
     * "n-i"; without an instance it is just "n".
     */
    private String getIdentifierOrDefault() {
        if (TextUtils.isEmpty(identifier)) {
            final String namespace = namespaceId.toLowerCase();

            if (hasInstanceId()) {
                final String instance = instanceId.toLowerCase();
                identifier = namespace + "-" + instance;
            }
            else {
                identifier = namespace;
            }
        }

        return identifier;
    }

    public IEddystoneNamespace toEddystoneNamespace() {
        EddystoneNamespace.Builder builder = EddystoneNamespace.builder();
        builder.identifier(getIdentifierOrDefault());


        if (secure) {
            builder.secureNamespace(namespaceId);
        }

        builder.namespace(namespaceId);

        // An instance is added only when instanceId is non-null; hasInstanceId does not treat an
        // empty string as absent.
        if (hasInstanceId()) {
            builder.instanceId(instanceId);
        }

        return builder.build();
    }

    /* Internals */
    private boolean hasInstanceId() {
        return instanceId != null;
    }
}
