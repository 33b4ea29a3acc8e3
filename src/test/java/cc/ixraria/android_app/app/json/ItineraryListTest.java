/*
 * Exercises ItineraryList sorting, lookup and its on-disk cache. list() parses three itineraries
 * out of order and sorts them. The tests then check the order, meta.objectFileNames,
 * findItinerary, batched edits committed through edit(), and reloading with
 * ItineraryListTask.loadFromDisk.
 */
package cc.ixraria.android_app.app.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.task.ItineraryListTask;
import cc.ixraria.android_app.app.util.CacheDirs;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItineraryListTest {
    /**
     * Builds an itinerary with no items and dest_city_info id 7, so its dates come only from start
     * and end.
     */
    static String itinerary(int id, String start, String end) {
        return "{'flag':false,'is_china_city':true,'start_date':'" + start + "','end_date':'" + end + "','description':'行程" + id + "',"
                + "'user':'a@b.c','dest_city':'上海','resource_uri':'/trip/api/trip_api/itinerary/" + id + "/','id':" + id + ","
                + "'flighttrip':[],'traintrip':[],'hotelstay':[],'carrental':[],'customactivity':[],'invite_token':'t',"
                + "'dest_city_info':{'id':7},'shorturl':'s','travellers':[]}";
    }

    /**
     * Id 3 runs from 12/10 to 12/20, id 2 from 12/10 to 12/12, and id 1 starts on 12/01. Sorting
     * by start and then by end gives 1, 2, 3. sortAndUpdateFileNames must run so that
     * meta.objectFileNames follows that order.
     */
    public static ItineraryList list() throws Exception {
        ItineraryList list = JsonTypedObject.fromJson("{'meta':{'limit':20},'objects':[" + itinerary(3, "2026/12/10", "2026/12/20") + ","
                + itinerary(1, "2026/12/01", "2026/12/05") + "," + itinerary(2, "2026/12/10", "2026/12/12") + "]}", ItineraryList.class);
        list.sortAndUpdateFileNames();
        return list;
    }

    static int[] ids(ItineraryList list) {
        int[] ids = new int[list.objects.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.objects[i].id;
        }
        return ids;
    }

    @Test
    public void sortsByStartThenEndDateAndFindsById() throws Exception {
        ItineraryList list = list();
        assertArrayEquals(new int[]{1, 2, 3}, ids(list));
        // Each cache file is named by its itinerary id.
        assertArrayEquals(new String[]{"1", "2", "3"}, list.meta.objectFileNames);
        assertEquals("行程2", list.findItinerary(2).description);
        assertNull(list.findItinerary(9));
        assertNull(new ItineraryList().findItinerary(1));
    }

    @Test
    public void commitMergesInOrderAndTheDiskCacheReadsBack() throws Exception {
        ItineraryList list = list();
        IxrariaApp.instance.saveItineraries(list);
        Itinerary moved = JsonTypedObject.fromJson(itinerary(1, "2026/12/11", "2026/12/11"), Itinerary.class);
        Itinerary added = JsonTypedObject.fromJson(itinerary(4, "2026/11/30", "2026/12/01"), Itinerary.class);
        // Commit applies the queued edits and re-sorts. Id 4 starts on 11/30, id 2 on 12/10, and
        // id 1, moved to 12/11, now sorts last.
        list.edit().deleteId(3).deleteId(1).saveItinerary(moved).saveItinerary(added).commit();

        assertArrayEquals(new int[]{4, 2, 1}, ids(list));
        assertArrayEquals(new String[]{"4", "2", "1"}, list.meta.objectFileNames);
        File dir = CacheDirs.getItineraryDir(IxrariaApp.instance);
        // Commit also updates the saved files: the deleted id's file is gone and the added one
        // exists.
        assertFalse(new File(dir, "3").exists());
        assertTrue(new File(dir, "4").exists());

        ItineraryList loaded = ItineraryListTask.loadFromDisk();
        assertArrayEquals(new int[]{4, 2, 1}, ids(loaded));
        assertEquals(moved.start_date, loaded.findItinerary(1).start_date);
    }

    @Test
    public void aMissingFileListedInMetaFailsTheWholeLoad() throws Exception {
        // With nothing saved yet, the load gives null. After one listed file is removed, it again
        // gives null rather than a partial list.
        assertNull(ItineraryListTask.loadFromDisk());
        ItineraryList list = list();
        IxrariaApp.instance.saveItineraries(list);
        IxrariaApp.instance.deleteItinerary(2);
        assertNull(ItineraryListTask.loadFromDisk());
    }
}
