/*
 * Reads a service's settings from Properties once, at construction, into public final fields that
 * subclasses extend. The keys come from IFMEDownloadServiceConstants, which the class implements
 * so they resolve unqualified. After the plain values, it resolves a locale and loads the resource
 * bundle with the resource path it has just read, so resources must be set before resBundle.
 */
package COM.elrolix.webservices.utility;

import COM.elrolix.utility.i18n.FMEResourceManager;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.Serializable;
import java.util.Locale;
import java.util.Properties;

/**
 * Common implementation of service configuration properties
 */
public abstract class GenericServiceProperties implements Serializable,IFMEDownloadServiceConstants {

   private static final long serialVersionUID = -2099436769807175832L;

   // config props
   public final String host;
   public final int    port;
   public final String resources;
   public final String sec_client_id;
   public final String sec_default_user;
   public final String sec_default_pass;
   public final IFMEResourceBundle resBundle;
   public final String locale;

   //logging config props
   public static class LogProps implements Serializable{

      private static final long serialVersionUID = 2921921450875454542L;

      public final String name;
      public final String configpath;

      /**
       * Missing log keys leave name and configpath null.
       */
      private LogProps(final Properties props){
         name       = props.getProperty(kConfLogFileName);
         configpath = props.getProperty(kConfLogConfigPath);
      }
   }

   public final LogProps log;

   protected GenericServiceProperties(final Properties props,
                                      final String sRsrcBaseName) {
      host   = props.getProperty(kConfServerName);
      // A missing port falls back to 7071; a value such as "abc" makes parseInt throw
      // NumberFormatException and the constructor fails.
      port   = Integer.parseInt(props.getProperty(kConfServerPort, "7071"));
      resources = props.getProperty(kConfResourcePath);

      //Fme Server logging
      log = new LogProps(props);

      //Client Security
      sec_client_id      = props.getProperty(kConfSecurityClientID);
      // Default user and password become empty strings when absent, unlike host or the client id,
      // which stay null.
      sec_default_user   = props.getProperty(kConfSecurityDefaultUserID, "");
      sec_default_pass   = props.getProperty(kConfSecurityDefaultPassword, "");

      //Localization/Envionment
      final Locale locale = FMEResourceUtil.getFMELocale(props.getProperty(kConfLocaleConfigPath));
      // Holds the locale's string form, for example "en_US" for English in the United States.
      this.locale = locale.toString();
      resBundle = FMEResourceManager.getResourceBundle(locale, sRsrcBaseName, resources);
   }
}
