/*
 * Keeps, for each exact type, the factory classes registered for it in registration order, and
 * builds objects by asking those factories in turn.
 */
package COM.elrolix.web.marshaling.reader;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ObjectFactoryRegistry {

  private Map<Type, Class<IObjectFactory>[]> objectfactories = new Hashtable<Type, Class<IObjectFactory>[]>();

  /**
   * Each registration appends by copying into an array one element longer, so the same factory
   * class registered twice appears twice.
   */
  public void registerObjectFactoryClass(Type type, Class<IObjectFactory> factory) {
    if (objectfactories.containsKey(type)) {
      Class<IObjectFactory>[] old = objectfactories.get(type);
      Class<IObjectFactory>[] grown = new Class[old.length + 1];
      System.arraycopy(old, 0, grown, 0, old.length);
      grown[grown.length - 1] = factory;
      objectfactories.put(type, grown);
    } else
      objectfactories.put(type, new Class[] { factory });
  }

  /**
   * Returns null rather than an empty iterator when nothing is registered; the returned iterator
   * rejects removal.
   */
  public Iterator<Class<IObjectFactory>> iterateFactories(Type type) {
    Class<IObjectFactory>[] factories = objectfactories.get(type);
    if (factories != null) {
      return Collections.unmodifiableList(Arrays.asList(factories)).iterator();
    } else
      return null;
  }

  /**
   * Lookup uses the exact class, so factories registered for a supertype are not found. The
   * context is dereferenced whenever factories exist, so it must be non-null then. A factory it
   * cannot supply is skipped, and when none accepts, the class is built through its no-argument
   * constructor.
   */
  public Object instantiate(Class<?> clazz, Object container, IObjectReader objr,
      IResourceContext context) throws IllegalAccessException, InstantiationException {
    Class<IObjectFactory>[] cFactories = objectfactories.get(clazz);
    if (cFactories != null) {
      for (Class<IObjectFactory> cFactory : cFactories) {
        IObjectFactory factory = context.acquireObjectFactory(cFactory);
        if ((factory != null) && factory.isInstantiable(clazz, container, objr)) // first match wins
          return factory.createObject(clazz, container, objr);
      }
    }
    return clazz.newInstance();
  }
}
