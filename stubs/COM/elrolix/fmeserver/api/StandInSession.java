/*
 * Stand-in for the job server's client API, which can't be had: a session with the in-process
 * StandInServer, its connection info and identity, and the managers bound to its logged-in user.
 */
package COM.elrolix.fmeserver.api;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;

/** A session: init logs it in as a user of the server, disconnect ends it. */
final class StandInSession implements IFMEServerSession {

	enum Kind { PASSWORD, TOKEN, SSO }

	/** Where and as whom to log in: a value object. */
	static final class Info implements IFMEServerConnectionInfo {
		final Kind kind_;
		final String host_;
		final int port_;
		final String user_;
		final String password_;
		final String token_;
		/** Values may be null. */
		final Map<String, String> directives_;

		Info(Kind kind, String sHost, int nPort, String sUser, String sPassword, String sToken, Map<String, String> directives) {
			kind_ = kind;
			host_ = sHost;
			port_ = nPort;
			user_ = sUser;
			password_ = sPassword;
			token_ = sToken;
			directives_ = directives == null ? Collections.<String, String>emptyMap() : new HashMap<>(directives);
		}

		@Override
		public String getHost() {
			return host_;
		}

		@Override
		public int getPort() {
			return port_;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Info))
				return false;
			final Info o = (Info) obj;
			return kind_ == o.kind_ && port_ == o.port_ && Objects.equals(host_, o.host_) && Objects.equals(user_, o.user_)
					&& Objects.equals(password_, o.password_) && Objects.equals(token_, o.token_) && directives_.equals(o.directives_);
		}

		@Override
		public int hashCode() {
			return Objects.hash(kind_, host_, port_, user_, password_, token_, directives_);
		}

		@Override
		public String toString() {
			return kind_ + "@" + host_ + ':' + port_;
		}
	}

	private final StandInServer server_;
	private volatile Info info_;
	/** The directives init was given. */
	volatile Map<String, String> directives_;
	private volatile StandInServer.User user_;
	private volatile boolean connected_;

	StandInSession(StandInServer server) {
		server_ = server;
	}

	@Override
	public void init(IFMEServerConnectionInfo info, Map<String, String> directives) throws FMEServerException {
		user_ = server_.login((Info) info);
		info_ = (Info) info;
		directives_ = directives;
		connected_ = true;
	}

	@Override
	public void disconnect() {
		connected_ = false;
	}

	private StandInServer.User user() throws FMEServerException {
		if (!connected_)
			throw new FMEServerException(FMEServerExceptionType.GENERAL, "Session not connected", null);
		return user_;
	}

	/** SESSION_PROP_ISALIVE is "true" while connected; other names have no value. */
	@Override
	public String getProperty(String sName) throws FMEServerException {
		user();
		return "SESSION_PROP_ISALIVE".equals(sName) ? "true" : null;
	}

	@Override
	public IFMEServerConnectionInfo getServerConnectionInfo() {
		return info_;
	}

	@Override
	public IFMEServerConnectionInfo createServerConnectionInfo(String sHost, int nPort, String sUser, String sPassword) {
		return new Info(Kind.PASSWORD, sHost, nPort, sUser, sPassword, null, null);
	}

	@Override
	public IFMEServerConnectionInfo createServerConnectionInfo(String sHost, int nPort, String sToken, Map<String, String> directives) {
		return new Info(Kind.TOKEN, sHost, nPort, null, null, sToken, directives);
	}

	@Override
	public IFMEServerConnectionInfo createServerConnectionInfo(String sHost, int nPort, Map<String, String> directives) {
		return new Info(Kind.SSO, sHost, nPort, null, null, null, directives);
	}

	/** The logged-in user; null before init. */
	@Override
	public IFMEIdentity getIdentity() {
		final StandInServer.User user = user_;
		return user == null ? null : new IFMEIdentity() {
			@Override
			public String getUserName() {
				return user.name_;
			}

			@Override
			public UUID getId() {
				return user.id_;
			}
		};
	}

	@Override
	public IFMERepositoryManager getRepositoryManager() {
		return sName -> {
			user();
			final Map<String, StandInServer.Item> workspaces = server_.repository(sName);
			return workspaces == null ? null : sWorkspace -> {
				final StandInServer.Item ws = workspaces.get(sWorkspace);
				if (ws == null)
					throw new FMEServerException(FMEServerExceptionType.GENERAL, "No workspace " + sWorkspace + " in " + sName, null);
				return ws;
			};
		};
	}

	/** Manages the tokens of the logged-in user only. */
	@Override
	public IFMESecurityManager getSecurityManager() throws FMEServerException {
		user();
		return new IFMESecurityManager() {
			private String own(String sUser) throws FMEServerException {
				if (!user().name_.equals(sUser))
					throw new FMEServerException(FMEServerExceptionType.AUTHORIZATION, "Not the tokens of " + user_.name_, null);
				return sUser;
			}

			@Override
			public IFMEUserToken createUserToken(String sName, String sDescription, String sClientAddress, long nExpirationSeconds,
					boolean bRestricted, boolean bEnabled, FMETokenType type) throws FMEServerException {
				user();
				return new StandInServer.Token(sName, sDescription, sClientAddress == null ? "" : sClientAddress, nExpirationSeconds,
						bRestricted, bEnabled, type);
			}

			@Override
			public String addUserToken(String sUser, IFMEUserToken token) throws FMEServerException {
				return server_.addToken(own(sUser), (StandInServer.Token) token);
			}

			@Override
			public IFMEUserToken getUserToken(String sUser, String sName) throws FMEServerException {
				return server_.token(own(sUser), sName);
			}

			@Override
			public void updateUserToken(String sUser, IFMEUserToken token) throws FMEServerException {
				server_.updateToken(own(sUser), (StandInServer.Token) token);
			}

			@Override
			public void disableLoginSessionTokens(String sUser, List<String> prefixes, String sKeepName) throws FMEServerException {
				server_.disableTokens(own(sUser), prefixes, sKeepName);
			}
		};
	}

	@Override
	public IFMEScheduleManager getScheduleManager() {
		return new ScheduleManager();
	}

	@Override
	public IFMETransformationRequest createTransformationRequest(String sSubsection, String sRepository, String sWorkspace) {
		return new TransformationRequest(sSubsection, sRepository, sWorkspace);
	}

	/** A request to run a workspace: what to run and with which parameters and directives. */
	static final class TransformationRequest implements IFMETransformationRequest {
		final String subsection_;
		final String repository_;
		final String workspace_;
		Map<String, String> publishedParameters_ = Collections.emptyMap();
		Map<String, Object> tmDirectives_ = Collections.emptyMap();
		Map<String, String> fmeDirectives_ = Collections.emptyMap();

		TransformationRequest(String sSubsection, String sRepository, String sWorkspace) {
			subsection_ = sSubsection;
			repository_ = sRepository;
			workspace_ = sWorkspace;
		}

		@Override
		public void setPublishedParameters(Map<String, String> params) {
			publishedParameters_ = new HashMap<>(params);
		}

		@Override
		public void setTMDirectives(Map<String, ?> directives) {
			tmDirectives_ = new HashMap<>(directives);
		}

		@Override
		public void setFMEDirectives(Map<String, String> directives) {
			fmeDirectives_ = new HashMap<>(directives);
		}
	}

	/** Runs at start (null: now), then every interval until end (null: never); no interval runs once. */
	static final class IntervalTrigger implements IFMEDateIntervalTrigger {
		final Date start_;
		final Date end_;
		final IntervalUnit unit_;
		final int repeatInterval_;

		IntervalTrigger(Date start, Date end, IntervalUnit unit, int nRepeatInterval) {
			start_ = start == null ? new Date() : start;
			end_ = end;
			unit_ = unit;
			repeatInterval_ = nRepeatInterval;
		}
	}

	/** Runs at the times of a cron expression between start (null: now) and end (null: never). */
	static final class CronTrigger implements IFMETrigger {
		final Date start_;
		final Date end_;
		final String expression_;

		CronTrigger(Date start, Date end, String sExpression) {
			start_ = start == null ? new Date() : start;
			end_ = end;
			expression_ = sExpression;
		}
	}

	/** A task that runs a request when its trigger fires. */
	static final class TaskConfig implements IFMETransformationTaskConfig {
		final String category_;
		final String name_;
		final String description_;
		final IFMETransformationRequest request_;

		TaskConfig(String sCategory, String sName, String sDescription, IFMETransformationRequest request) {
			category_ = sCategory;
			name_ = sName;
			description_ = sDescription;
			request_ = request;
		}
	}

	/** Factories of schedule parts. */
	static final class ScheduleManager implements IFMEScheduleManager {
		@Override
		public IFMETransformationTaskConfig createTransformationTaskConfig(String sCategory, String sName, String sDescription,
				IFMETransformationRequest request) {
			return new TaskConfig(sCategory, sName, sDescription, request);
		}

		@Override
		public IFMETrigger createCronTrigger(Date start, Date end, String sCronExpression) {
			return new CronTrigger(start, end, sCronExpression);
		}

		@Override
		public IFMETrigger createDateIntervalTrigger(Date start) {
			return new IntervalTrigger(start, null, null, 0);
		}

		@Override
		public IFMETrigger createDateIntervalTrigger(Date start, Date end, IFMEDateIntervalTrigger.IntervalUnit unit, int nRepeatInterval) {
			if (unit == null || nRepeatInterval <= 0)
				throw new IllegalArgumentException("A date interval trigger needs a unit and an interval above 0, not " + nRepeatInterval);
			return new IntervalTrigger(start, end, unit, nRepeatInterval);
		}
	}
}
