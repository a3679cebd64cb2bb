package COM.elrolix.webservices.cors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.ebaysf.web.cors.CORSConfig;
import org.ebaysf.web.cors.DataSourceException;
import org.ebaysf.web.cors.IDataSource;
import org.ebaysf.web.cors.IMutablePropertySource;

/**
 * Reads the CORS filter settings from a properties file on acquire and writes them back on retire
 * only when they were changed.
 */
public class PropertiesFileDataSourceProvider
implements
		IDataSource<IMutablePropertySource> {
	/**
	 * Configuration key naming the properties file in which the
	 * configuration parameters for the filter are stored.
	 */
	public static final String kConfKeySharedCORSConfigFile = "CORS_SHARED_CONFIGURATION_FILE";
	/** Configuration file name for the CORS configuration */
	private final File configfile;

	/**
	 * Internal representation of the CORS configuration using the Properties
	 * object.
	 */
	private static class PropertyAccess implements IMutablePropertySource {
		/**
		 * The given Properties is kept, not copied, so later edits through applyConfiguration are
		 * what retire stores.
		 */
		public PropertyAccess(Properties properties) {
			this.properties = properties;

		}

		/** Allowed origins for responses from this filter */
		private static final String PARAM_CORS_ALLOWED_ORIGINS = "ALLOWED_ORIGINS";
		/** Supported CORS allowed methods */
		private static final String PARAM_CORS_ALLOWED_METHODS = "ALLOWED_METHODS";
		/** Supported CORS allowed header */
		private static final String PARAM_CORS_ALLOWED_HEADERS = "ALLOWED_HEADERS";
		/** Supported CORS exposed header */
		private static final String PARAM_CORS_EXPOSED_HEADERS = "EXPOSED_HEADERS";
		/** Supported CORS credential support */
		private static final String PARAM_CORS_SUPPORT_CREDENTIALS = "SUPPORT_CREDENTIALS";
		/** Supported CORS expiration time for preflight request */
		private static final String PARAM_CORS_PREFLIGHT_MAXAGE = "PREFLIGHT_MAXIMUM_AGE";

		final Properties properties;
		private boolean dirty = false;

		@Override
		public CORSConfig retrieveConfiguration() throws DataSourceException {
			Properties configIn = properties;
			CORSConfig configOut = new CORSConfig();

			String configAllowedOrigins = configIn
			.getProperty(PARAM_CORS_ALLOWED_ORIGINS);
			String configAllowedHttpMethods = configIn
			.getProperty(PARAM_CORS_ALLOWED_METHODS);
			String configAllowedHttpHeaders = configIn
			.getProperty(PARAM_CORS_ALLOWED_HEADERS);
			String configExposedHeaders = configIn
			.getProperty(PARAM_CORS_EXPOSED_HEADERS);
			String configSupportsCredentials = configIn
			.getProperty(PARAM_CORS_SUPPORT_CREDENTIALS);
			String configPreflightMaxAge = configIn
			.getProperty(PARAM_CORS_PREFLIGHT_MAXAGE);

			// Keys missing from the file reach initialize as null, so an empty or missing file
			// gives whatever defaults CORSConfig applies to nulls.
			configOut.initialize(configAllowedOrigins, configAllowedHttpMethods,
					configAllowedHttpHeaders, configExposedHeaders,
					configSupportsCredentials, configPreflightMaxAge);

			return configOut;
		}

		@Override
		public void applyConfiguration(CORSConfig configuration) {
			// When any origin is allowed, "*" is written instead of the origin list so the
			// permissive setting survives a reload.
			properties
			.setProperty(
					PARAM_CORS_ALLOWED_ORIGINS,
					configuration.isAnyOriginAllowed() ? "*": CORSConfig
							.toString(configuration.getAllowedOrigins()));
			properties.setProperty(PARAM_CORS_ALLOWED_METHODS,
					CORSConfig.toString(configuration.getAllowedHttpMethods()));
			properties.setProperty(PARAM_CORS_ALLOWED_HEADERS,
					CORSConfig.toString(configuration.getAllowedHttpHeaders()));
			properties.setProperty(PARAM_CORS_EXPOSED_HEADERS,
					CORSConfig.toString(configuration.getExposedHeaders()));
			properties.setProperty(PARAM_CORS_PREFLIGHT_MAXAGE, Long
					.toString(configuration.getPreflightMaxAge()));
			properties.setProperty(PARAM_CORS_SUPPORT_CREDENTIALS, Boolean
					.toString(configuration.isSupportsCredentials()));
			// Marks the source so that retire rewrites the file; sources never changed cause no
			// write.
			dirty = true;
		}

		/**
		 * Has the Properties instance been modified.
		 *
		 * @return true is the <code>applyConfiguration()</code> has been called
		 *         on the instance.
		 */
		public boolean isDirty() {
			return dirty;
		}
	}

	/**
	 * Create data source provider where the data comes from the properties
	 * file named in the given properties.
	 *
	 * @param init
	 *            Properties holding the configuration file name.
	 */
	public PropertiesFileDataSourceProvider(Properties init)
	throws FileNotFoundException {
		// Only the presence of the key is checked here; whether the file exists is settled later,
		// in acquire.
		String sFileName = init
		.getProperty(kConfKeySharedCORSConfigFile);
		if (sFileName == null) {
			throw new FileNotFoundException(MessageFormat.format(
					"No file specified for {0} property",
					kConfKeySharedCORSConfigFile));
		}
		// The path is fixed at construction; every acquire and retire uses this same file.
		configfile = new File(sFileName);
	}

	@Override
	public IMutablePropertySource acquire() throws DataSourceException {
		Properties properties = new Properties();
		try {
			// A missing file is not an error, so a fresh install starts from an empty
			// configuration and retire creates the file on first change.
			FileInputStream fin = new FileInputStream(configfile);
			try {
				properties.load(fin);
			} catch (IOException e) {
				throw new DataSourceException(e);
			} finally {
				IOUtils.closeQuietly(fin);
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file yields an empty configuration
		}
		return new PropertyAccess(properties);
	}

	@Override
	public IMutablePropertySource connect(Map<String, String> params)
	throws DataSourceException {
		// The parameters are ignored; connecting is the same as acquiring from the configured
		// file.
		return acquire();
	}

	@Override
	public void retire(IMutablePropertySource source) throws DataSourceException {
		// Only sources made by acquire are accepted; any other IMutablePropertySource fails with a
		// ClassCastException.
		PropertyAccess access = (PropertyAccess) source;
		if (access.isDirty()) {
			try {
				// The file is truncated before storing, so a failing store can leave it partly
				// written.
				FileOutputStream fout = new FileOutputStream(configfile);
				try {
					access.properties
					.store(
							fout,
							"FME Server Cross-Origin Resource Sharing, Filter Configuration");
				} catch (IOException ioe) {
					throw new DataSourceException(ioe);
				} finally {
					IOUtils.closeQuietly(fout);
				}

			} catch (FileNotFoundException e) {
				throw new DataSourceException(e);
			}
		}
	}
}
