package COM.elrolix.webservices.utility.tags;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMETransformationResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

public class GUIFunctions {

    /**
     * Orders map entries by key text, ignoring case.
     */
    private static class MyComparator implements Comparator<Map.Entry<?,?>> {

        @Override
        public int compare(Map.Entry<?,?> o1, Map.Entry<?,?> o2) {
            // Keys are compared by their toString text ignoring case, so null keys throw and keys
            // differing only in case sort as equal.
            return o1.getKey().toString().compareToIgnoreCase(o2.getKey().toString());
        }
    }

    /**
     * Function to determine if this service has a user property schema.
     *
     * @param svc the service to check
     *
     * @return whether the service has a user property schema
     */
    public static boolean hasUserPropSchema(IFMEService svc) {
        try {
            // Any null along the chain (service, accessor or name set) counts as no schema rather
            // than an error.
            return !svc.getPropertyAccessor().getAllPropertyNames("FMEUSERPROPSCHEMA").isEmpty();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Returns the entries of the map sorted by key, ignoring case.
     *
     * @param map the map to sort, may be null
     *
     * @return the sorted entries, or null if the map is null
     */
    public static Collection<?> sortMap(Map<?, ?> map) {
        if (map == null)
            return null;
        // The array is sized to the map, so toArray fills it without allocating another.
        Map.Entry<?, ?>[] entries = map.entrySet().toArray(new Map.Entry[map.size()]);
        Arrays.sort(entries, new MyComparator());
        // The list is backed by the sorted array and has fixed size; it is a snapshot, not a view
        // of the map.
        return Arrays.asList(entries);
    }


    /**
     * Helper function to get whether FME server job was successful
     * @param result	The result of the transformation.
     * @return True if the job was successful, otherwise false.
     * @throws FMEServerException if something went wrong probing the job the status.
     */
    public static boolean wasJobSuccessful(IFMETransformationResult result) throws FMEServerException {
    	// A missing result is reported as a failed job instead of throwing.
    	if (result == null)
    		return false;
        // Any status other than SUCCESS, including jobs still running, returns false.
        return result.getJobStatus() == IFMEServerAPIConstants.FMEServerJobStatus.SUCCESS;
    }
}
