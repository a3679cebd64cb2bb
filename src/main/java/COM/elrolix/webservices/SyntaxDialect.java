package COM.elrolix.webservices;

/**
 * The syntax a service response is written in; {@code @Wrapped} proxies apply only in their own
 * dialect.
 */
public enum SyntaxDialect {
	/**
	 * Compared with a ProxyProperty's dialect to decide whether its wrapper applies.
	 */
	Default, CollectionWrapped
}
