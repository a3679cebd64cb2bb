/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api;

import java.util.Map;

import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;

/** A session with the job server. */
public interface IFMEServerSession {

	void init(IFMEServerConnectionInfo info, Map<String, String> directives) throws FMEServerException;

	void disconnect() throws FMEServerException;

	String getProperty(String sName) throws FMEServerException;

	IFMEServerConnectionInfo getServerConnectionInfo();

	IFMEServerConnectionInfo createServerConnectionInfo(String sHost, int nPort, String sUser, String sPassword);

	IFMEServerConnectionInfo createServerConnectionInfo(String sHost, int nPort, String sToken, Map<String, String> directives);

	IFMEServerConnectionInfo createServerConnectionInfo(String sHost, int nPort, Map<String, String> directives);

	IFMEIdentity getIdentity();

	IFMERepositoryManager getRepositoryManager();

	IFMESecurityManager getSecurityManager() throws FMEServerException;

	IFMEScheduleManager getScheduleManager();

	IFMETransformationRequest createTransformationRequest(String sSubsection, String sRepository, String sWorkspace);
}
