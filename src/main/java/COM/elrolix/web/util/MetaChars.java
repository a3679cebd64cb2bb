/*
 * Static escaping helpers for several output contexts: percent-encoding of URI path components,
 * entity escaping for XML and HTML and its reverse, and quoting as a single-quoted JavaScript
 * literal. Each string method runs one pattern over the input with find, appendReplacement and
 * appendTail, copying unmatched text as it is and replacing each match. No state is kept between
 * calls.
 */
package COM.elrolix.web.util;

import COM.elrolix.utility.ds.Pather;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaChars
{
    private static final Pattern PTN_JS = Pattern.compile("[\\n\\r'\\\\]");
    private static final Pattern PTN_HTML_ENTITIES = Pattern.compile("[\"'<>&]");
    /**
     * Matches named and decimal numeric references; hex forms like &#x27; are left untouched.
     */
    private static final Pattern PTN_HTML_ENTITIES_REV = Pattern.compile("&(\\w+|#\\d+);");

    enum EntityType {
        amp, lt, gt, apos, quot;

        /**
         * Numeric forms are mapped explicitly; any other name must equal a constant exactly, so
         * "&nbsp;" or "&#65;" throws IllegalArgumentException from valueOf.
         */
        public static EntityType from(String s) {
            if(s.equals("#39")) { return apos; }
            if(s.equals("#34")) { return quot; }
            if(s.equals("#60")) { return lt; }
            if(s.equals("#62")) { return gt; }
            if(s.equals("#38")) { return amp; }
            return Enum.valueOf(EntityType.class, s);
        }
    }

    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static final Charset ASCII = Charset.forName("US-ASCII");

    /**
     * Matches any character outside the RFC 2396 unreserved set of letters, digits and -_.!~*'(),
     * so each such character gets percent-encoded.
     */
    private static final Pattern RFC2396_NotUnreserved = Pattern.compile("[^A-Za-z0-9\\-_\\.\\!\\~\\*\\'\\(\\)]", Pattern.CASE_INSENSITIVE);

    private static final char[] HEX_CHARS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Escapes each path component separately and builds a new Pather from the results.
     */
    public static Pather escapeURI(Pather path) {
    	String[] vsNewPath = new String[path.count];
    	for(int c = 0; c < path.count; c++) {
    		vsNewPath[c] = escapeURIComponent(path.component[c]);
    	}
    	return Pather.of(vsNewPath);
    }
    
    public static String escapeURI(String sIn) {
    	Pather uri = escapeURI(Pather.of(sIn));
    	// The first character picks the form: input starting with / or \ is rebuilt with toString,
    	// anything else with toRelativeString.
    	return sIn.charAt(0) == '/' || sIn.charAt(0) == '\\' ? uri.toString() : uri.toRelativeString();
    }
    
    public static String escapeURIComponent(String sIn) {
        Matcher m = RFC2396_NotUnreserved.matcher(sIn);
        StringBuffer sb = new StringBuffer();

        try {
            while(m.find()) {
                byte[] b = m.group().getBytes(UTF8.name());
                StringBuffer sbr = new StringBuffer();

                for(int c = 0; c < b.length; c++) {
                    // Each UTF-8 byte becomes %XX with upper-case hex; the mask keeps only the
                    // high nibble after sign extension, so a space gives %20 and "a/b" gives
                    // "a%2Fb".
                    sbr.append("%" + HEX_CHARS[b[c] >> 4 & 15] + HEX_CHARS[b[c] & 15]);
                }

                m.appendReplacement(sb, sbr.toString());
            }
            
            m.appendTail(sb);
        
            return sb.toString();
        } catch(UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not supported, this should not happen", e);
        }
    }
    
    /**
     * Replaces all five markup characters with decimal numeric references, each of which
     * unescapeHTMLEnt maps back, so unescapeHTMLEnt(escapeXMLEnt(s)) returns s.
     */
    public static String escapeXMLEnt(String sIn) {
        Matcher m = PTN_HTML_ENTITIES.matcher(sIn);
        StringBuffer sb = new StringBuffer();

        while(m.find()) {
            char ch = m.group().charAt(0);

            switch(ch) {
                case '"' : m.appendReplacement(sb, "&#34;"); break;
                case '\'' : m.appendReplacement(sb, "&#39;"); break;
                case '<' : m.appendReplacement(sb, "&#60;"); break;
                case '>' : m.appendReplacement(sb, "&#62;"); break;
                case '&' : m.appendReplacement(sb, "&#38;"); break;
            }
        }
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Produces named entities, so <a> becomes &lt;a&gt;; unescapeHTMLEnt reverses this output as
     * well.
     */
    public static String escapeHTMLEnt(String sIn) {
        Matcher m = PTN_HTML_ENTITIES.matcher(sIn);
        StringBuffer sb = new StringBuffer();
        
        while(m.find()) {
            char ch = m.group().charAt(0);

            switch(ch) {
                case '"' : m.appendReplacement(sb, "&quot;"); break;
                // The apostrophe stays numeric because &apos; is not an HTML 4 entity.
                case '\'' : m.appendReplacement(sb, "&#39;"); break;
                case '<' : m.appendReplacement(sb, "&lt;"); break;
                case '>' : m.appendReplacement(sb, "&gt;"); break;
                case '&' : m.appendReplacement(sb, "&amp;"); break;
            }
        }
        
        m.appendTail(sb);

        return sb.toString();
    }

    public static String unescapeHTMLEnt(String sIn) {
        Matcher m = PTN_HTML_ENTITIES_REV.matcher(sIn);
        StringBuffer sb = new StringBuffer();

        // A lone & or one without a closing semicolon is not matched and stays as it is; a matched
        // reference becomes its single character, so &lt;b&gt; and &#60;b&#62; both give <b>.
        while(m.find()) {
            EntityType type = EntityType.from(m.group(1));

            switch(type) {
                case apos : m.appendReplacement(sb, "'"); break;
                case quot : m.appendReplacement(sb, "\""); break;
                case lt : m.appendReplacement(sb, "<"); break;
                case gt : m.appendReplacement(sb, ">"); break;
                case amp : m.appendReplacement(sb, "&"); break;
            }
        }

        m.appendTail(sb);

        return sb.toString();
    }
    
    /**
     * Wraps the text in single quotes and backslash-escapes newline, carriage return, apostrophe
     * and backslash, so it's becomes 'it\'s'; double quotes are left alone.
     */
    public static String makeJSString(String sIn) {
        Matcher m = PTN_JS.matcher(sIn);
        StringBuffer sb = new StringBuffer("'");
        
        while(m.find()) {
            char ch = m.group().charAt(0);
            
            switch(ch) {
                // The replacements are doubled because appendReplacement treats a backslash as an
                // escape: the literal "\\\\n" is the text \\n, which appendReplacement writes as
                // one backslash followed by n.
                case '\n' : m.appendReplacement(sb, "\\\\n"); break;
                case '\r' : m.appendReplacement(sb, "\\\\r"); break;
                case '\'' : m.appendReplacement(sb, "\\\\'"); break;
                case '\\' : m.appendReplacement(sb, "\\\\\\\\"); break;
            }
        }
        m.appendTail(sb);
        sb.append('\'');

        return sb.toString();
    }

    public static byte[] toUTF8Bytes(String s) {
        // The Charset overload throws no checked exception, unlike the charset-name form used in
        // escapeURIComponent.
        return s.getBytes(UTF8);
    }

}
