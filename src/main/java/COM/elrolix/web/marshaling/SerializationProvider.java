/*
 * Collects marshaling metadata by scanning packages for annotated classes, then hands out readers
 * and serializers bound to it. scanPackages first builds SerializationProps for the any, high and
 * low detail levels, with high and low constructed from the any instance. It then walks each
 * package's classes through a jar-based or directory-based iterator and passes each class to
 * processClass. processClass records factories in the registry, and class, property and field
 * settings in the props chosen by each annotation's detail level. compile and selectSerProps rely
 * on scanPackages having run, since the chain slots are only filled there.
 */
package COM.elrolix.web.marshaling;

import COM.elrolix.web.marshaling.annotation.EntityFactory;
import COM.elrolix.web.marshaling.annotation.Hide;
import COM.elrolix.web.marshaling.annotation.Marshal;
import COM.elrolix.web.marshaling.annotation.Serialized;
import COM.elrolix.web.marshaling.def.DetailLevel;
import COM.elrolix.web.marshaling.reader.IResourceContext;
import COM.elrolix.web.marshaling.reader.ObjectFactoryRegistry;
import COM.elrolix.web.marshaling.reader.WebFormatReader;
import COM.elrolix.web.marshaling.writer.ServiceTypeSerializer;
import COM.elrolix.webservices.SyntaxDialect;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Stack;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * This is the subsystem entry point, allows to : 
 * <li>Drive metadata compilation when configuration is finished.
 * <li>Select appropriate SerializationProps instances according to specific caller needs.
 * <li>Create web service readers and writers that use the appropriate SerializationProps.
 */
public class SerializationProvider {

	/**
	 * One slot per DetailLevel, indexed by ordinal; each scan replaces the any, high and low
	 * slots.
	 */
	private final SerializationProps[] serpropschain = new SerializationProps[DetailLevel.values().length];
	/**
	 * Receives factory classes from EntityFactory annotations; unlike the props chain, it is not
	 * reset by a later scan.
	 */
	private final ObjectFactoryRegistry registry = new ObjectFactoryRegistry();
	private final EnumSet<SerializationProps.SyntaxTypes> types = EnumSet.noneOf(SerializationProps.SyntaxTypes.class);
	
	/**
	 * Converts between dotted class names and slash paths, e.g. "COM/elrolix/web/Foo.class"
	 * becomes "COM.elrolix.web.Foo".
	 */
	private static class QualifierPathUtil {

		public static String toQualifierFromPath( String path, char fileSeparator ) {
			path = path.replace(fileSeparator, '.');
			if(path.endsWith(".class")) {
				path = path.substring(0, path.length() - 6);
			}
			return path;
		}
		
		public static String toQualifierFromPath( String path ) {
			return toQualifierFromPath(path, '/');
		}
		
		public static String toPathFromQualifier( String qualifier ) {
			return qualifier.replace('.', '/') ; 
		}
	}

	/**
	 * Lists a package's classes inside a jar lazily, keeping one matching entry looked up ahead in
	 * next so that hasNext is a null check.
	 */
	private static class JarClassIterator extends QualifierPathUtil implements Iterator<Class> {

		private final JarFile jar;
		private final Enumeration<JarEntry> entries;
		private final String pathprefix;
		private final ClassLoader loader;
		
		private boolean hasMore;
		private String next;
		
		public JarClassIterator(
				String packageName, 
				URL url) throws IOException {
			super();
			try {
				this.pathprefix = toPathFromQualifier(packageName);
				loader = Thread.currentThread().getContextClassLoader();
				// A jar URL's file part looks like "file:/opt/app.jar!/COM/elrolix". The text
				// before '!' is kept and the "file:" scheme dropped, giving "/opt/app.jar".
				String fileName = URLDecoder.decode(url.getFile(), "UTF-8");
				// In some cases the file name (decoded) will start with "file:/" 
				fileName = fileName.substring(
						fileName.startsWith("file:/") ? 5 : 0,
						fileName.indexOf('!'));
				jar = new JarFile(fileName);
				Logger.getLogger(SerializationProvider.class.getName()).fine(MessageFormat.format("Starting jar-based class iteration at \"{0}\"", fileName));
				entries = jar.entries();
			} catch (UnsupportedEncodingException e) {
				// Framework def => cannot happen
				throw new RuntimeException(e);
			}
			// Primes the lookahead before the first next call; an archive with no matching entry
			// is closed right here.
			next = findNext();
		}

		private String findNext() {
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// A plain string prefix test, so nested packages, and any package path starting
				// with the same text, are included.
				if (name.startsWith(pathprefix) && name.endsWith(".class")) {
					return name;
				}
			}
			// the last entry is read, so the archive is closed
			try {
				jar.close();
			} catch (IOException e) {
			}
			return null;
		}
		
		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public Class next() {
			String nextName = next;
			// Advances first, so hasNext already describes the entry after the one being returned.
			next = findNext();
			try {
				// Initialization is requested, so each scanned class's static initializers run,
				// under the context class loader captured at construction.
				return Class.forName(toQualifierFromPath(nextName), true, loader);
			} catch (ClassNotFoundException e) {
				// the scan ends on this failure, so the archive is closed
				try {
					jar.close();
				} catch (IOException e2) {
				}
				throw new RuntimeException(e);
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Walks a class directory depth first. The stack holds partly read parent listings while a
	 * subfolder is read, and file holds the next class file, or null once the tree is exhausted.
	 */
	private static class FileClassIterator extends QualifierPathUtil implements Iterator<Class> {

		private final String packageName;
		
		/**
		 * Cursor over one folder's listing, limited to class files and subfolders.
		 */
		private static class WorkingSet implements Iterator<File> {
			private final File entries[];
			private int c = 0;
			
			public WorkingSet(File folder) {
				entries = folder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File f) {
						return f.getName().endsWith(".class") || f.isDirectory();
					}
				});
			}
			
			@Override
			public File next() {
				return entries[c++];
			}

			@Override
			public boolean hasNext() {
				return c < entries.length;
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
		}
		private final ClassLoader loader;
		private final Stack<WorkingSet> deck = new Stack<WorkingSet>();

		private WorkingSet current;
		private File file;
		
		private FileClassIterator(
				String packageName,
				URL url) {
			super();
			try {
				File f = new File( URLDecoder.decode( url.getFile(), "UTF-8" ) );
				loader = Thread.currentThread().getContextClassLoader();
				current = new WorkingSet(f);
				Logger.getLogger(SerializationProvider.class.getName()).fine(MessageFormat.format("Starting file-based class iteration at \"{0}\"", f));
				this.packageName = packageName;
				// Positions on the first class file so hasNext is valid immediately.
				process();
			} catch (UnsupportedEncodingException e) {
				// Framework def => cannot happen
				throw new RuntimeException(e);
			}
		}

		/**
		 * A directory is entered by pushing the current listing. An exhausted listing resumes its
		 * parent from the stack, and an empty stack ends the walk with file set to null.
		 */
		private void process() {
			while (true) {
				if ( current.hasNext() ) {
					File f = current.next();
					if ( f.isDirectory() ) {
						deck.push(current);
						current = new WorkingSet(f);
						Logger.getLogger(SerializationProvider.class.getName()).fine(MessageFormat.format("Continuing file-based class iteration at \"{0}\"", f));
					} else {
						// Found it
						file = f;
						break;
					}
				} else if ( deck.empty() ) {
					file = null;
					break;
				} else if ( null != (current = deck.pop())) {
					// Current updated, restart loop
				} else {
					file = null;
					break;
				}
			}
		}
		
		@Override
		public boolean hasNext() {
			return file != null;
		}

		@Override
		public Class next() {
			try {
				String s = file.getPath();
				s = s.replace(File.separatorChar, '.');
				// Cuts from the last occurrence of the package name and drops the 6-character
				// ".class" suffix. For example, "/build/classes/COM/elrolix/web/Foo.class" with
				// package "COM.elrolix.web" yields "COM.elrolix.web.Foo".
				s = s.substring(s.lastIndexOf(packageName),s.length()-6);
				// Moves to the following file before loading, so a load failure does not leave
				// this file pending.
				process();
				return Class.forName(s, true, loader);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Chooses by the protocol of the package's resource URL: jar and zip are read as archives,
	 * anything else as a directory. Only the first resource the context class loader finds is
	 * scanned.
	 */
	public static Iterator<Class> iterateClasses(String packageName) throws IOException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource(QualifierPathUtil.toPathFromQualifier(packageName));
		String protocol = url.getProtocol();
		if ( protocol.equals("jar") || protocol.equals("zip") ) {
			return new JarClassIterator(packageName, url);
		}
		return new FileClassIterator(packageName, url);
	}
	
	public SerializationProvider( SerializationProps.SyntaxTypes ... types ) {
		this.types.addAll(Arrays.asList(types));
	}
	
	/**
	 * Drives the scan of java packages for marshaling annotations. 
	 */
	public void scanPackages(String ... packagePrefixes) {
		// Each call discards settings from an earlier scan; all prefixes in this call share the
		// new instances.
		SerializationProps.Configuration config = new SerializationProps.Configuration();
		config.syntaxes = types;
		serpropschain[DetailLevel.any.ordinal()] = new SerializationProps(config);
		serpropschain[DetailLevel.high.ordinal()] = new SerializationProps(serpropschain[DetailLevel.any.ordinal()]);
		serpropschain[DetailLevel.low.ordinal()] = new SerializationProps(serpropschain[DetailLevel.any.ordinal()]);
		for (String packagePrefix : packagePrefixes) {
			try {
				for ( Iterator<Class> i = iterateClasses(packagePrefix) ; i.hasNext() ; ) {
					Class clazz = i.next();
					// An introspection failure skips only this class, while a class load failure
					// from the iterator is unchecked and ends the whole scan.
					try {
						processClass(clazz);
						
					} catch (java.beans.IntrospectionException e) {
						Logger.getLogger(SerializationProvider.class.getName()).severe(MessageFormat.format("Could not introspect clazz {0}, {1}", clazz, e.getMessage()));
					}
				}
			} catch (IOException e) {
				// The remaining prefixes are still scanned.
				Logger.getLogger(SerializationProvider.class.getName()).severe(MessageFormat.format("Could not read package {0}, {1}", packagePrefix, e.getMessage()));
			}
		}
	}

	/**
	 * Compiles the marshaling metadata of every detail level.
	 */
	public void compile() throws IntrospectionException {
		for (SerializationProps serprops : serpropschain) {
			serprops.compile();
		}
	}

	/**
	 * Tells whether the class is exposed at the given detail level.
	 */
	public boolean isExposed( DetailLevel detail, Class<?> clazz ) {
		return selectSerProps(detail).isExposed(clazz);
	}

	/**
	 * The entry point of the reading API.
	 */
	public WebFormatReader createWebFormatReader( DetailLevel detail, SyntaxDialect dialect ) {
		return new WebFormatReader(selectSerProps(detail), dialect);
	}
	
	/**
	 * The entry point allowing server-side configuration of deserialization.
	 */
	public WebFormatReader createWebFormatReader( 
					  DetailLevel detail, 
					  SyntaxDialect dialect,
					  ObjectFactoryRegistry registry,
					  IResourceContext context
	) {
		return new WebFormatReader(selectSerProps(detail), dialect, registry, context);
	}
	
	/**
	 * The entry point to serialization.
	 */
	public ServiceTypeSerializer createSerializer( DetailLevel detail ) {
		return new ServiceTypeSerializer(selectSerProps(detail));
	}
	
	public ServiceTypeSerializer createSerializer( DetailLevel detail, SyntaxDialect dialect ) {
		ServiceTypeSerializer serializer = createSerializer(detail);
		serializer.setDialect(dialect);
		return serializer;
	}
	
	/**
	 * The engine's default factory registry.
	 */
	public ObjectFactoryRegistry getObjectFactoryRegistry() {
		// Filled from EntityFactory annotations during scanPackages; the four-argument
		// createWebFormatReader uses the registry passed to it instead.
		return registry;
	}
	
	/**
	 * EntityFactory registration happens for any class, but property and field annotations are
	 * only examined when the class itself carries Hide, Marshal or Serialized.
	 */
	private void processClass( Class clazz ) throws java.beans.IntrospectionException {
		Hide hide = (Hide) clazz.getAnnotation(Hide.class);
		Marshal marshal = (Marshal) clazz.getAnnotation(Marshal.class);
		Serialized serialized = (Serialized) clazz.getAnnotation(Serialized.class);
		EntityFactory factory = (EntityFactory) clazz.getAnnotation(EntityFactory.class);
		if ( factory != null ) {
			Logger.getLogger(SerializationProvider.class.getName()).fine(MessageFormat.format("Found factory {0} for classes {1}", 
					clazz,
					Arrays.asList(factory.classes())));
			for (Class bean : factory.classes()) {
				registry.registerObjectFactoryClass(bean, clazz);
			}
		}
		if ( hide != null || marshal != null || serialized != null ) {
			Logger.getLogger(SerializationProvider.class.getName()).fine(MessageFormat.format("Found annotated bean {0}", 
					clazz));
			// These remember which props got the class-level Hide and Marshal, so member
			// annotations at the same detail level do not repeat the class-wide hide or tag.
			SerializationProps marshalSerProps = null;
			SerializationProps hideSerProps = null;
			if ( serialized != null ) {
				SerializationProps serprops = selectSerializer(serialized);
				serprops.touchClasses(clazz);
				if (!serialized.name().isEmpty()) {
					serprops.setElementName(clazz, serialized.name());
				}
			}
			if ( hide != null ) {
				hideSerProps = selectSerializer(hide);
				hideSerProps.ignoreClass(clazz);
			}
			// Handled after Serialized, so when both give a name at the same detail level, the
			// Marshal name is set last.
			if ( marshal != null ) {
				marshalSerProps = selectSerializer(marshal);
				marshalSerProps.tagClass(clazz);
				if (!marshal.name().isEmpty()) {
					marshalSerProps.setElementName(clazz, marshal.name());
				}
				if (marshal.access().length > 0) {
					marshalSerProps.overrideAccess(clazz, marshal.access());
				}
			}
			BeanInfo info = Introspector.getBeanInfo(clazz);
			for (PropertyDescriptor prop : info.getPropertyDescriptors()) {
				// Annotations come from the getter when there is one, else the setter; a setter's
				// annotations are not read when a getter exists.
				Method meth = prop.getReadMethod();
				if ( meth == null ) {
					meth = prop.getWriteMethod();
				}
				hide = meth==null ? null : meth.getAnnotation(Hide.class);
				marshal = meth==null ? null : meth.getAnnotation(Marshal.class);
				if ( hide != null ) {
					SerializationProps serprops = selectSerializer(hide);
					// Without a class-level Hide, hideSerProps is null, so every member Hide is
					// recorded.
					if ( serprops != hideSerProps ) {
						serprops.hideProps(clazz, prop.getName());
					}
				}
				if ( marshal != null ) {
					SerializationProps serprops = selectSerializer(marshal);
					// Tagging is skipped when the class is already tagged at this level, but
					// renaming and access overrides still apply.
					if ( serprops != marshalSerProps ) {
						serprops.tagProps(clazz, prop.getName());
					}
					if (!marshal.name().isEmpty()) {
						serprops.renameProperty(clazz, prop.getName(), marshal.name());
					}
					if (marshal.access().length > 0) {
						serprops.overrideAccess(clazz, prop.getName(), marshal.access());
					}
				}
			}
			// getFields yields public fields only, inherited ones included, handled like bean
			// properties.
			for (Field field : clazz.getFields()) {
				hide = field.getAnnotation(Hide.class);
				marshal = field.getAnnotation(Marshal.class);
				if ( hide != null ) {
					SerializationProps serprops = selectSerializer(hide);
					if ( serprops != hideSerProps ) {
						serprops.hideProps(clazz, field.getName());
					}
				}
				if ( marshal != null ) {
					SerializationProps serprops = selectSerializer(marshal);
					if ( serprops != marshalSerProps ) {
						serprops.tagProps(clazz, field.getName());
					}
					if (!marshal.name().isEmpty()) {
						serprops.renameProperty(clazz, field.getName(), marshal.name());
					}
					if (marshal.access().length > 0) {
						serprops.overrideAccess(clazz, field.getName(), marshal.access());
					}
				}
			}
		}
	}
	
	private SerializationProps selectSerializer(Serialized serialized) {
		return selectSerProps(serialized.detail());
	}
	
	private SerializationProps selectSerializer(Hide hide) {
		return selectSerProps(hide.detail());
	}
	
	private SerializationProps selectSerializer(Marshal marshal) {
		return selectSerProps(marshal.detail());
	}

	/**
	 * Encapsulation of the SerializationProps selection logic.
	 * @return the SerializationProps appropriate for a given detail level.
	 */
	public SerializationProps selectSerProps(DetailLevel detail) 
	{
		// Returns null for any slot scanPackages has not filled, for example before the first
		// scan.
		return serpropschain[detail.ordinal()];
	}
}
