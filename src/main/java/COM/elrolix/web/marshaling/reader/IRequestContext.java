/*
 * Minimal parameter source: one value, all values, and every name.
 */
package COM.elrolix.web.marshaling.reader;

import java.util.Enumeration;

public interface IRequestContext {
	public String getParameter(String name);        
	public String[] getListParameters(String name);  
	public Enumeration<String> getNames();
}
