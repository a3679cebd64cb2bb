package COM.elrolix.web.marshaling.def;

/**
 * An empty access list on Marshal sets neither of these values.
 */
public enum AccessType {
	
	/** can be read, i.e. sent out */
	Readable,
	/** can be written, i.e. received from incoming data */
	Writable;
	
}
