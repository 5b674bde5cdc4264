/*
 * Holds one iBeacon region as read from JSON and turns it into a Kontakt SDK region for scanning.
 * Ranging times come straight from the fields, while toBeaconRegion fills the builder with major,
 * minor, an identifier and the proximity UUID.
 */
package ch.dordario.apgconnect.beacons;

import android.text.TextUtils;

import com.kontakt.sdk.android.ble.device.BeaconRegion;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.squareup.moshi.Json;

import java.util.UUID;

class BeaconRegionEntry implements RangingConfig {

    @Json(name = "background_ranging_time")
    private int backgroundRangingTime = 0;

    @Json(name = "foreground_ranging_time")
    private int foregroundRangingTime = 0;

    @Json(name = "identifier")
    private String identifier;

    @Json(name = "uuid")
    private String uuid; // UUID

    @Json(name = "major")
    private Integer major;

    @Json(name = "minor")
    private Integer minor;

    @Json(name = "secure")
    private boolean secure;

    private BeaconRegionEntry() {
    }

    /**
     * An absent major is passed to the builder as -1; getMinorValue does the same for minor.
     */
    private int getMajorValue() {
        return hasMajor() ? major : -1;
    }

    private boolean hasMajor() {
        return major != null;
    }

    private int getMinorValue() {
        return hasMinor() ? minor : -1;
    }

    private boolean hasMinor() {
        return minor != null;
    }

    public IBeaconRegion toBeaconRegion() {
        BeaconRegion.Builder builder = BeaconRegion.builder();
        builder.major(getMajorValue());
        builder.minor(getMinorValue());
        builder.identifier(getIdentifier());

        final UUID proximityUuid = getProximityUuid();

        // The secure flag decides whether the UUID is set as a secure proximity or as a plain one.
        if (secure) {
            builder.secureProximity(proximityUuid);
        }
        else {
            builder.proximity(proximityUuid);
        }
        return builder.build();
    }

    /**
     * With no identifier given, derives one from the lowercased uuid plus any major and minor, and
     * caches it in the field; for example uuid "U", major 5 and minor 7 give "u-5-7".
     */
    private String getIdentifier() {
        if (TextUtils.isEmpty(this.identifier)) {
            String id = uuid.toLowerCase();

            if (hasMajor()) {
                id += ("-" + major);
            }

            if (hasMinor()) {
                id += ("-" + minor);
            }

            this.identifier = id;
        }

        return this.identifier;
    }

    private UUID getProximityUuid() {
        // Throws IllegalArgumentException when uuid is not in the standard UUID text form.
        return UUID.fromString(uuid);
    }

    @Override
    public int getBackgroundRangingTime() {
        return backgroundRangingTime;
    }

    @Override
    public int getForegroundRangingTime() {
        return foregroundRangingTime;
    }
}
