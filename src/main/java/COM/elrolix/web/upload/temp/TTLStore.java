package COM.elrolix.web.upload.temp;

import java.text.MessageFormat;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This ServletContextListener initialises and destroys an application-scoped TTL version of the temporary file storage
 * manager (TemporaryStorageManager). This storage manager generates URIs (with the default handler scheme)
 * for temporary resources that hold expiration dates. This allows a variety scenarios to be implemented whereby
 * time-limits apply for the interval of time that a stored file can be accessed. For example, it is possible to configure
 * this implementation such that downloaded files cannot be re-downloaded after 1 hour has passed, thus providing a soft
 * copy-prevention mechanism.<br /><br />
 *
 * Initialisation parameters (within a web.xml file) control the configuration of the store:<br /><br />
 * <ul>
 *   <li><tt>ttlstore-ttl-min</tt>: The lowest Time-To-Live that can possibly be applied</li>
 *   <li><tt>ttlstore-ttl-max</tt>: The highest Time-To-Live that can possibly be applied</li>
 * </ul>
 *
 * <p>
 * A sensible configuration would be multiples of 60000 milliseconds, i.e. minute periods, since the expired test
 * runs every minute (so there will be a max wait of a minute before the system realises a resource has been removed.)
 * </p>
 *
 * <p>
 * The TTL repective semantics are:
 * <ul>
 *   <li>Being greater than <tt>ttlstore-ttl-max</tt> is result in a TTL of <tt>ttlstore-ttl-max</tt></li>
 *   <li>Being less than <tt>ttlstore-ttl-min</tt> is result in a TTL of <tt>ttlstore-ttl-min</tt></li>
 *   <li>A <tt>-1</tt> TTL refers to resources without a TTL ("eternity")</li>
 * </ul>
 * </p>
 */
public class TTLStore
implements ServletContextListener {

  /**
   * Called when this webapp starts up.  We register all attributes in the context.
   * @param theEvent Servlet notification of event details and source.
   */
  public void contextInitialized(final ServletContextEvent theEvent) {

    Logger.getLogger(TTLStore.class.getName())
      .fine("Configuring TTL storage manager...");

    // Bounds are assigned after the configuration object is created and before the factory exists,
    // so the first expiry the factory computes already uses them.
    final TTLConfiguration configuration = TTLConfiguration.createInstance(theEvent.getServletContext());
    configuration.ttl0 = parseLong("ttlstore-ttl-min",
                                   theEvent.getServletContext().getInitParameter("ttlstore-ttl-min"),
                                   100); // default minimum: 100 milliseconds
    configuration.ttlN = parseLong("ttlstore-ttl-max",
                                   theEvent.getServletContext().getInitParameter("ttlstore-ttl-max"),
                                   1000*60*30); // default maximum: 30 minutes

    final TTLFactory factory = new TTLFactory(configuration); // construct the factory
    // Registered under the factory class name; getInstance and acquireInstance look it up under
    // the same key.
    theEvent.getServletContext().setAttribute(TTLFactory.class.getName(), factory); // register the factory in the context

    Logger.getLogger(TTLStore.class.getName())
      .fine(MessageFormat.format("TTL storage manager settings: TTL min/max [{0}, {1}] milliseconds",
                                 configuration.ttl0, configuration.ttlN));
  }

  /**
   * A missing parameter makes Long.parseLong throw NumberFormatException rather than
   * NullPointerException, so it takes the "failed to parse" branch; the second catch only covers a
   * null that arrives another way.
   */
  private long parseLong(final String theParameterName, final String theParameterValue, final long theDefaultValue) {
    try {
      return Long.parseLong(theParameterValue);
    } catch (final NumberFormatException e) {
      Logger.getLogger(TTLStore.class.getName())
        .warning(MessageFormat.format("Failed to parse value ''{1}'' for parameter ''{0}'', defaulting to {2}",
                                      theParameterName, theParameterValue, theDefaultValue));
    } catch (final NullPointerException e) {
      Logger.getLogger(TTLStore.class.getName())
        .warning(MessageFormat.format("Parameter ''{0}'' was not specified, defaulting to {1}",
                                      theParameterName, theDefaultValue));
    }
    return theDefaultValue;
  }

  /**
   * Called when this webapp is about to be destroyed.  We need to remove all attributes in the context.
   * @param theEvent Servlet notification of event details and source.
   */
  public void contextDestroyed(final ServletContextEvent theEvent) {
    final TTLFactory factory =
      (TTLFactory)theEvent.getServletContext().getAttribute(TTLFactory.class.getName());
    if (factory != null) {

      Logger.getLogger(HttpSessionTempStore.class.getName())
        .fine("Tearing down all TTL temporary storage namespaces");

      // Stops the poller and erases every manager's namespaces before the scope directory is
      // removed.
      factory.teardown(); // tearing down all associated namespaces

      // Delete temporary file storeman folder:
      Logger.getLogger(HttpSessionTempStore.class.getName())
        .fine("Cleaning-out TTL temporary storage manager directory");

      // Removes whatever remains under the temp directory for this context name.
      TemporaryStorageManager.cleanup(theEvent.getServletContext().getServletContextName());
    }
  }

  /**
   * Throws IllegalStateException before contextInitialized has run and IllegalArgumentException
   * for an unknown manager id.
   */
  public static TemporaryStorageManager<Long> getInstance(ServletContext context, final String theStorageManagerID) {
    final TTLFactory factory = (TTLFactory)context.getAttribute(TTLFactory.class.getName());
    if (factory == null) {
      throw new IllegalStateException("There is no TTLFactory singleton");
    }
    return factory.getInstance(context.getServletContextName(), theStorageManagerID);
  }

  /**
   * Creates the manager on first use for this context name and id.
   */
  public static TemporaryStorageManager<Long> acquireInstance(ServletContext context, final String theStorageManagerID) {
    final TTLFactory factory = (TTLFactory)context.getAttribute(TTLFactory.class.getName());
    if (factory == null) {
      throw new IllegalStateException("There is no TTLFactory singleton");
    }
    return factory.acquireInstance(context.getServletContextName(), theStorageManagerID);
  }
}
