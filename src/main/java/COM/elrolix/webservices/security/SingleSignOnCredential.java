package COM.elrolix.webservices.security;

import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Credential which holds enough information to recreate the connection with the FME Server
 * after SSO auth data is provided by the client
 */
public class SingleSignOnCredential implements Credential, Serializable {

   private static final long serialVersionUID = -71501638210289662L;

   // We need the client address to recreate the IFMEServerConnectionInfo
   private final String clientAddress_;

   // Not serialized; cleared once taken by takeAuthData()
   private transient String authData_;

   /**
    * Starts with no auth data; it must be supplied through setAuthData before
    * createConnectionInfo, or the SSO directive is null.
    */
   public SingleSignOnCredential(final String clientAddress) {
      clientAddress_ = clientAddress;
      authData_ = null;
   }

   /**
    * Used only by deserialize, which restores auth data along with the address.
    */
   private SingleSignOnCredential(final String sClientAddress, final String sAuthData) {
      clientAddress_ = sClientAddress;
      authData_ = sAuthData;
   }

   /**
    * The client address doubles as the user name, so two credentials from the same address compare
    * equal.
    */
   public String username() {
      return clientAddress_;
   }

   public String principal() {
      return username();
   }

   public void setAuthData(final String authData) {
      authData_ = authData;
   }

   /**
    * Returns the auth data once and clears it; a second call returns null until setAuthData is
    * called again.
    */
   public String takeAuthData() {
      final String authData = authData_;
      authData_ = null;
      return authData;
   }

   public IFMEServerConnectionInfo createConnectionInfo(final IFMEServerSession session, final String host, final int port) {
      final Map<String,String> directives = new HashMap<String,String>();
      // Taking the auth data here means each credential builds one SSO connection; a second call
      // sends a null directive.
      directives.put("SSO_AUTH_DATA", takeAuthData());
      return session.createServerConnectionInfo(host, port, directives);
   }

   /**
    * Hashes only the address, matching equals, so auth data never affects identity.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + hashCode(clientAddress_);
      return result;
   }

   private static int hashCode(final Object o) {
      return o == null ? 0 : o.hashCode();
   }

   @Override
   public boolean equals(final Object other) {
      if (other == this) {
         return true;
      }

      if (other == null) {
         return false;
      }

      if (getClass() != other.getClass()) {
         return false;
      }

      final SingleSignOnCredential o = (SingleSignOnCredential) other;
      return equals(clientAddress_, o.clientAddress_);
   }

   private static <T> boolean equals(final T o1, final T o2) {
      return o1 == null ? o1 == o2 : o1.equals(o2);
   }

   @Override
   public String toString() {
      return clientAddress_ == null ? "" : clientAddress_;
   }

   //Serialization

   public static Credential deserialize(final String sData) {
       // Expects "address:authData"; split at the last colon, since an IPv6 address holds colons
       // and auth data may be empty. A string without a colon throws StringIndexOutOfBoundsException.
       final int nSep = sData.lastIndexOf(':');
         return new SingleSignOnCredential(sData.substring(0, nSep), sData.substring(nSep + 1));
   }

   public String serialize() {
      // A null auth data is written as the text "null" and read back as that string.
      return clientAddress_ + ':' + authData_;
   }
}
