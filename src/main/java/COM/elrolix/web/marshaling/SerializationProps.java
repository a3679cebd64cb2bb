package COM.elrolix.web.marshaling;

import COM.elrolix.web.marshaling.annotation.CharCase;
import COM.elrolix.web.marshaling.annotation.Wrapped;
import COM.elrolix.web.marshaling.def.AccessType;
import COM.elrolix.webservices.CharacterCase;
import COM.elrolix.webservices.SyntaxDialect;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Marshaling rules, set per class, and the descriptors compiled from them.
 * <p>
 * Rules set on a class apply to its subclasses. A class whose hierarchy holds tagged properties
 * exposes only those (each class's own hidden ones left out), unless a class of the hierarchy is
 * tagged as a whole or carries rules without tagged properties: then every bean property and public
 * field is exposed that no class of the hierarchy hides. Props built from a parent see the parent's
 * rules, including those set later, and add their own.
 */
public class SerializationProps {

	/**
	 * Object graphs nested deeper than this serialize to null.
	 */
	private static final int kMaxRecursiveDepth = 32;

	public enum SyntaxTypes {
	}

	public static class Configuration {
		/**
		 * Shared: props built from a parent use the very same Configuration instance.
		 */
		public EnumSet<SyntaxTypes> syntaxes = EnumSet.noneOf(SyntaxTypes.class);

		public Configuration() {
		}
	}

	public interface IProxiable {
		/**
		 * The wrapping element, or null when there is none.
		 */
		ProxyProperty getProxy();
	}

	/**
	 * Mirrors {@code @Wrapped(dialect, child)}: in that dialect the value sits under {@code name}.
	 */
	public static class ProxyProperty {
		public final SyntaxDialect dialect;
		public final String name;

		ProxyProperty(Wrapped wrapped) {
			dialect = wrapped.dialect();
			name = wrapped.child();
		}
	}

	public static abstract class AbstractPropertyReader implements IProxiable {
		/**
		 * The name the property is marshaled under, after renaming.
		 */
		public abstract String getPropertyName();

		public abstract Class<?> getPropertyType();

		/**
		 * Type arguments of the property's generic type; empty when it has none.
		 */
		public abstract Type[] getGenericPropertyTypes();

		public abstract boolean isReadable();

		public abstract boolean isMutable();

		public abstract Object getPropertyValue(Object bean) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
	}

	public static abstract class AbstractProperty extends AbstractPropertyReader {
		public abstract void setPropertyValue(Object bean, Object v) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
	}

	public static class CompiledDescriptor implements IProxiable {
		public final String name;
		public final Collection<AbstractPropertyReader> properties;
		private final ProxyProperty proxy_;

		CompiledDescriptor(String name, Collection<AbstractPropertyReader> properties, ProxyProperty proxy) {
			this.name = name;
			this.properties = properties;
			this.proxy_ = proxy;
		}

		@Override
		public ProxyProperty getProxy() {
			return proxy_;
		}
	}

	/**
	 * Describes a Collection or Map class by the type of its values, as far as the class binds it.
	 */
	public static class GenericContainerCompiledDescriptor extends CompiledDescriptor {
		public final Class<?> valuetype;
		public final Type[] valuetypespecializedtypeargs;

		GenericContainerCompiledDescriptor(Class<?> clazz, Class<?> valuetype, Type[] valuetypespecializedtypeargs) {
			// Containers carry no properties and no proxy; the name is the class's simple name.
			super(clazz.getSimpleName(), Collections.<AbstractPropertyReader>emptyList(), null);
			this.valuetype = valuetype;
			this.valuetypespecializedtypeargs = valuetypespecializedtypeargs;
		}
	}

	/**
	 * A bean property, read and written through its accessors, or a public field.
	 */
	private static class MemberProperty extends AbstractProperty {
		private final String name_;
		private final PropertyDescriptor desc_;
		private final Field field_;
		private final boolean readable_, mutable_;
		private final ProxyProperty proxy_;

		MemberProperty(String name, PropertyDescriptor desc, Field field, boolean readable, boolean mutable, ProxyProperty proxy) {
			name_ = name;
			desc_ = desc;
			field_ = field;
			readable_ = readable;
			mutable_ = mutable;
			proxy_ = proxy;
		}

		@Override
		public String getPropertyName() {
			return name_;
		}

		@Override
		public Class<?> getPropertyType() {
			// A bean property's type comes from its descriptor, a field's from the field.
			return desc_ != null ? desc_.getPropertyType() : field_.getType();
		}

		@Override
		public Type[] getGenericPropertyTypes() {
			Type type;
			if (field_ != null) {
				type = field_.getGenericType();
			} else if (desc_.getReadMethod() != null) {
				type = desc_.getReadMethod().getGenericReturnType();
			} else {
				// A setter-only property takes its type from the setter's single parameter.
				type = desc_.getWriteMethod().getGenericParameterTypes()[0];
			}
			// List<String> gives [String]; a raw or non-generic type gives an empty array.
			return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
		}

		@Override
		public boolean isReadable() {
			return readable_;
		}

		@Override
		public boolean isMutable() {
			return mutable_;
		}

		@Override
		public Object getPropertyValue(Object bean) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			// A property without a getter throws here, so callers check isReadable first, as
			// isMutable before setting.
			return desc_ != null ? desc_.getReadMethod().invoke(bean) : field_.get(bean);
		}

		@Override
		public void setPropertyValue(Object bean, Object v) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			if (desc_ != null) {
				desc_.getWriteMethod().invoke(bean, v);
			} else {
				field_.set(bean, v);
			}
		}

		@Override
		public ProxyProperty getProxy() {
			return proxy_;
		}
	}

	/**
	 * A constant added to every marshaled instance; it is only read, never set.
	 */
	private static class ValueProperty extends AbstractPropertyReader {
		private final String name_;
		private final Object value_;

		ValueProperty(String name, Object value) {
			name_ = name;
			value_ = value;
		}

		@Override
		public String getPropertyName() {
			return name_;
		}

		@Override
		public Class<?> getPropertyType() {
			// A null constant reports Object.class.
			return value_ == null ? Object.class : value_.getClass();
		}

		@Override
		public Type[] getGenericPropertyTypes() {
			return new Type[0];
		}

		@Override
		public boolean isReadable() {
			return true;
		}

		@Override
		public boolean isMutable() {
			return false;
		}

		@Override
		public Object getPropertyValue(Object bean) {
			return value_;
		}

		@Override
		public ProxyProperty getProxy() {
			return null;
		}
	}

	/**
	 * The rules one props holds for one class.
	 */
	private static class Rules {
		/**
		 * touched is never read: creating the Rules is what exposes a class.
		 */
		boolean touched, tagged, ignored;
		String elementName;
		final Set<String> tags = new HashSet<String>();
		final Set<String> hides = new HashSet<String>();
		final Map<String, String> renames = new HashMap<String, String>();
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		AccessType[] access;
		final Map<String, AccessType[]> propAccess = new HashMap<String, AccessType[]>();
	}

	private final SerializationProps parent_;
	private final Configuration config_;
	/**
	 * Insertion order is the order compile() walks the classes; guarded by this.
	 */
	private final Map<Class<?>, Rules> rules_ = new LinkedHashMap<Class<?>, Rules>();
	/**
	 * Read without the lock by getCompiledDescriptor, hence concurrent.
	 */
	private final Map<Class<?>, CompiledDescriptor> descriptors_ = new ConcurrentHashMap<Class<?>, CompiledDescriptor>();
	/**
	 * Set only by compile(); later rule changes clear the descriptors but leave this true.
	 */
	private volatile boolean compiled_ = false;

	public SerializationProps() {
		this(new Configuration());
	}

	public SerializationProps(Configuration config) {
		parent_ = null;
		config_ = config;
	}

	public SerializationProps(SerializationProps parent) {
		parent_ = parent;
		// Rules are looked up through the parent on every use, so rules the parent sets later
		// still apply.
		config_ = parent.config_;
	}

	private synchronized Rules rules(Class<?> clazz) {
		Rules r = rules_.get(clazz);
		if (r == null) {
			r = new Rules();
			rules_.put(clazz, r);
		}
		// Any rule change drops every cached descriptor so the next lookup recompiles.
		descriptors_.clear();
		return r;
	}

	/**
	 * The rules this props and its ancestors hold for the class, nearest first.
	 */
	private List<Rules> rulesOf(Class<?> clazz) {
		List<Rules> list = new ArrayList<Rules>();
		for (SerializationProps p = this; p != null; p = p.parent_) {
			// Locks each props in turn, never two at once.
			synchronized (p) {
				Rules r = p.rules_.get(clazz);
				if (r != null) {
					list.add(r);
				}
			}
		}
		return list;
	}

	/**
	 * Exposes the classes, with their tagged properties only if they have any.
	 */
	public void touchClasses(Class<?>... classes) {
		for (Class<?> clazz : classes) {
			// An empty Rules entry is enough to expose the class.
			rules(clazz).touched = true;
		}
	}

	/**
	 * Exposes the class with all its properties but the hidden ones.
	 */
	public void tagClass(Class<?> clazz) {
		rules(clazz).tagged = true;
	}

	/**
	 * Keeps the class, and the subclasses that set no rules of their own, from being marshaled.
	 */
	public void ignoreClass(Class<?> clazz) {
		rules(clazz).ignored = true;
	}

	public void setElementName(Class<?> clazz, String name) {
		rules(clazz).elementName = name;
	}

	public void tagProps(Class<?> clazz, String... props) {
		// Tags accumulate over calls; repeats merge.
		rules(clazz).tags.addAll(Arrays.asList(props));
	}

	public void hideProps(Class<?> clazz, String... props) {
		rules(clazz).hides.addAll(Arrays.asList(props));
	}

	public void renameProperty(Class<?> clazz, String prop, String name) {
		rules(clazz).renames.put(prop, name);
	}

	/**
	 * Adds a read-only property holding the given constant.
	 */
	public void addValue(Class<?> clazz, String name, Object value) {
		rules(clazz).values.put(name, value);
	}

	/**
	 * Limits the properties of the class to the given kinds of access.
	 */
	public void overrideAccess(Class<?> clazz, AccessType[] access) {
		// Replaces any earlier class-wide override; an empty array allows no access.
		rules(clazz).access = access;
	}

	public void overrideAccess(Class<?> clazz, String prop, AccessType[] access) {
		rules(clazz).propAccess.put(prop, access);
	}

	public int getMaxRecursiveDepth() {
		return kMaxRecursiveDepth;
	}

	public boolean isCompiled() {
		return compiled_;
	}

	/**
	 * The nearest class of the hierarchy that has rules decides: exposed unless it is ignored.
	 */
	public boolean isExposed(Class<?> clazz) {
		// Only superclasses are walked; interfaces are not consulted.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			List<Rules> list = rulesOf(c);
			for (Rules r : list) {
				// At one level any props that ignores the class wins: if A is ignored here and
				// tagged by a parent props, A is still hidden.
				if (r.ignored) {
					return false;
				}
			}
			if (!list.isEmpty()) {
				return true;
			}
		}
		// A hierarchy with no rules at all is not exposed.
		return false;
	}

	/**
	 * Compiles the descriptors of every class rules are set for; others are compiled when first
	 * asked for.
	 */
	public void compile() throws IntrospectionException {
		// Cleared first so classes that are no longer exposed drop out.
		descriptors_.clear();
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		for (SerializationProps p = this; p != null; p = p.parent_) {
			synchronized (p) {
				classes.addAll(p.rules_.keySet());
			}
		}
		for (Class<?> clazz : classes) {
			// Ignored classes get no descriptor; their subclasses are compiled when asked for.
			if (isExposed(clazz)) {
				descriptors_.put(clazz, compileDescriptor(clazz));
			}
		}
		compiled_ = true;
	}

	/**
	 * @return the descriptor of an exposed class, a GenericContainerCompiledDescriptor for a
	 *         Collection or Map class, else null.
	 */
	public CompiledDescriptor getCompiledDescriptor(Class<?> clazz) {
		CompiledDescriptor desc = descriptors_.get(clazz);
		if (desc == null) {
			// Containers are checked before isExposed, so on demand a Collection or Map class
			// always gets a container descriptor.
			if (Collection.class.isAssignableFrom(clazz)) {
				desc = containerDescriptor(clazz, Collection.class, 0);
			} else if (Map.class.isAssignableFrom(clazz)) {
				// Index 1 is the V of Map<K,V>; for Collection, 0 is E.
				desc = containerDescriptor(clazz, Map.class, 1);
			} else if (isExposed(clazz)) {
				try {
					desc = compileDescriptor(clazz);
				} catch (IntrospectionException e) {
					// Unchecked so lookups need not declare IntrospectionException.
					throw new IllegalArgumentException(e);
				}
			} else {
				// Not cached; the hierarchy is walked again on each call.
				return null;
			}
			// Two first calls may both compile; the later put replaces the earlier.
			descriptors_.put(clazz, desc);
		}
		return desc;
	}

	private static CompiledDescriptor containerDescriptor(Class<?> clazz, Class<?> container, int typeArgIndex) {
		Type type = new GenericsReflection(container, typeArgIndex).probe(clazz);
		if (type instanceof ParameterizedType) {
			ParameterizedType ptype = (ParameterizedType) type;
			// A value type List<String> gives valuetype List with arguments [String].
			return new GenericContainerCompiledDescriptor(clazz, (Class<?>) ptype.getRawType(), ptype.getActualTypeArguments());
		}
		// A type variable or wildcard falls back to Object, with null arguments rather than an
		// empty array.
		return new GenericContainerCompiledDescriptor(clazz, type instanceof Class ? (Class<?>) type : Object.class, null);
	}

	private CompiledDescriptor compileDescriptor(Class<?> clazz) throws IntrospectionException {
		// The rules of each class of the hierarchy, nearest first.
		List<List<Rules>> hierarchy = new ArrayList<List<Rules>>();
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			hierarchy.add(rulesOf(c));
		}

		boolean bAll = false;
		for (List<Rules> list : hierarchy) {
			boolean bHasRules = false, bTagged = false, bHasTags = false, bIgnored = false;
			for (Rules r : list) {
				bHasRules = true;
				bTagged |= r.tagged;
				bHasTags |= !r.tags.isEmpty();
				bIgnored |= r.ignored;
			}
			// Example: A tags "id" and subclass B has no rules, so only id is exposed; touching B
			// makes this true and every property not hidden is exposed.
			bAll |= bHasRules && !bIgnored && (bTagged || !bHasTags);
		}

		// Bean properties first; a public field counts where no bean property has its name.
		Map<String, Object> members = new LinkedHashMap<String, Object>();
		// Stopping at Object keeps getClass() out of the properties.
		for (PropertyDescriptor pd : Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors()) {
			members.put(pd.getName(), pd);
		}
		// getFields() includes inherited public fields; on a name clash the bean property wins.
		for (Field field : clazz.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !members.containsKey(field.getName())) {
				members.put(field.getName(), field);
			}
		}

		Collection<AbstractPropertyReader> properties = new ArrayList<AbstractPropertyReader>();
		Set<String> names = new HashSet<String>();
		for (Map.Entry<String, Object> member : members.entrySet()) {
			String sProp = member.getKey();
			boolean bTaggedHere = false, bHidden = false;
			for (List<Rules> list : hierarchy) {
				boolean bTag = false, bHide = false;
				for (Rules r : list) {
					bTag |= r.tags.contains(sProp);
					bHide |= r.hides.contains(sProp);
				}
				// A class's own hiding only outweighs its own tagging, so what a superclass tags
				// stays exposed.
				bTaggedHere |= bTag && !bHide;
				// A hide at any level keeps a property out of the bAll exposure but not out of a
				// tag at another level: A hides x, B tags x, x is exposed.
				bHidden |= bHide;
			}
			// Kept when tagged at some level that does not also hide it, or when everything is
			// exposed and no level hides it.
			if (!bTaggedHere && !(bAll && !bHidden)) {
				continue;
			}

			PropertyDescriptor pd = member.getValue() instanceof PropertyDescriptor ? (PropertyDescriptor) member.getValue() : null;
			Field field = pd == null ? (Field) member.getValue() : null;
			Method reader = pd == null ? null : pd.getReadMethod();
			Method writer = pd == null ? null : pd.getWriteMethod();
			// A public field is always readable and, unless final, mutable; a setter-only property
			// is not readable.
			boolean bReadable = (field != null || reader != null) && isAllowed(hierarchy, sProp, AccessType.Readable);
			boolean bMutable = ((field != null && !Modifier.isFinal(field.getModifiers())) || writer != null)
					&& isAllowed(hierarchy, sProp, AccessType.Writable);
			// Dropped when access overrides leave neither reading nor writing.
			if (!bReadable && !bMutable) {
				continue;
			}

			String sName = null;
			for (List<Rules> list : hierarchy) {
				for (Rules r : list) {
					if (sName == null) {
						// The first rename found wins: nearest class first, this props before its
						// ancestors; keys are the Java names, never an earlier rename.
						sName = r.renames.get(sProp);
					}
				}
			}
			Wrapped wrapped = null;
			CharCase charcase = null;
			// Getter, then setter, then field; the first annotation found wins. For a bean
			// property field is null, so annotations on a backing field are not read.
			for (AnnotatedElement elem : new AnnotatedElement[] { reader, writer, field }) {
				if (elem != null) {
					wrapped = wrapped != null ? wrapped : elem.getAnnotation(Wrapped.class);
					charcase = charcase != null ? charcase : elem.getAnnotation(CharCase.class);
				}
			}
			// Case is applied after renaming.
			sName = applyCase(sName != null ? sName : sProp, charcase != null ? charcase.value() : CharacterCase.None);
			properties.add(new MemberProperty(sName, pd, field, bReadable, bMutable, wrapped == null ? null : new ProxyProperty(wrapped)));
			names.add(sName);
		}

		for (List<Rules> list : hierarchy) {
			for (Rules r : list) {
				for (Map.Entry<String, Object> value : r.values.entrySet()) {
					// A constant whose name a member or a nearer constant already took is skipped,
					// so the subclass's value wins.
					if (names.add(value.getKey())) {
						properties.add(new ValueProperty(value.getKey(), value.getValue()));
					}
				}
			}
		}

		// The element name is the class's own, not inherited.
		String sElementName = null;
		// Index 0 is the class itself; its list is present even when empty.
		for (Rules r : hierarchy.get(0)) {
			if (sElementName == null) {
				sElementName = r.elementName;
			}
		}
		Wrapped wrapped = clazz.getAnnotation(Wrapped.class);
		// The properties cannot be changed through the descriptor.
		return new CompiledDescriptor(sElementName != null ? sElementName : clazz.getSimpleName(),
				Collections.unmodifiableCollection(properties), wrapped == null ? null : new ProxyProperty(wrapped));
	}

	/**
	 * The access override of the nearest class that has one decides, a property's own before its
	 * class's; without one every access is allowed.
	 */
	private static boolean isAllowed(List<List<Rules>> hierarchy, String sProp, AccessType type) {
		// The nearest level holding any override decides, even when the override found there is
		// class-wide and a farther one names the property.
		for (List<Rules> list : hierarchy) {
			for (Rules r : list) {
				AccessType[] access = r.propAccess.get(sProp);
				if (access != null) {
					// An empty array denies every kind of access.
					return Arrays.asList(access).contains(type);
				}
			}
			for (Rules r : list) {
				if (r.access != null) {
					return Arrays.asList(r.access).contains(type);
				}
			}
		}
		return true;
	}

	private static String applyCase(String sName, CharacterCase charcase) {
		switch (charcase) {
		// None is the only case, so every name comes back unchanged.
		case None:
		default:
			return sName;
		}
	}
}
