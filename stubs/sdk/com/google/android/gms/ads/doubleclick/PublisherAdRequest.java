package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for Google Play services ads' DFP PublisherAdRequest (an ad service is not
 * rebuilt): keeps the custom targeting it was built with, so that it can be read back.
 */
public final class PublisherAdRequest {

    private final Map<String, List<String>> _customTargeting;

    private PublisherAdRequest(Map<String, List<String>> customTargeting) {
        _customTargeting = Collections.unmodifiableMap(customTargeting);
    }

    /** Each key with its values, in the order they were added. */
    public Map<String, List<String>> getCustomTargeting() {
        return _customTargeting;
    }

    public static final class Builder {
        private final LinkedHashMap<String, List<String>> _customTargeting = new LinkedHashMap<String, List<String>>();

        public Builder addCustomTargeting(String key, String value) {
            return addCustomTargeting(key, Collections.singletonList(value));
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            _customTargeting.put(key, new ArrayList<String>(values));
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new LinkedHashMap<String, List<String>>(_customTargeting));
        }
    }
}
