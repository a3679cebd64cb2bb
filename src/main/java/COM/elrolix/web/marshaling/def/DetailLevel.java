/*
 * Three detail levels, with any as the annotations' default.
 */
package COM.elrolix.web.marshaling.def;

public enum DetailLevel {

	any, low, high; 

}
