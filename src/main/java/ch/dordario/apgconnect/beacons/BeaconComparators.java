/*
 * Finds the largest foreground or background ranging time among a config's region entries. Each
 * public method picks the matching comparator, lets Collections.max scan the set, and reads that
 * same time back from the winning entry; an empty set gives -1 instead.
 */
package ch.dordario.apgconnect.beacons;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

class BeaconComparators {

    /**
     * Orders entries by background ranging time in ascending order, so Collections.max returns the
     * entry with the longest one; the foreground comparator below does the same with the
     * foreground time.
     */
    private static Comparator<RangingConfig> backgroundRangingComparator() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareRanging((RangingConfig) o1, (RangingConfig) o2);
            }

            public int compareRanging(RangingConfig o1, RangingConfig o2) {
                int time1 = o1.getBackgroundRangingTime();
                int time2 = o2.getBackgroundRangingTime();

                return Integer.valueOf(time1).compareTo(time2);
            }
        };
    }

    private static Comparator<RangingConfig> foregroundRangingComparator() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareRanging((RangingConfig) o1, (RangingConfig) o2);
            }

            public int compareRanging(RangingConfig o1, RangingConfig o2) {
                int time1 = o1.getForegroundRangingTime();
                int time2 = o2.getForegroundRangingTime();

                return Integer.valueOf(time1).compareTo(time2);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static int maxBackgroundRangingTime(final BeaconConfigBase config) {
        final Set regions = config.getRegions();

        // The size check is needed because Collections.max throws on an empty collection. Example:
        // background times 10, 30 and 20 give 30.
        return regions.size() == 0 ? -1 : Collections.max(regions, backgroundRangingComparator()).getBackgroundRangingTime();
    }

    @SuppressWarnings("unchecked")
    public static int maxForegroundRangingTime(final BeaconConfigBase config) {
        final Set regions = config.getRegions();

        return regions.size() == 0 ? -1 : Collections.max(regions, foregroundRangingComparator()).getForegroundRangingTime();
    }
}
