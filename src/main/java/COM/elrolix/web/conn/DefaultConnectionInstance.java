package COM.elrolix.web.conn;

import COM.elrolix.fmeserver.api.IFMERepositoryManager;

/**
 * A default implementation of an {@link AbstractConnectionInstance AbstractConnectionInstance} 
 * Contains a reference to an {@link COM.elrolix.fmeserver.api.IFMERepositoryManager COM.elrolix.fmeserver.api.IFMERepositoryManager}
 * 
 * Retrieve an instance using methods in {@link ConnectionManager}
 */
public class DefaultConnectionInstance extends AbstractConnectionInstance implements IConnectionInstance {
	/**
	 * gets the {@link COM.elrolix.fmeserver.api.IFMERepositoryManager COM.elrolix.fmeserver.api.IFMERepositoryManager} contained within this object
	 */
	public IFMERepositoryManager getRepoMan() {
		return repoman_;
	}
	
	private final IFMERepositoryManager repoman_;
	
	public DefaultConnectionInstance(long nChannelID, AbstractServerConfig<?> oConf) throws ConnectionException {
		super(nChannelID, oConf);
		// serv_ is set by the superclass constructor, so the repository manager is obtained once
		// per connection and fixed for its lifetime.
		repoman_ = serv_.getRepositoryManager();
	}
}
