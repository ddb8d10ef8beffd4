/*
 * Creates TLS sockets for the Apache HTTP client from its own SSLContext, whose trust managers are
 * built from the key store given to the constructor. connectSocket opens a connection, optionally
 * binding a local address, and applies the connect and read timeouts from HttpParams. It then
 * checks the host name with the browser-compatible verifier. The layered createSocket wraps an
 * existing socket and verifies it in the same way.
 */
package com.lanretro.enterprise.mobile.security.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

/**
 * Trust SSL Socket Factory
 * 
 */
public class TrustAllSocketFactory extends SSLSocketFactory implements LayeredSocketFactory, SocketFactory {
	/**
	 * Set once by the constructor and read by both createSocket methods.
	 */
	private SSLContext sslContext = null;

	/**
	 * Constructs a new factory&#46;
	 * 
	 * @param keyStore
	 *            key store to be used
	 * @throws KeyStoreException
	 *             thrown on key store error
	 * @throws UnrecoverableKeyException
	 *             thrown on unrecoverable key error
	 * @throws NoSuchAlgorithmException
	 *             thrown if TLS is not available
	 * @throws KeyManagementException
	 *             thrown on key management error
	 */
	public TrustAllSocketFactory(final KeyStore keyStore) throws KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		
		super(keyStore);
		// A separate TLS context is built here rather than using the parent's. Null key managers
		// mean no client certificate is offered, and null randomness selects the default source.
		SSLContext theSslContext = SSLContext.getInstance("TLS");
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		theSslContext.init(null, trustManagerFactory.getTrustManagers(), null);
		sslContext = theSslContext;
		setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	@Override
	public Socket connectSocket(final Socket socketParameter, final String host, final int port,
			final InetAddress localAddress, final int localPort, final HttpParams params) throws IOException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		SSLSocket socket = (SSLSocket) socketParameter;

		if (socket == null) {
			socket = (SSLSocket) createSocket();
		}

		// A local bind happens only when an address or a positive port is given. A negative port
		// becomes 0, letting the system pick one, so an address with port -1 binds to that address
		// on an ephemeral port.
		if ((localAddress != null) || (localPort > 0)) {
			int bindPort = localPort;
			if (bindPort < 0) {
				bindPort = 0;
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, bindPort);
			socket.bind(isa);
		}

		socket.connect(remoteAddress, connTimeout);
		socket.setSoTimeout(soTimeout);
		
		try {
			// If host verification fails, the socket is closed before the IOException is rethrown,
			// so the caller never receives an unverified connected socket.
			getHostnameVerifier().verify(host, socket);
		} catch (IOException iox) {
			// close the socket and re-throw the exception
			try {
				socket.close();
			} catch (Exception x) {
				PolicyLog.logDebug(x.getMessage());
			}
			throw iox;
		}

		return socket;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(final Socket sock, final String host, final int port, final boolean autoClose)
			throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(sock, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj != null) && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		// A fixed class hash keeps hashCode consistent with equals, which treats every instance of
		// this exact class as equal.
		return TrustAllSocketFactory.class.hashCode();
	}

	@Override
	public boolean isSecure(final Socket socket) {
		return true;
	}
}
