/*
 * Reads a JSON object as a string-keyed map, converting each value through toNativeType with the
 * key as the error index and no proxy hint.
 */
package COM.elrolix.web.marshaling.reader;

import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.webservices.SyntaxDialect;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JSONMapReader extends JSONEntReader implements IMapReader {
  private final JSONObject map_;
  private final Map dest_;

  public JSONMapReader(IBaseTypeReader parent, SerializationProps serprops,
      SyntaxDialect enDialect, JSONObject map, Map destination) {
    super(parent, serprops, enDialect);
    map_ = map;
    dest_ = destination;
  }

  public JSONMapReader(JSONEntReader parent, JSONObject map, Map destination) {
    super(parent);
    map_ = map;
    dest_ = destination;
  }

  /**
   * The destination map is reported as the container, so conversion errors name it.
   */
  @Override
  protected Object container() {
    return dest_;
  }

  @Override
  public Iterator<String> keys() {
    return map_.keys();
  }

  @Override
  public Object getValue(String sPropertyName, Class<?> clsValue, Type[] typeargsValue) {
    Object obj = map_.opt(sPropertyName);
    return toNativeType(obj, clsValue, typeargsValue, null, sPropertyName); // no proxy hint
  }

  /**
   * Writes into the map argument, not into the destination given at construction. Every source key
   * is copied, and an existing entry with the same key is overwritten.
   */
  @Override
  public <T> void applyTo(Map<String, T> map, Class<?> clsValue, Type[] typeargsValue) {
    for (Iterator<String> i = keys(); i.hasNext();) {
      String sKey = i.next();
      Object obj = map_.opt(sKey);
      map.put(sKey, (T) toNativeType(obj, clsValue, typeargsValue, null, sKey));
    }
  }
}
