/*
 * Accepts a server chain of exactly one certificate whose subject equals its issuer, if it
 * verifies against its own public key and is within its validity dates. Every other server chain,
 * and every client chain, goes to the first trust manager from the platform's default factory.
 * Each server check with a non-null chain logs that chain at INFO, then a warning.
 */
package COM.elrolix.web.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This trustmanager allows self-signed certificates (a single-certificate chain whose certificate
 * names itself as issuer and is signed by its own key is only checked for its validity period;
 * every other chain gets the default checks)
 */
public class SelfSignedTrustManager implements X509TrustManager
{
  private final X509TrustManager core;
  
  public SelfSignedTrustManager(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException
  {
    // The key store handed to init picks the trusted roots; a null store makes the factory fall
    // back to the platform's default trust store.
    TrustManagerFactory tmfact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmfact.init(ks);
    TrustManager[] tms = tmfact.getTrustManagers();
    
    if(tms.length == 0)
      throw new NoSuchAlgorithmException("No trust managers");
    
    // Only the first manager is kept, and the cast throws ClassCastException if it is not an
    // X509TrustManager.
    core = (X509TrustManager) tms[0];    
  }
  
  /* (non-Javadoc)
   * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
   */
  public void checkClientTrusted(X509Certificate[] chain, String sAuthType) throws CertificateException
  {
    core.checkClientTrusted(chain, sAuthType);
  }

  /* (non-Javadoc)
   * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
   */
  public void checkServerTrusted(X509Certificate[] chain, String sAuthType) throws CertificateException
  {
    final Logger logger = Logger.getLogger(SelfSignedTrustManager.class.getName());

    if(chain != null)
    {
      // One INFO entry lists every certificate in the chain, numbered from 1.
      StringBuffer sb = new StringBuffer("Server certificate chain received:\r\n");
      for(int i = 0; i < chain.length; i++)
      {
        sb.append("Certificate #" + (i + 1) + ":\r\n");
        sb.append(chain[i].toString());
        sb.append("\r\n\r\n");
      }
      logger.log(Level.INFO, sb.toString());
      logger
          .log(
            Level.WARNING,
            "Certificates are not being thoroughly checked for validity, this is because the " +
            "system is currently allowing self-signed certificates.  For maximum security restrictions, " +
            "please check your configuration settings.");
    }
    
    // The self-signed path needs a length of exactly one. For example, a two-certificate chain
    // whose leaf names itself as issuer still goes to the default checks, as does a null chain.
    if(chain != null && chain.length == 1 && chain[0].getSubjectX500Principal().equals(chain[0].getIssuerX500Principal()))
    {
      try
      {
        // verify throws when the signature does not match the certificate's own key. That failure
        // is rewrapped as CertificateException, the only checked type the interface allows.
        chain[0].verify(chain[0].getPublicKey());
      } catch(GeneralSecurityException e)
      {
        throw new CertificateException("Certificate is not signed by its own key", e);
      }
      // checkValidity tests against the current time and throws a CertificateException subclass if
      // the certificate is expired or not yet valid. The auth type is not consulted on this path.
      chain[0].checkValidity();
    }
    else
      core.checkServerTrusted(chain, sAuthType);
  }

  /* (non-Javadoc)
   * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
   */
  public X509Certificate[] getAcceptedIssuers()
  {
    return core.getAcceptedIssuers();
  }
  
}
