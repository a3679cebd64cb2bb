package COM.elrolix.webservices.utility;

import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceManager;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.webservices.response.HTMLTemplater;

import java.io.File;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Load and host REST service resources.
 * Initiate service message logger
 */
public class WebServiceResourceHelper implements IFMEDownloadServiceConstants {
    // Application properties, including the configuration options
    // RESOURCE_PATH and LOCALE_CONFIG_PATH
    private Properties propertiesFile_;

    // Descriptor of this service
    private String serviceDescriptor_;

    // Base name of this service's resource bundle
    private String resBundleBase_;
    /**
     * Set in the constructor; used in getServiceResourcePath.
     */
    private String serviceName_;
    /**
     * Null until init runs; getServiceResourcePath and getHTMLTemplateConfig depend on it.
     */
    private String resourcePath_;

    // core resource bundle
    private IFMEResourceBundle resBundle_;

    // service message logger
    private MessageLogger messageLogger_;

    // Language / Local configuration
    private Locale locale_;

    // HTML templater, if required
    private HTMLTemplater htmlTemplater_;

    /**
     * Construct the helper.
     * 
     * @param propertiesFile Application properties
     * @param serviceName Name of the service
     * @param serviceDescriptor Descriptor of the service
     */
    public WebServiceResourceHelper(Properties propertiesFile, String serviceName, String serviceDescriptor) {
        propertiesFile_ = propertiesFile;
        serviceDescriptor_ = serviceDescriptor;
        serviceName_ = serviceName;

        // Default set a base for service resources
        StringBuilder svcResBase = new StringBuilder();
        // With serviceName "FMEServer" the bundle base becomes "clients.FMEServer.FMEServer".
        svcResBase.append("clients");
        svcResBase.append(".");
        svcResBase.append(serviceName);
        svcResBase.append(".");
        svcResBase.append(serviceName);

        resBundleBase_ = svcResBase.toString();
    }

    /**
     * Initialize resources and logger
     *
     * @throws FMEWebServiceException
     */
    public void init() throws FMEWebServiceException {
        init(null);
    }

    /**
     * Initialize all the properties from propertiesFile_ and setup resource
     * bundle and logging.
     *
     * @param logger logger to use; if null, a new one is created
     * @throws FMEWebServiceException
     */
    public void init(MessageLogger logger) throws FMEWebServiceException {
        // get resource path and resource bundle
        resourcePath_ = propertiesFile_.getProperty("RESOURCE_PATH");
        
        // get locale for core resource bundle
        locale_ = FMEResourceUtil.getFMELocale(propertiesFile_.getProperty("LOCALE_CONFIG_PATH"));

        // A missing resource bundle surfaces as FMEWebServiceException, and then no logger or
        // templater is created.
        try {
            resBundle_ = FMEResourceManager.getResourceBundle(locale_, resBundleBase_, resourcePath_);

            // get default logfile for service from properties
            String logfile = propertiesFile_.getProperty("LOG_FILE_NAME");
            
            // get location of the log config file from properties
            String logConfigPath = propertiesFile_.getProperty("LOG_CONFIG_PATH");
            // A supplied logger is used as is and not initialised here; only a logger created here
            // gets init(logfile).
            if (logger == null) {
                messageLogger_ = new MessageLogger(resourcePath_, resBundleBase_, locale_, logConfigPath);
                messageLogger_.init(logfile);
            } else {
                messageLogger_ = logger;
            }
        } catch (java.util.MissingResourceException ex) {
            throw new FMEWebServiceException(ex);
        }

        // The templater is always created; its config is loaded only when the service template
        // file exists, so a missing file is not an error.
        htmlTemplater_ = new HTMLTemplater(locale_);
        File configFile = new File(getHTMLTemplateConfig());
        if (configFile.exists()) {
        	htmlTemplater_.loadConfig(configFile.getAbsolutePath());
        }
    }

    /**
     * Get the reference to MessageLogger instance.
     * 
     * @return MessageLogger
     */
    public MessageLogger getMessageLogger() {
        return messageLogger_;
    }

    /**
     * Get the reference to the core resource bundle.
     * 
     * @return IFMEResourceBundle
     */
    public IFMEResourceBundle getResourceBundle() {
        return resBundle_;
    }
    
    /**
     * Get the base resource path for this service.
     * 
     * @return String
     */
    public String getServiceResourcePath() {
        // Uses the platform separator, so the path matches the host file system.
        String fs = System.getProperty("file.separator");
        // make resource path e.g, C:/fmepro/apps/fmedwnl/clients/FMEServer
        StringBuilder sPath = new StringBuilder();
        sPath.append(resourcePath_);
        sPath.append(fs);
        sPath.append("clients");
        sPath.append(fs);
        sPath.append(serviceName_);
        
        return sPath.toString();
    }

    /**
     * Get the base resource path for this application.
     * 
     * @return String
     */
    public String getResourcePath() {
        return resourcePath_;
    }

    /**
     * Get the path of the HTML template configuration file for this service.
     * 
     * @return String
     */
    public String getHTMLTemplateConfig() {
        String fs = System.getProperty("file.separator");
        // make config path e.g, C:/fmepro/apps/fmedwnl/clients/FMEServer/htmlTemplates/config.xml
        StringBuilder hPath = new StringBuilder();
        hPath.append(getServiceResourcePath());
        hPath.append(fs);
        hPath.append("htmlTemplates");
        hPath.append(fs);
        hPath.append("config.xml");
        
        return hPath.toString();
    }

    /**
     * Get the locale instance.
     * 
     * @return Locale 
     */
    public Locale getLocale() {
        return locale_;
    }

    /**
     * Get the properties file.
     * 
     * @return Properties
     */
    public Properties getPropertiesFile() {
        return propertiesFile_;
    }

    /**
     * @return Html templater instance
     */
    public HTMLTemplater getHTMLTemplater() {
        return htmlTemplater_;
    }
}
