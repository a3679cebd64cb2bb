package COM.elrolix.web.template;

/**
 * Base for tag factories, holding the environment and the namespace their tag names are qualified
 * with.
 */
public abstract class AbstractTagFactory implements ITagFactory {
	
    /** The environment the tags are created in. */
	protected final Environment environment;
	
    /** The namespace under which this tag factory defines its tags. */
	protected final String namespace;
	
    /**
     * Creates a tag factory for the given environment and namespace.
     * @param env the environment the tags are created in
     * @param sNamespace the namespace under which the tags are defined
     */
	public AbstractTagFactory(Environment env, String sNamespace) {
		this.namespace = sNamespace;
		this.environment = env;
	}
	
	/**
	 * Builds the tag name inside this factory's namespace.
	 */
	protected QTagName qualified(String name) {
		return new QTagName(this.namespace, name);
	}

	@Override
	public String namespace() {
		return this.namespace;
	}
}
