package COM.elrolix.webservices.security;

import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;

/**
 * Login credential that can build server connection info and serialize itself for
 * CredentialFactory.
 */
public interface Credential
{
    public String username();
    
    public String principal();
    
    /**
     * Creates the connection info from the server parameters and the subclass data of the credential.
     * @param session Server session needed to create the connection info
     * @param host The host of the server
     * @param port the port of the server
     * @return the new FMEServerConnectionInfo
     */
    public IFMEServerConnectionInfo createConnectionInfo(IFMEServerSession session, String host, int port);

    /**
     * The data is wrapped by CredentialFactory as "type(data)" and must round-trip through the
     * matching deserialize.
     */
    String serialize();
}
