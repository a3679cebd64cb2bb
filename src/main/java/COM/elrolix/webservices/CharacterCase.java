package COM.elrolix.webservices;

/**
 * Character case applied to a serialized name; None leaves the name as it is.
 */
public enum CharacterCase {
	/**
	 * The only constant; applyCase returns names under it unchanged.
	 */
	None
}
