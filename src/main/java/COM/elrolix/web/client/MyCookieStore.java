package COM.elrolix.web.client;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The cookie store the facade keeps per HTTP session, under this class's name.
 */
class MyCookieStore extends BasicCookieStore {

	/**
	 * Fixed so a serialized session can be read back by the same build of this class.
	 */
	private static final long serialVersionUID = 1L;
}
