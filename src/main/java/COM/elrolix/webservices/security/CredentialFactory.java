/*
 * Converts credentials to and from text of the form type(data), where type is a Types constant
 * name and data is the credential's own serialized form. deserialize parses the wrapper and hands
 * the data to the matching subclass, and serialize picks the type by runtime class.
 */
package COM.elrolix.webservices.security;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CredentialFactory {

    public enum Types {
	basic, sso, token
    };

    /**
     * The match is greedy up to the closing parenthesis at the end: "basic(bob:pw)" gives type
     * "basic" and data "bob:pw", and "token(a(b))" keeps data "a(b)".
     */
    private static final Pattern kRegEx_SerializerThingy = Pattern.compile("^(\\w+)\\((.*)\\)$");

    public static Credential deserialize(String string) {
	Matcher m = kRegEx_SerializerThingy.matcher(string);
	Credential credential;
	if (m.find()) {
	    String sCredentialType = m.group(1);
	    String sData = m.group(2);

	    try {
		Types type = Types.valueOf(sCredentialType);
		switch (type) {
		    case basic:
			credential =  BasicCredential.deserialize(sData);
			break;
		    case sso:
			credential =  SingleSignOnCredential.deserialize(sData);
			break;
		    case token:
			credential =  TokenCredential.deserialize(sData);
			break;
		    default:
			throw new RuntimeException(MessageFormat.format("Cannot deserialize credential type \"{0}\", there is no enum handler", type));
		}
	    } catch (IllegalArgumentException e) {
		// valueOf throws for a name not in Types, e.g. "Basic", since the match is case-sensitive.
		throw new IllegalArgumentException(MessageFormat.format("Unrecognized credential type \"{0}\"", sCredentialType));
	    }
	} else {
	    throw new IllegalArgumentException("Authorization could not be deserialized as it does not conform to the correct syntax");
	}
	return credential;
    }

    public static String serialize(Credential credential) {
	Types type;
	if(credential instanceof BasicCredential) {
	    type = Types.basic;
	} else if (credential instanceof SingleSignOnCredential) {
	    type = Types.sso;
	} else if (credential instanceof TokenCredential) {
	    type = Types.token;
	} else {
	    throw new UnsupportedOperationException(MessageFormat.format("Cannot serialize credential of type \"{0}\", there is no handler", credential.getClass()));
	}
	return type + "(" + credential.serialize() + ")";
    }
}
