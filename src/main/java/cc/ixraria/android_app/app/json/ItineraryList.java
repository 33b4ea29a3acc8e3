/*
 * Holds a list of itineraries together with a meta record of per-item file names, and keeps the
 * two in step. sortAndUpdateFileNames sorts objects with the shared comparator and rebuilds
 * meta.objectFileNames to match. edit returns an Editor that collects deletions and saves. Its
 * commit merges the saves into objects, calls the app instance for each change, rebuilds the file
 * names and finally hands meta to saveMeta.
 */
package cc.ixraria.android_app.app.json;

import cc.ixraria.android_app.app.IxrariaApp;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class ItineraryList extends JsonTypedObject {
    /**
     * Shared by sorting and merging; both inputs of the merge in commit must be ordered by this
     * same comparator.
     */
    private static Comparator<Itinerary> comparator = new ItineraryDateComparator();

    @JsonField
    public Meta meta;

    @JsonField
    public Itinerary[] objects;

    /**
     * Returns null for a null or empty list, or when no itinerary matches.
     */
    public Itinerary findItinerary(int itineraryId) {
        if (objects == null || objects.length == 0) {
            return null;
        }
        // Gives the first itinerary the matcher accepts. Iterables.find returns the null default
        // instead of throwing when none matches.
        return Iterables.find(Arrays.asList(objects), new ItineraryIdMatcher(this, itineraryId), null);
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * Inner rather than static, so each editor writes back into the list that created it; nothing
     * changes until commit.
     */
    public class Editor {
        /**
         * A set, so deleting the same id twice acts once. savedItineraries is a list and keeps
         * duplicates.
         */
        HashSet<Integer> deletedIds = new HashSet<Integer>();
        ArrayList<Itinerary> savedItineraries = new ArrayList<Itinerary>();

        public Editor deleteId(int id) {
            deletedIds.add(id);
            return this;
        }

        public Editor saveItinerary(Itinerary itinerary) {
            savedItineraries.add(itinerary);
            return this;
        }

        @SuppressWarnings("unchecked")
        public void commit() {
            // Iterables.mergeSorted yields sorted output only when every input is sorted. For that
            // reason the saves are sorted first, and objects must already be sorted, for example
            // by sortAndUpdateFileNames. objects and meta must be non-null here.
            Collections.sort(savedItineraries, comparator);
            // Existing entries that pass a filter built on this editor are merged with the sorted
            // saves into a new array that replaces objects.
            ItineraryList.this.objects = Iterables.toArray(
                    Iterables.mergeSorted(
                            Arrays.asList(
                                    Iterables.filter(
                                            Arrays.asList(ItineraryList.this.objects),
                                            new ItineraryNotExcludedFilter(this)),
                                    savedItineraries),
                            comparator),
                    Itinerary.class);

            for (int deleted : deletedIds) {
                IxrariaApp.instance.deleteItinerary(deleted);
                IxrariaApp.instance.clearItinerary(deleted);
            }

            for (Itinerary saved : savedItineraries) {
                IxrariaApp.instance.saveItinerary(saved);
            }

            // File names are rebuilt from the merged array after it has replaced objects, so meta
            // lists them in the new order before saveMeta receives it.
            ItineraryList.this.meta.objectFileNames = Iterables.toArray(
                    Iterables.transform(
                            Arrays.asList(ItineraryList.this.objects),
                            new EditorItineraryIdKey(this)),
                    String.class);


            IxrariaApp.instance.saveMeta(ItineraryList.this.meta);
        }
    }

    /**
     * Sorts in place, then produces one name per itinerary in matching positions; objects and meta
     * must both be non-null.
     */
    public void sortAndUpdateFileNames() {
        Arrays.sort(objects, comparator);
        meta.objectFileNames = Iterables.toArray(
                Iterables.transform(
                        Arrays.asList(objects),
                        new ItineraryIdKeyFunction(this)),
                String.class);
    }

    public static class Meta extends JsonTypedObject {
        /**
         * Nullable, so a meta without this key still parses and leaves the array null until names
         * are rebuilt.
         */
        @JsonField
        @JsonNullable
        public String[] objectFileNames;
    }
}
