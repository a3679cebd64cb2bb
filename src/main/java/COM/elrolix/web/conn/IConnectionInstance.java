package COM.elrolix.web.conn;

/**
 * {@link #disconnect() methods} required by a connection instance manager
 */

public interface IConnectionInstance {
	/**
	 * when the connection thread is determined to have expired, it wil be released
	 * @throws ConnectionException if the thread cant be cleaned up.
	 */
	public void disconnect() throws ConnectionException;
	
	/**
	 * used to determine whether a poorly identified or time sensitive connection manager needs to be recycled
	 * @return true if the connection instance appears to be healthy.
	 * @throws ConnectionException if the thread cant be checked
	 */
	public boolean ping() throws ConnectionException;

	/**
	 * used to determine if a connection is intercahngeable
	 * @return true if this connection can be used in place of the other connection
	 */
	public boolean equivalent(IConnectionInstance other);
	
	/**
	 * Exposes the config that produced this instance, so pools can rebuild or compare connections.
	 */
	public IConnectionConfig<? extends IConnectionInstance> getConfig();
}
