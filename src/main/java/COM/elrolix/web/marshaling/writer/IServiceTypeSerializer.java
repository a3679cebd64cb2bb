/*
 * Contract for turning arbitrary objects into JSON-ready values. init sets the serialization
 * settings, syntax dialect and callback in one call, and the setters change them singly; serialize
 * and elementName read them afterwards.
 */
package COM.elrolix.web.marshaling.writer;

import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.webservices.SyntaxDialect;

public interface IServiceTypeSerializer {
    
    public void init(SerializationProps traits, SyntaxDialect dialect, ISerializerCallback callback);
    public void setSerializationProps(SerializationProps traits);
    public SerializationProps getSerializationProps();
    public void setDialect(SyntaxDialect dialect);
    public void setCallback(ISerializerCallback callback);
    
    // convert obj to JSON object
    public Object serialize(Object o) throws SerializeException;
    public String elementName(Class<?> clazz);
}
