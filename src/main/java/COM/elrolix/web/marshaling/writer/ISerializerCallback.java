/*
 * Hooks a serializer calls while turning objects into JSON. Each method gets the node being
 * converted and returns the value that replaces the converted result, or throws to abort.
 * ServiceTypeSerializer calls handleType last for every node.
 */
package COM.elrolix.web.marshaling.writer;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;

public interface ISerializerCallback {

    public Object handleUnsupportedType(Object node) throws IllegalArgumentException; 
    
    public Object handleAccessorException(IllegalArgumentException e, Object node, String sProp) throws IllegalArgumentException;
    public Object handleAccessorException(IllegalAccessException e, Object node, String sProp) throws IllegalAccessException;
    public Object handleAccessorException(InvocationTargetException e, Object node, String sProp) throws InvocationTargetException;
    
    /**
     * valOriginal is null for a property that has no readable value.
     */
    public Object handlePropertyMapping(Object node, String sPropOriginal, Object valOriginal, Object valConverted) throws JSONException, SerializeException;

    public Object handleType(Object node, Object valConverted) throws JSONException, SerializeException;

}
