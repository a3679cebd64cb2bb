package COM.elrolix.webservices.request;

/**
 * An enumeration describing the request type.
 *
 */
public enum RequestMethod {
    /** Used to retrieve information. */
    GET,
    
    /** Used to modify information. */
    PUT,
    
    /** Used to add information. */
    POST, 
    
    /** Used to remove information. */
    DELETE, 
    
    /** Used to retrieve information, without the overhead of receiving any response body. */
    HEAD,
    
    /** Used to debug request */
    TRACE,
    
    /** Used to gather information about which HTTP methods are supported */
    OPTIONS
};
