/*
 * Stand-in for the job server's client API, which can't be had: the in-process, in-memory server
 * behind the stand-in sessions. Nothing connects anywhere. Its data (host and port, users,
 * repositories and workspaces, services) comes from the properties file standin-server.properties
 * beside this class on the class path, or from the file the system property
 * fmeserver.standin.data names. Tokens live here, so every session sees the same ones.
 */
package COM.elrolix.fmeserver.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;

/** The job server's data and rules, shared by all stand-in sessions of the JVM. */
public final class StandInServer {

	/** System property: path of a properties file that replaces the shipped data. */
	public static final String kDataProperty = "fmeserver.standin.data";
	private static final String kDataResource = "standin-server.properties";

	private static StandInServer instance_;

	/** The server, its data loaded on first use. */
	public static synchronized StandInServer get() {
		if (instance_ == null)
			instance_ = new StandInServer(load());
		return instance_;
	}

	private static Properties load() {
		final Properties props = new Properties();
		final String sFile = System.getProperty(kDataProperty);
		try (InputStream in = sFile != null ? new FileInputStream(sFile) : StandInServer.class.getResourceAsStream(kDataResource)) {
			if (in == null)
				throw new IllegalStateException("No " + kDataResource + " on the class path");
			props.load(in);
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot read the stand-in server's data " + sFile, ex);
		}
		return props;
	}

	/** A user account. */
	static final class User {
		final String name_;
		final String password_;
		final UUID id_;
		final boolean expired_;
		final boolean mustChange_;
		final boolean authorized_;
		final Map<String, Token> tokens_ = new LinkedHashMap<>();

		User(String sName, Properties props) {
			final String sPrefix = "user." + sName + '.';
			final String sId = props.getProperty(sPrefix + "id");
			final List<String> flags = list(props.getProperty(sPrefix + "flags"));
			name_ = sName;
			password_ = props.getProperty(sPrefix + "password");
			id_ = sId != null ? UUID.fromString(sId) : UUID.nameUUIDFromBytes(sName.getBytes(StandardCharsets.UTF_8));
			expired_ = flags.contains("expired");
			mustChange_ = flags.contains("mustchange");
			authorized_ = !flags.contains("unauthorized");
		}
	}

	/** A user's token; its secret value is given when it is added to the user. */
	static final class Token implements IFMEUserToken {
		final String name_;
		final String description_;
		final String clientAddress_;
		final boolean restricted_;
		final FMETokenType type_;
		User user_;
		String value_;
		private volatile Date expiry_;
		private volatile boolean enabled_;

		Token(String sName, String sDescription, String sClientAddress, long nExpirationSeconds, boolean bRestricted,
				boolean bEnabled, FMETokenType type) {
			name_ = sName;
			description_ = sDescription;
			clientAddress_ = sClientAddress;
			restricted_ = bRestricted;
			type_ = type;
			enabled_ = bEnabled;
			setExpirationTimeout(nExpirationSeconds);
		}

		@Override
		public Date getExpirationDate() {
			return new Date(expiry_.getTime());
		}

		@Override
		public void setExpirationTimeout(long nSeconds) {
			expiry_ = new Date(System.currentTimeMillis() + nSeconds * 1000L);
		}

		@Override
		public void setIsEnabled(boolean bEnabled) {
			enabled_ = bEnabled;
		}

		boolean isLive() {
			return enabled_ && new Date().before(expiry_);
		}
	}

	/** A property with its attributes (e.g. gui, fme_global_id). */
	static final class Property implements IFMEProperty {
		final String name_;
		String value_;
		final Map<String, String> attributes_ = new HashMap<>();

		Property(String sName) {
			name_ = sName;
		}

		@Override
		public String getName() {
			return name_;
		}

		@Override
		public String getValue() {
			return value_;
		}

		@Override
		public String getAttribute(String sName) {
			return attributes_.get(sName);
		}
	}

	/** A workspace or a service: a name, published parameters and properties by category. */
	static final class Item implements IFMEWorkspace, IFMEService, IFMEPropertyAccessor {
		final String name_;
		final List<IFMEParameter> parameters_ = new ArrayList<>();
		final Map<String, Map<String, Property>> categories_ = new LinkedHashMap<>();

		/** Reads the keys under sPrefix: name, parameters, property.category.name[@attribute]. */
		Item(String sPrefix, Properties props) {
			name_ = props.getProperty(sPrefix + "name");
			for (String sParam : list(props.getProperty(sPrefix + "parameters")))
				parameters_.add(() -> sParam);
			for (String sKey : new TreeSet<>(props.stringPropertyNames())) {
				if (!sKey.startsWith(sPrefix + "property."))
					continue;
				final String sRest = sKey.substring(sPrefix.length() + "property.".length());
				final int nDot = sRest.indexOf('.');
				final int nAt = sRest.indexOf('@', nDot);
				final String sName = sRest.substring(nDot + 1, nAt < 0 ? sRest.length() : nAt);
				final Property prop = categories_.computeIfAbsent(sRest.substring(0, nDot), c -> new LinkedHashMap<>())
						.computeIfAbsent(sName, Property::new);
				if (nAt < 0)
					prop.value_ = props.getProperty(sKey);
				else
					prop.attributes_.put(sRest.substring(nAt + 1), props.getProperty(sKey));
			}
		}

		@Override
		public String getName() {
			return name_;
		}

		@Override
		public Collection<? extends IFMEParameter> getParameters() {
			return Collections.unmodifiableList(parameters_);
		}

		@Override
		public IFMEPropertyAccessor getPropertyAccessor() {
			return this;
		}

		@Override
		public Set<String> getAllPropertyNames(String sCategory) {
			final Map<String, Property> props = categories_.get(sCategory);
			return props == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(props.keySet());
		}

		@Override
		public String getProperty(String sCategory, String sName) {
			final Map<String, Property> props = categories_.get(sCategory);
			final Property prop = props == null ? null : props.get(sName);
			return prop == null ? null : prop.value_;
		}

		/** A null category gives the properties of all categories. */
		@Override
		public Collection<? extends IFMEProperty> getAllPropertyObjects(String sCategory) {
			final List<Property> list = new ArrayList<>();
			for (Map.Entry<String, Map<String, Property>> ent : categories_.entrySet())
				if (sCategory == null || sCategory.equals(ent.getKey()))
					list.addAll(ent.getValue().values());
			return list;
		}
	}

	private final String host_;
	private final int port_;
	private final Map<String, User> users_ = new HashMap<>();
	private final Map<String, User> ssoUsers_ = new HashMap<>();
	private final Map<String, Map<String, Item>> repositories_ = new HashMap<>();
	private final Map<String, Item> services_ = new HashMap<>();
	/** All users' added tokens by secret value. */
	private final Map<String, Token> tokens_ = new HashMap<>();
	private final SecureRandom random_ = new SecureRandom();

	private StandInServer(Properties props) {
		host_ = props.getProperty("server.host");
		port_ = Integer.parseInt(props.getProperty("server.port"));
		for (String sKey : props.stringPropertyNames()) {
			final String[] parts = sKey.split("\\.");
			if (parts.length == 3 && parts[0].equals("user") && parts[2].equals("password")) {
				final User user = new User(parts[1], props);
				users_.put(user.name_, user);
				final String sSso = props.getProperty("user." + user.name_ + ".sso");
				if (sSso != null)
					ssoUsers_.put(sSso, user);
			} else if (parts.length == 3 && parts[0].equals("workspace") && parts[2].equals("name")) {
				final String sPrefix = "workspace." + parts[1] + '.';
				final Item ws = new Item(sPrefix, props);
				repositories_.computeIfAbsent(props.getProperty(sPrefix + "repository"), r -> new HashMap<>()).put(ws.name_, ws);
			} else if (parts.length == 3 && parts[0].equals("service") && parts[2].equals("name")) {
				final Item svc = new Item("service." + parts[1] + '.', props);
				services_.put(svc.name_, svc);
			}
		}
	}

	private static List<String> list(String sValue) {
		final List<String> list = new ArrayList<>();
		if (sValue != null)
			for (String s : sValue.split(","))
				if (!s.trim().isEmpty())
					list.add(s.trim());
		return list;
	}

	public String host() {
		return host_;
	}

	public int port() {
		return port_;
	}

	/** The service of that name, or null. */
	public IFMEService getService(String sName) {
		return services_.get(sName);
	}

	/** The workspaces of a repository by name, or null for an unknown repository. */
	Map<String, Item> repository(String sName) {
		return repositories_.get(sName);
	}

	/** Logs in with the connection info: the user, or the typed failure. */
	synchronized User login(StandInSession.Info info) throws FMEServerException {
		if (info.host_ != null && !(info.host_.equalsIgnoreCase(host_) && info.port_ == port_))
			throw new FMEServerException(FMEServerExceptionType.GENERAL, "No job server at " + info.host_ + ':' + info.port_, null);
		final User user;
		switch (info.kind_) {
		case PASSWORD:
			user = users_.get(info.user_);
			if (user == null || !user.password_.equals(info.password_))
				throw new FMEServerException(FMEServerExceptionType.AUTHENTICATION, "Invalid user name or password", null);
			if (user.expired_)
				throw new FMEServerException(FMEServerExceptionType.AUTHENTICATION, "Password expired",
						new FMEServerPasswordExpiredException("The password of " + user.name_ + " has expired"));
			if (user.mustChange_)
				throw new FMEServerException(FMEServerExceptionType.AUTHENTICATION, "Password change needed",
						new FMEServerPasswordChangeNeededException("The password of " + user.name_ + " must be changed"));
			break;
		case TOKEN:
			final Token token = tokens_.get(info.token_);
			if (token == null || !token.isLive())
				throw new FMEServerException(FMEServerExceptionType.AUTHENTICATION, "Invalid, disabled or expired token", null);
			if (token.restricted_ && !token.clientAddress_.isEmpty()
					&& !token.clientAddress_.equals(info.directives_.get("CLIENT_ADDRESS")))
				throw new FMEServerException(FMEServerExceptionType.AUTHENTICATION, "Token not valid from this address", null);
			user = token.user_;
			break;
		default:
			final String sData = info.directives_.get("SSO_AUTH_DATA");
			user = sData == null ? null : ssoUsers_.get(sData);
			if (user == null)
				throw new FMEServerException(FMEServerExceptionType.AUTHENTICATION, "Single sign-on data not recognised", null);
		}
		if (!user.authorized_)
			throw new FMEServerException(FMEServerExceptionType.AUTHORIZATION, user.name_ + " may not use the job server", null);
		return user;
	}

	private User user(String sName) throws FMEServerException {
		final User user = users_.get(sName);
		if (user == null)
			throw new FMEServerException(FMEServerExceptionType.GENERAL, "No user " + sName, null);
		return user;
	}

	/** Saves the token for the user and gives its secret value: 40 word characters. */
	synchronized String addToken(String sUser, Token token) throws FMEServerException {
		final User user = user(sUser);
		if (token.value_ != null || user.tokens_.containsKey(token.name_))
			throw new FMEServerException(FMEServerExceptionType.GENERAL, "Token " + token.name_ + " already exists", null);
		final byte[] bytes = new byte[20];
		random_.nextBytes(bytes);
		final StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		token.user_ = user;
		token.value_ = sb.toString();
		user.tokens_.put(token.name_, token);
		tokens_.put(token.value_, token);
		return token.value_;
	}

	synchronized Token token(String sUser, String sName) throws FMEServerException {
		return user(sUser).tokens_.get(sName);
	}

	/** Stores the token's state under its name; the user must have a token of that name. */
	synchronized void updateToken(String sUser, Token token) throws FMEServerException {
		final Token saved = user(sUser).tokens_.get(token.name_);
		if (saved == null)
			throw new FMEServerException(FMEServerExceptionType.GENERAL, "No token " + token.name_ + " of " + sUser, null);
		saved.expiry_ = token.expiry_;
		saved.enabled_ = token.enabled_;
	}

	/** Disables the user's tokens whose names start with one of the prefixes, except sKeepName. */
	synchronized void disableTokens(String sUser, List<String> prefixes, String sKeepName) throws FMEServerException {
		for (Token token : user(sUser).tokens_.values())
			for (String sPrefix : prefixes)
				if (token.name_.startsWith(sPrefix) && !token.name_.equals(sKeepName)) {
					token.enabled_ = false;
					token.expiry_ = new Date();
				}
	}
}
