package COM.elrolix.webservices.security;

import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Credential implementation which holds a fme server token
 */
public class TokenCredential implements Credential, Serializable {

   private static final long serialVersionUID = 2467800943112084812L;

   // The username the token is associated with
   private final String username_;

   // The fme server token
   private final String token_;

   // Neeed the client address to create the connection info
   private final String clientAddress_;

   // Display name of the token, may be null
   private final String tokenName_;

   /**
    * Create a credential with a token without a defined name.
    * @param username - transformer runtime user associated with the api key
    * @param token - FME Server token
    * @param clientAddress - ip address
    */
   public TokenCredential(final String username, final String token, final String clientAddress){
      username_ = username;
      token_ = token;
      clientAddress_ = clientAddress;
      tokenName_ = null; //We are using the generic token Credential with no defined token name
   }

   /**
    * Create a credential with a token with a defined name.
    * @param username - transformer runtime user associated with the api key
    * @param token -FME Server token
    * @param clientAddress - ip address
    * @param tokenName - the token credential name which can be used to display to end users
    */
   public TokenCredential(final String username, final String token, final String clientAddress, final String tokenName){
      // The token name stays out of equals, hashCode and serialize, so it is lost on a round trip.
      username_ = username;
      token_ = token;
      clientAddress_ = clientAddress;
      tokenName_ = tokenName;
   }

   public String username() {
      return username_;
   }

   /**
    * The token, not the user name, is the principal.
    */
   public String principal() {
      return token();
   }

   public IFMEServerConnectionInfo createConnectionInfo(final IFMEServerSession session, final String host, final int port) {
      final Map<String,String> directives = new HashMap<String,String>();
      // The client address goes to the server as a directive next to the token.
      directives.put("CLIENT_ADDRESS", clientAddress_);
      return session.createServerConnectionInfo(host, port, token_, directives);
   }

   /**
    * @return the fme server token
    */
   public String token() {
      return token_;
   }

   public String tokenName(){
      return tokenName_;
   }

   /**
    * Hashes user name, token and address to match equals; the token name is left out of both.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + hashCode(username_);
      result = prime * result + hashCode(token_);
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

      final TokenCredential o = (TokenCredential) other;
      return equals(username_, o.username_)
               && equals(token_, o.token_)
               && equals(clientAddress_, o.clientAddress_);
   }

   private static <T> boolean equals(final T o1, final T o2) {
      return o1 == null ? o1 == o2 : o1.equals(o2);
   }

   @Override
   public String toString() {
      return username_ == null ? "" : username_;
   }

   //Serialization
   public static Credential deserialize(final String sData) {
         final String[] vsFields = sData.split(":", 3);
         // Expects "username:token:clientAddress"; the address keeps its colons (IPv6), a colon
         // inside the other fields shifts the rest, and fewer than three fields throws
         // ArrayIndexOutOfBoundsException.
         return new TokenCredential(vsFields[0], vsFields[1], vsFields[2]);
   }

   public String serialize() {
      // Null fields are written as the text "null" and come back as that string, not as null.
      return username_ + ':' + token_ + ':' + clientAddress_;
   }
}
