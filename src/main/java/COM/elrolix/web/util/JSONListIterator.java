/*
 * Iterates a JSON value the same way whatever its shape: a JSONArray yields its elements in order,
 * null yields nothing, and any other object is yielded once as a one-element sequence. index_
 * counts calls to next, and hasNext compares it against the array length or against 1.
 */
package COM.elrolix.web.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONListIterator implements Iterator<Object>
{
    private final Object obj_;
    private       int    index_;

    public JSONListIterator(Object o)
    {
        obj_ = o;
        index_ = 0;
    }

    @Override
    public boolean hasNext()
    {
        if(obj_ == null) {
            return false;
        } else if(obj_ instanceof JSONArray) {
            return index_ < ((JSONArray) obj_).length();
        } else {
            return index_ < 1;
        }
    }
    
    @Override
    public Object next()
    {
        try {
            if(obj_ instanceof JSONArray) {
                // Past the end, JSONArray.get throws JSONException, which is rethrown as
                // IllegalArgumentException because Iterator.next cannot throw checked exceptions.
                return ((JSONArray)obj_).get(index_++);
            } else {
                index_++;
                return obj_;
            }
        } catch(JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void remove()
    { throw new UnsupportedOperationException(); }
    
}
