/*
 * Stores request parameters and headers as two maps from a name to an array of its values, and
 * turns the parameters into an encoded query string. Values arrive either in bulk from a map or
 * servlet request, which replaces a name's whole array, or one at a time through addParam and
 * addHeader, which append. addToMultiMap stores a new, longer array rather than growing one in
 * place, so a RequestInfo copied by the constructor or setAll is not changed by later additions to
 * the other. Parameters are read back singly, as a flat collection of Pair objects, or written out
 * by generateQueryString, whose length calcParamSize computes without writing.
 */
package COM.elrolix.web.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * A class for storing a list of parameters in both the URI query string and the body of
 * the HTTP request which can then be merged and converted into a URI query string.
 */
public class RequestInfo
{
    /**
     * A simple class to hold a Pair of String objects and make retrieval easier.
     */
    public static class Pair
    {
        public final String key;
        public final String value;

        /**
         * Takes the value at the given position in the entry's array, so one entry gives as many
         * pairs as it has values.
         */
        public Pair(Map.Entry<String, String[]> ent, int index) {
            key = ent.getKey();
            value = ent.getValue()[index];
        }

        public Pair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }
        public String getValue() { return value; }
    }

    /**
     * A class for iterating over a multivalued map. To be returned with <code>getParamList()</code>.
     */
    private class MapIterator implements Iterator<RequestInfo.Pair>
    {
        /**
         * it_ walks the map entries; entry_ is the entry being read and index the position of its
         * next value.
         */
        private final Iterator<Map.Entry<String, String[]>> it_;
        private int index;
        private Map.Entry<String, String[]> entry_;

        public MapIterator(Iterator<Map.Entry<String, String[]>> it) {
            it_ = it;
            index = 0;
            entry_ = null;
        }
        
        @Override
        public boolean hasNext() {
            // Moves past used up entries and those with an empty array, so the current entry
            // still has a value whenever this answers true.
            while((entry_ == null || index >= entry_.getValue().length) && it_.hasNext()) {
                entry_ = it_.next();
                index = 0;
            }
            return entry_ != null && index < entry_.getValue().length;
        }

        @Override
        public RequestInfo.Pair next() {
            if(hasNext()) {
                // hasNext has already moved to an entry with a value left, so the pair is read at
                // index before it advances.
                return new RequestInfo.Pair(entry_, index++);
            } else {
                index = 0;
                // Reached only when no values remain, so it_.next() throws
                // NoSuchElementException.
                return new RequestInfo.Pair(entry_ = it_.next(), index++);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove not supported on this iterator");
        }
    }

    /**
     * The multi-valued parameters, each name mapped to all of its values.
     */
    private final Map<String, String[]> params_ = new HashMap<String, String[]>();
    /**
     * Headers use the same name-to-values form as the parameters.
     */
    private final Map<String, String[]> headers_ = new HashMap<String, String[]>();
    
    public RequestInfo() {}
    
    public RequestInfo(RequestInfo other) {
        headers_.putAll(other.headers_);
        params_.putAll(other.params_);
    }

    /**
     * Names present in other replace this object's whole array for that name; names found only
     * here are kept.
     */
    public void setAll(RequestInfo other) {
        params_.putAll(other.params_);
        headers_.putAll(other.headers_);
    }

    public void addHeader(String sName, String sValue) {
        if(sName == null || sValue == null) {
            throw new NullPointerException("Both name and value must be non-null");
        }

        addToMultiMap(headers_, sName, sValue);
    }
    
    public void setHeaders(Map<String, String[]> headers) {
        headers_.putAll(headers);
    }

    public void addParam(String sName, String sValue) {
        if(sName == null) {
            throw new NullPointerException("Name must be non-null");
        }

        // Appends to the existing values; a null value is allowed and is written as an empty value
        // by generateQueryString.
        addToMultiMap(params_, sName, sValue);
    }

    public void putParam(String sName, String sValue) {
        if(sName == null) {
            throw new NullPointerException("Name must be non-null");
        }

        // Discards any earlier values for the name.
        params_.put(sName, new String[] { sValue });
    }
    
    public void setParameters(HttpServletRequest request) {
    	// Makes the request parse its parameters before the map is read.
    	request.getParameter("");
        setParameters(request.getParameterMap());
    }

    public void setParameters(Map<String, String[]> params) {
        params_.putAll(params);
    }

    /**
     * Each entry adds one more value, keeping the values already stored under that name.
     */
    public void addParameters(Map<String, String> params) {
        for(Map.Entry<String, String> ent : params.entrySet()) {
            addToMultiMap(params_, ent.getKey(), ent.getValue());
        }
    }

    public String[] removeParameters(String sKey) {
        return params_.remove(sKey);
    }

    public String[] removeHeaders(String sKey) {
        return headers_.remove(sKey);
    }
    
    /**
     * Copies the old array into one longer by one with the new value last, so ["1"] plus "2" gives
     * a fresh ["1","2"]; the map never holds an array that gets grown.
     */
    private static void addToMultiMap(Map<String, String[]> map, String sName, String sValue) {
        if(map.containsKey(sName)) {
            String[] old = map.get(sName);
            String[] neww = new String[old.length+1];
            System.arraycopy(old, 0, neww, 0, old.length);
            neww[old.length] = sValue;
            map.put(sName, neww);
        } else {
            map.put(sName, new String[] { sValue });
        }
    }

    private String encodeURIComponent(String s, Charset encoding) {
        try {
            // URLEncoder uses form encoding: a space becomes +, and other characters are
            // percent-encoded from their bytes in the given charset.
            return URLEncoder.encode(s, encoding.name());
        } catch(UnsupportedEncodingException e) {
            throw new IllegalStateException("Unsupported encoding on URLEncoder using encoding name from calling Charset.name()", e);
        }
    }

    /**
     * Counts distinct names, not values; a name with three values counts once.
     */
    public int getParamCount() {
        return params_.size();
    }
    
    /**
     * Writes each value as name=value, joined by &, repeating the name for each value: a with
     * values 1 and 2 gives a=1&a=2. Name order follows the HashMap and is not fixed.
     */
    public void generateQueryString(Appendable out, Charset encoding) throws IOException {
        boolean bFirst = true;
        Logger logger = Logger.getLogger(RequestInfo.class.getName());

        for(Iterator<Map.Entry<String, String[]>> it = params_.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String[]> ent = it.next();
            if(bFirst) {
                bFirst = false;
            } else {
                out.append('&');
            }

            boolean bFirstL2 = true;

            out.append(encodeURIComponent(ent.getKey(), encoding));
            out.append('=');

            // A null array, an empty array and a null value all produce just name= with nothing
            // after it.
            if(ent.getValue() != null) {
                for(String s : ent.getValue()) {
                    if(bFirstL2) {
                        bFirstL2 = false;
                    } else {
                        out.append('&').append(encodeURIComponent(ent.getKey(), encoding));
                        out.append('=');
                    }

                    if(s != null) {
                        out.append(encodeURIComponent(s, encoding));
                    }
                    logger.log(Level.FINER, "Param: " + ent.getKey() + " = " + s);
                }
            }
        }
    }

    /**
     * Returns a live view: size and iterator read params_ on each call, so later changes show
     * through. AbstractCollection's add and the iterator's remove throw
     * UnsupportedOperationException, so the parameters cannot be changed through this view.
     */
    public AbstractCollection<RequestInfo.Pair> getParamList() {
        return new AbstractCollection<RequestInfo.Pair>() {
            @Override
            public int size() {
                // One pair per value, as the iterator yields them.
                int nSize = 0;
                for(String[] vs : params_.values())
                    nSize += vs.length;
                return nSize;
            }

            @Override
            public Iterator<RequestInfo.Pair> iterator() {
                return new MapIterator(params_.entrySet().iterator());
            }
        };
    }

    /**
     * A name stored with an empty array counts as absent, so getParam returns null in that case as
     * well as when the name is missing.
     */
    public boolean hasParam(String sKey) {
        if(params_.containsKey(sKey)) {
            String[] strs = params_.get(sKey);
            return strs.length > 0;
        }
        return false;
    }

    public boolean hasHeader(String sKey) {
        if(headers_.containsKey(sKey)) {
            String[] strs = headers_.get(sKey);
            return strs.length > 0;
        }
        return false;
    }
    
    public String getParam(String sKey) {
        return hasParam(sKey) ? params_.get(sKey)[0] : null;
    }

    public String getHeader(String sKey) {
        return hasHeader(sKey) ? headers_.get(sKey)[0] : null;
    }
    
    /**
     * Returns the stored array itself, or null for an unknown name.
     */
    public String[] getParams(String sKey) {
        return params_.get(sKey);
    }
    
    /**
     * Returns the length generateQueryString would write, without writing it: each name is counted
     * once for its first value and again, with &, for each further one. For a with values 1 and 2:
     * 1 for a, 1 for =, 1 for 1, then 4 for &a=2, giving 7, the length of a=1&a=2.
     */
    public int calcParamSize(Charset encoding) {
        boolean bFirst = true;
        int nSize = 0;

        for(Iterator<Map.Entry<String, String[]>> it = params_.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String[]> ent = it.next();
            if(bFirst) {
                bFirst = false;
            } else {
                nSize++;
            }

            boolean bFirstL2 = true;

            nSize += encodeURIComponent(ent.getKey(), encoding).length();
            nSize++;

            if(ent.getValue() != null) {
                for(String s : ent.getValue()) {
                    if(bFirstL2) {
                        bFirstL2 = false;
                    } else {
                        nSize += 1 + encodeURIComponent(ent.getKey(), encoding).length();
                        nSize++;
                    }

                    if(s != null) {
                        nSize += encodeURIComponent(s, encoding).length();
                    }
                }
            }
        }

        return nSize;
    }

    /**
     * Return the live maps, so callers can change this object's contents through them.
     */
    public Map<String, String[]> getParams() { return params_; }
    public Map<String, String[]> getHeaders() { return headers_; }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Parameters: ");
        boolean bFirst = true;
        for(Map.Entry<String, String[]> ent : params_.entrySet()) {
            for(String s : ent.getValue()) {
                if(!bFirst) {
                    sb.append(", ");
                } else {
                    bFirst = false;
                }
                
                sb.append(ent.getKey());
                sb.append("=");
                sb.append(s);
            }
        }
        if(bFirst) {
            sb.append("<none>");
        }
        sb.append("\r\n");
        sb.append("Headers: ");
        bFirst = true;
        for(Map.Entry<String, String[]> ent : headers_.entrySet()) {
            for(String s : ent.getValue()) {
                if(!bFirst) {
                    sb.append(", ");
                } else {
                    bFirst = false;
                }
                
                sb.append(ent.getKey());
                sb.append("=");
                sb.append(s);
            }
        }
        if(bFirst) {
            sb.append("<none>");
        }

        return sb.toString();
    }
}
