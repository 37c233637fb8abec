/*
 * Static helpers that edit and compare lists of Trip objects, matching entries by rowId, by
 * reference or by isSameTrip. replaceMatching puts copies of an updated trip into a new list, and
 * removeEach deletes given trips in place. sameContents compares two lists pair by pair, and
 * indexesOf finds where one list's rows occur in another.
 */
package app.locator;

import app.model.Trip;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PlaylistEditor {

    public static List replaceMatching(List list, Trip trip){
        Iterator it = list.iterator();

        do {
            if (!it.hasNext()) {
                // A null result means no entry shares the trip's rowId and nothing was copied.
                return null;
            }
        }while(((Trip)it.next()).rowId != trip.rowId);

        // The input list is left untouched; changes go to the copy.
        return replaceAll(new ArrayList(list), trip);
    }

    private static List replaceAll(List list, Trip trip){
        for(int i = list.size(); i > 0; i--){
            // Every entry with the same rowId is replaced, each by its own copy of the trip.
            if(((Trip)list.get(i - 1)).rowId == trip.rowId)
                list.set(i - 1, trip.copy());
        }

        return list;
    }

    public static void removeEach(List tripGrid, List trips) {
        int ntrips = trips.size();

        Trip trip;

        // Trips are taken from last to first, and each search covers only positions below the last
        // removal, so trips must appear in tripGrid in the same order as in trips. Example: grid
        // [A,B,C] and trips [A,C] remove C at index 2, then find A at 0, leaving [B]. With trips
        // [C,A], A is removed first and C is then missed.
        for(int i = tripGrid.size(); ntrips > 0; ntrips--){
            trip = (Trip)trips.get(ntrips - 1);

            for(int j = i; j > 0; j--){
                // Matching is by reference, not by rowId.
                if(trip == (Trip)tripGrid.get(j - 1)){
                    tripGrid.remove(j - 1);
                    i = j - 1;
                    break;
                }
            }
        }
    }

    public static boolean sameContents(List a, List b) {
        if(a.size() != b.size()){
            return false;
        }

        // Two empty lists pass the size check and skip the loop, so they count as equal.
        for(int i = a.size(); i > 0; i--){
            if(!((Trip)a.get(i - 1)).isSameTrip((Trip)b.get(i - 1))){
                return false;
            }
        }

        return true;
    }

    public static int[] indexesOf(List list, List other){
        int[] indexes = null;

        // If either list is empty, or no row matches, the result is null rather than an empty
        // array.
        if(!list.isEmpty() && !other.isEmpty()){
            List<Integer> indexList = new ArrayList<>(other.size());

            Trip trip;
            for(int i = 0; i < list.size(); i++){
                trip = (Trip)list.get(i);

                for(Trip t : (List<Trip>)other){
                    if(trip.rowId == t.rowId){
                        // The break records each index of list at most once, so the result is
                        // ascending and has no duplicates.
                        indexList.add(i);
                        break;
                    }
                }
            }

            if(!indexList.isEmpty()){
                indexes = new int[indexList.size()];

                for(int i = 0; i < indexes.length; i++){
                    indexes[i] = indexList.get(i);
                }
            }
        }

        return indexes;
    }
}
