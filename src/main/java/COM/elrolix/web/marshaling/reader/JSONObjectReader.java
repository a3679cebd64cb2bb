/*
 * Reads the members of one JSON object as bean properties for propagate, either converted by a
 * property descriptor or passed through untyped.
 */
package COM.elrolix.web.marshaling.reader;

import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.webservices.SyntaxDialect;

import java.util.Iterator;

import org.json.JSONObject;

public class JSONObjectReader extends JSONEntReader implements IObjectReader {
  private final JSONObject obj_;
  private final Object pojo_;

  public JSONObjectReader(IBaseTypeReader parent, SerializationProps serprops,
      SyntaxDialect enDialect, JSONObject obj, Object object) {
    super(parent, serprops, enDialect);
    obj_ = obj;
    pojo_ = object;
  }

  public JSONObjectReader(JSONEntReader parent, JSONObject obj, Object object) {
    super(parent);
    obj_ = obj;
    pojo_ = object;
  }

  @Override
  protected Object container() {
    return pojo_;
  }

  /**
   * The descriptor's type, generic arguments and proxy drive the conversion; the subclass argument
   * is not consulted, so the cast to T is unchecked.
   */
  @Override
  public <T> T getValueAs(String sPropertyName, Class<T> subclass,
      SerializationProps.AbstractPropertyReader desc) {
    Object obj = obj_.opt(sPropertyName);
    return (T) toNativeType(obj, desc.getPropertyType(), desc.getGenericPropertyTypes(),
        desc.getProxy(), sPropertyName); // feed it the wrap hint of the property
  }

  /**
   * Without a type hint the value comes back as stored, with JSONObject.NULL turned into null.
   */
  @Override
  public <T> T getValueAs(String sPropertyName, Class<T> subclass) {
    Object obj = obj_.opt(sPropertyName);
    return (T) toNativeType(obj, null, null, null, sPropertyName); // no type hint
  }

  @Override
  public Iterator<String> properties() {
    return obj_.keys();
  }
}
