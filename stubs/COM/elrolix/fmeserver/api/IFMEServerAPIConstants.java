/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api;

public interface IFMEServerAPIConstants {

	enum FMEServerJobStatus { SUCCESS, FAILURE }
}
