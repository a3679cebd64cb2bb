/*
 * Wraps a named ResourceBundle behind IFMEResourceBundle and fetches messages by number. The
 * bundle is looked up once when the wrapper is built, so a missing bundle fails at
 * getResourceBundle. It is looked up again lazily after deserialization drops the transient
 * reference.
 */
package COM.elrolix.utility.i18n;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads numbered message bundles: plain java.util property bundles, found under a resource
 * directory or, where none is given, on the class path.
 */
public class FMEResourceManager {

	private static class Bundle implements IFMEResourceBundle {

		private static final long serialVersionUID = 1L;

		private final Locale locale_;
		private final String baseName_;
		private final String resourcePath_;
		private transient ResourceBundle bundle_;

		Bundle(Locale locale, String sBaseName, String sResourcePath) {
			locale_ = locale;
			baseName_ = sBaseName;
			resourcePath_ = sResourcePath;
			bundle();
		}

		private synchronized ResourceBundle bundle() {
			if (bundle_ == null) {
				ClassLoader loader = FMEResourceManager.class.getClassLoader();
				if (resourcePath_ != null) {
					try {
						// The directory is searched through a child loader whose parent is this
						// class's loader, so bundles on the class path stay reachable.
						loader = new URLClassLoader(new URL[] { new File(resourcePath_).toURI().toURL() }, loader);
					} catch (MalformedURLException e) {
						throw new MissingResourceException(e.getMessage(), baseName_, resourcePath_);
					}
				}
				bundle_ = ResourceBundle.getBundle(baseName_, locale_, loader);
			}
			return bundle_;
		}

		@Override
		public String getMessage(int messageNumber, Object[] args) {
			// The number becomes the key in decimal, so 42 looks up "42", and MessageFormat fills
			// {0}, {1} and so on from args.
			return MessageFormat.format(bundle().getString(String.valueOf(messageNumber)), args);
		}
	}

	/** Throws MissingResourceException when no bundle of that name is found. */
	public static IFMEResourceBundle getResourceBundle(Locale locale, String sBaseName, String sResourcePath) {
		return new Bundle(locale, sBaseName, sResourcePath);
	}
}
