/*
 * Checks how AdvertisementListAdapter merges successive lists of ads: which existing ads a new
 * list replaces or removes, and that the result is ordered by priority, highest first. Ads are
 * built directly with an id, priority, beacon and name. A null beacon stands for an ad found by
 * location, and all helper beacons share one uuid and differ only by minor.
 */
package br.net.evviria.showb.adapter;

import static org.junit.Assert.assertEquals;

import br.net.evviria.showb.model.AdBeacon;
import br.net.evviria.showb.model.Advertisement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementListAdapterTest {
    private final AdvertisementListAdapter adapter = new AdvertisementListAdapter(RuntimeEnvironment.getApplication());

    private static AdBeacon beacon(String minor) {
        AdBeacon beacon = new AdBeacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        beacon.minor = minor;
        return beacon;
    }

    private static Advertisement ad(int id, int priority, AdBeacon beacon, String name) {
        Advertisement ad = new Advertisement();
        ad.id = id;
        ad.priority = priority;
        ad.beacon = beacon;
        ad.productName = name;
        return ad;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).productName);
        return names;
    }

    /**
     * Ad 1 appears twice because the beacon and location copies are kept apart. The beacon copy's
     * name is replaced, and priorities 7, 3 and 2 give top, geo ad, then beacon ad, new.
     */
    @Test
    public void mergesBySameIdAndKindAndOrdersByPriority() {
        adapter.updateAdvertisements(Arrays.asList(ad(1, 1, beacon("1"), "beacon ad"), ad(2, 7, beacon("1"), "top")));
        adapter.updateAdvertisements(Arrays.asList(ad(1, 3, null, "geo ad"), ad(1, 2, beacon("1"), "beacon ad, new")));

        assertEquals(Arrays.asList("top", "geo ad", "beacon ad, new"), names());

        adapter.removeAllViaGeoLocationSearch();
        assertEquals(Arrays.asList("top", "beacon ad, new"), names());
    }

    @Test
    public void aBeaconsNewListDropsOnlyThatBeaconsMissingAds() {
        adapter.updateAdvertisements(Arrays.asList(ad(1, 1, beacon("1"), "first"), ad(2, 2, beacon("1"), "second"),
                ad(3, 3, beacon("2"), "other beacon"), ad(4, 4, null, "geo")));

        // Passing beacon 1 drops its ad 1, which the new list lacks. Beacon 2's ad and the
        // location ad are left untouched, giving priorities 4, 3, 2.
        adapter.updateAdvertisements(Arrays.asList(ad(2, 2, beacon("1"), "second")), beacon("1"));

        assertEquals(Arrays.asList("geo", "other beacon", "second"), names());
    }

    @Test
    public void uuidRemovalsSkipLocationAds() {
        AdBeacon other = new AdBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        adapter.updateAdvertisements(Arrays.asList(ad(1, 1, beacon("1"), "first"), ad(2, 2, beacon("2"), "second"),
                ad(3, 3, other, "other uuid"), ad(4, 4, null, "geo")));

        // By uuid, ad 1 of the shared uuid goes, while the other uuid's ad and the location ad
        // stay. removeAllByBeacon then clears what is left under that uuid.
        adapter.updateAdvertisements(Arrays.asList(ad(2, 2, beacon("2"), "second")), "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        assertEquals(Arrays.asList("geo", "other uuid", "second"), names());

        adapter.removeAllByBeacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        assertEquals(Arrays.asList("geo", "other uuid"), names());
    }
}
