/*
 * Top-level entry for reading request data into objects. It classifies a request by content type
 * and copies a JSON object, a JSON array or request parameters into a given bean, map or
 * collection. It has no parent and no container. The JSON readers it creates take it as parent, so
 * they share its properties, dialect, factory registry and context.
 */
package COM.elrolix.web.marshaling.reader;

import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.webservices.SyntaxDialect;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebFormatReader extends JSONEntReader {
  public enum Type {
    XML, JSON, FORM, MultiPart, Plain
  }

  /**
   * Each pattern matches at the start of the content type and needs a word boundary after the
   * subtype, so "application/json; charset=UTF-8" matches but "application/jsonp" does not.
   */
  private static final Pattern kPattJSONContentType = Pattern.compile("^(application|text)/json\\b.*");
  private static final Pattern kPattXMLContentType = Pattern.compile("^(application|text)/xml\\b.*");
  private static final Pattern kPattFormContentType = Pattern.compile("^application/x-www-form-urlencoded\\b.*");
  private static final Pattern kPattMultiPartContentType = Pattern.compile("^multipart/form-data\\b.*");
  private static final Pattern kPattPlainContentType = Pattern.compile("^text/plain\\b.*");

  public WebFormatReader(SerializationProps props, SyntaxDialect enDialect) {
    super(null, props, enDialect);
  }

  public WebFormatReader(SerializationProps props, SyntaxDialect enDialect,
      ObjectFactoryRegistry registry, IResourceContext context) {
    super(null, props, enDialect, registry, context);
  }

  @Override
  protected Object container() {
    return null; // not bound to anything at top level
  }

  /**
   * Returns null when the request has no content type or when no pattern matches; patterns are
   * tried in the order JSON, XML, form, plain text, then multipart.
   */
  public static Type determineType(HttpServletRequest request) {
    String sContentType = request.getContentType();
    if (sContentType != null) {
      if (kPattJSONContentType.matcher(sContentType).matches()) {
        return Type.JSON;
      } else if (kPattXMLContentType.matcher(sContentType).matches()) {
        return Type.XML;
      } else if (kPattFormContentType.matcher(sContentType).matches()) {
        return Type.FORM;
      } else if (kPattPlainContentType.matcher(sContentType).matches()) {
        return Type.Plain;
      } else if (kPattMultiPartContentType.matcher(sContentType).matches()) {
        return Type.MultiPart;
      } else
        return null;
    } else
      return null;
  }

  /**
   * The bean's runtime class must have a compiled descriptor, otherwise IntrospectionException is
   * thrown before any property is read.
   */
  public void transform(JSONObject jsobj, Object pojo) throws IntrospectionException, InvocationTargetException,
      IllegalAccessException {
    propagate(new JSONObjectReader(this, jsobj, pojo), pojo);
  }

  /**
   * Map values take the value type of the map's runtime class descriptor, or Object when it has no
   * generic container descriptor.
   */
  public void transform(JSONObject jsobj, Map map) throws IntrospectionException, InvocationTargetException,
      IllegalAccessException {
    propagate(new JSONMapReader(this, jsobj, map), map);
  }

  public void transform(JSONArray jsarr, Collection<?> collection) throws IntrospectionException,
      InvocationTargetException, IllegalAccessException {
    propagate(new JSONArrayReader(this, jsarr, collection), collection);
  }

  /**
   * Parameter readers are built from the properties, the bean's class and the dialect rather than
   * from this reader, so the registry and context are not passed to them.
   */
  public void transform(HttpServletRequest request, Object pojo) throws IntrospectionException,
      InvocationTargetException, IllegalAccessException {
    propagate(
        new HttpParamObjectReader(this.getSerializationProperties(), pojo.getClass(), request,
            super.dialect),
        pojo);
  }

  public void transform(IRequestContext request, Object pojo) throws IntrospectionException,
      InvocationTargetException, IllegalAccessException {
    propagate(
        new AbstractHttpParamObjectReader(this.getSerializationProperties(), pojo.getClass(), request,
            super.dialect),
        pojo);
  }
}
