/*
 * Static helpers that build new maps, lists or arrays from maps, arrays and collections, leaving
 * the inputs unchanged.
 */
package COM.elrolix.web.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Util
{
    public static <T> Map<String, T> map(T... vo) { return map(null, vo); }
    /**
     * Reads vo as alternating keys and values on top of a copy of orig, with later pairs
     * overriding earlier ones and orig: map("a", "x", "b", "y") gives {a=x, b=y}. An odd count
     * throws, and a key that is not a String throws ClassCastException.
     */
    public static <T> Map<String, T> map(Map<String, T> orig, T... vo) {
        if(vo.length % 2 != 0)
            throw new IllegalArgumentException("Argument list must be an even quantity of key/value pairs");
        
        Map<String, T> map;
        if(orig == null) {
            map = new HashMap<String, T>(vo.length / 2);
        } else {
            map = new HashMap<String, T>(orig);
        }

        for(int c = 0; c < vo.length; c += 2) {
            map.put((String) vo[c], vo[c+1]);
        }
        
        return map;
    }

    public static <T> Map<String, T> prefix(Map<String, T> orig, String sPrefix) {
        Map<String, T> ret = new HashMap<String, T>();
        
        for(Map.Entry<String, T> ent : orig.entrySet()) {
            ret.put(sPrefix + ent.getKey(), ent.getValue());
        }
        
        return ret;
    }

    public static <T> Map<String, T> select(Map<String, T> orig, String... names) {
        Map<String, T> ret = new HashMap<String, T>();

        for(String name : names) {
            // containsKey, not get, decides, so a name mapped to null is kept while a missing name
            // is skipped.
            if(orig.containsKey(name)) {
                ret.put(name, orig.get(name));
            }
        }

        return ret;
    }

    public static <T> Map<String, T> exclude(Map<String, T> orig, String... names) {
        Map<String, T> ret = new HashMap<String, T>(orig);

        for(String name : names) {
            ret.remove(name);
        }

        return ret;
    }

    public static <T> T[] glue(T[]... arrays) {
        ArrayList<T> vector = new ArrayList<T>();

        for(T[] arr : arrays) {
            vector.addAll(Arrays.asList(arr));
        }

        // The result's array type is taken from the first array, so at least one array is needed
        // and later elements must fit its component type.
        return vector.toArray(Arrays.copyOf(arrays[0], 0, (Class<? extends T[]>) arrays[0].getClass()));
    }

    public static <T> Collection<T> glue(Collection<T>... collections) {
        ArrayList<T> vector = new ArrayList<T>();

        for(Collection<T> collection : collections) {
            vector.addAll(collection);
        }

        return vector;
    }
    
    /**
     * Later maps win on duplicate keys.
     */
    public static <T> Map<String, T> glue(Map<String, T>... maps) {
        Map<String, T> ret = new HashMap<String, T>();

        for(Map<String, T> map : maps) {
            ret.putAll(map);
        }

        return ret;
    }
}
