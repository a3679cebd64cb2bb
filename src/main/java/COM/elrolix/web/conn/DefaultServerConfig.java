package COM.elrolix.web.conn;

import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.TokenCredential;

import java.util.Locale;

/**
 * A default implementation of a {@link COM.elrolix.web.conn.AbstractServerConfig AbstractServerConfig<>}.
 * Use this class with a {@link COM.elrolix.web.conn.ConnectionManager ConnectionManager} if using a JVM Thread management configuration.
 * <br> For Servlet-Session based management, use an alternate AbstractServerConfig<DefaultConnectionInstance>
 */
public class DefaultServerConfig extends AbstractServerConfig<DefaultConnectionInstance> {
	public DefaultServerConfig(String sHost, int nPort, Credential credential, String sClientID, Locale locale, String sResourceFilePaths,  boolean loginSysEvent) {
		super(sHost, nPort, credential, sClientID, locale, sResourceFilePaths, loginSysEvent);
	}
	public DefaultServerConfig(String sHost, int nPort, Credential credential, String sClientID, Locale locale, String sResourceFilePaths) {
		// The short form always logs in without a system event; use the seven-argument constructor
		// to turn it on.
		super(sHost, nPort, credential, sClientID, locale, sResourceFilePaths, false);
	}
	/**
	 * copies this configuration with another credential; token credentials log in without a system event
	 */
	public DefaultServerConfig createNew(Credential credential) {
		// Any credential that is not a TokenCredential, including null, gets loginSysEvent true.
		boolean loginSysEvent = !(credential instanceof TokenCredential);
		return new DefaultServerConfig(host_, port_, credential, clid_, locale_, resourcePaths_, loginSysEvent);
	}
	@Override
	public DefaultConnectionInstance createConnection(long nChannelID) throws ConnectionException {
		// Every call opens a new connection; the config object itself holds no connection.
		return new DefaultConnectionInstance(nChannelID, this);
	}
	
	 private static final long serialVersionUID = -219290439304330621L;
	
}
