package COM.elrolix.web.conn;

import java.io.Serializable;

/**
 * {@link #createConnection(long) methods} required by a configuration manager
 */
public interface IConnectionConfig<Inst extends IConnectionInstance> extends Serializable {
	/**
	 * creates a new connection for the given channel
	 * @param nChannelID the channel ID of the connection thread
	 * @return an instance object representing that connection
	 * @throws ConnectionException if the connection failed
	 */
	public Inst createConnection(long nChannelID) throws ConnectionException;
}
