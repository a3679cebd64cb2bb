/*
 * Supplies sockets to HttpClient's scheme layer, with TLS from one SSLContext whose only trust
 * manager is SelfSignedTrustManager, so that class judges server chains. createSocket() gives an
 * unconnected socket, which connectSocket binds, connects and gives a read timeout. The
 * four-argument createSocket instead layers TLS over a socket that is already open.
 */
package COM.elrolix.web.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The self signed socket factory.
 */
public class SelfSignedSSLSocketFactory
    implements SocketFactory, LayeredSocketFactory
{
  private final SSLContext sslctx_;
  
  public SelfSignedSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException
  {
    sslctx_ = SSLContext.getInstance("SSL");
    // With null key managers no client certificate is offered. The trust manager gets a null key
    // store, so its factory uses the platform's default trust store for the chains it delegates.
    sslctx_.init(null, new TrustManager[] {new SelfSignedTrustManager(null)}, null);
  }
  
  /* (non-Javadoc)
   * @see org.apache.http.conn.scheme.LayeredSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
   */
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
      UnknownHostException
  {
    return sslctx_.getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  /* (non-Javadoc)
   * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket, java.lang.String, int, java.net.InetAddress, int, org.apache.http.params.HttpParams)
   */
  public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
      HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException
  {
    final InetSocketAddress remote = new InetSocketAddress(host, port);
    // A socket passed in is reused only if it is already an SSLSocket; any other socket, or null,
    // is set aside and a fresh unconnected one comes from the context.
    final SSLSocket sslsock = (SSLSocket) (sock instanceof SSLSocket ? sock : createSocket());
    
    // Binding needs both a local address and a positive port, so a local port of zero skips the
    // bind and lets the system choose.
    if(localAddress != null && localPort > 0)
    {
      InetSocketAddress local = new InetSocketAddress(localAddress, (localPort < 0 ? 0 : localPort));
      sslsock.bind(local);
    }
    
    // Both timeouts come from the HttpParams in milliseconds, where zero means no limit.
    sslsock.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
    sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
    
    return sslsock;
  }

  /* (non-Javadoc)
   * @see org.apache.http.conn.scheme.SocketFactory#createSocket()
   */
  public Socket createSocket() throws IOException
  {
    return sslctx_.getSocketFactory().createSocket();
  }

  /* (non-Javadoc)
   * @see org.apache.http.conn.scheme.SocketFactory#isSecure(java.net.Socket)
   */
  public boolean isSecure(Socket sock) throws IllegalArgumentException
  {
    return true;
  }
}
