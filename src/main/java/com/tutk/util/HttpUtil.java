/*
 * Builds Apache HttpClient instances for HTTPS; both public getters go through buildClient.
 * buildClient loads the certcloud raw resource into a KeyStore and uses it as both client key
 * material and trust anchors. It installs TlsSocketFactory, which opens the TLS socket and checks
 * the host name, and a port resolver for port-less https hosts. Any failure, including a port that
 * is not a number, comes out as IllegalStateException.
 */
package com.tutk.util;

import android.content.Context;

import com.tutk.application.MyApplication;
import com.tutk.sample.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * HTTPS clients for the cloud server. TLS trusts (and presents) the certcloud key store, as
 * UpdateInfoService.initKey reads it; a port-less https URL goes to MyApplication.getNetworkPort().
 */
public class HttpUtil {

	/**
	 * Opens the key store and also unlocks its keys.
	 */
	private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";

	public HttpClient getCustomClient(Context context) {
		return buildClient(context);
	}

	public HttpClient getAlarmCustomClient(Context context) {
		return buildClient(context);
	}

	private HttpClient buildClient(Context context) {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream inputStream = context.getResources().openRawResource(R.raw.certcloud);
			// The stream is closed even when load throws.
			try {
				keyStore.load(inputStream, KEYSTORE_PASSWORD.toCharArray());
			} finally {
				inputStream.close();
			}
			// A null strategy trusts only certificates that chain to entries in this store.
			SSLContext sslContext = SSLContexts.custom()
					.loadKeyMaterial(keyStore, KEYSTORE_PASSWORD.toCharArray())
					.loadTrustMaterial(keyStore, null)
					.build();
			// The port is read once per client. A value that is not a number throws here and is
			// wrapped below.
			final int httpsPort = Integer.parseInt(((MyApplication) context.getApplicationContext()).getNetworkPort());
			return HttpClients.custom()
					.setSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()))
					.setSchemePortResolver(new DefaultSchemePortResolver() {
						@Override
						public int resolve(HttpHost host) throws UnsupportedSchemeException {
							if (host.getPort() <= 0 && "https".equalsIgnoreCase(host.getSchemeName())) {
								return httpsPort;
							}
							return super.resolve(host);
						}
					})
					.build();
		} catch (Exception e) {
			// Callers get an unchecked exception instead of a null client.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * TLS sockets with the host name checked against the certificate. httpclient's own
	 * SSLConnectionSocketFactory is not used: it needs org.apache.http.conn.ssl classes that
	 * android.jar also carries in an older, incompatible form.
	 */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		private final SSLSocketFactory factory;

		TlsSocketFactory(SSLSocketFactory factory) {
			this.factory = factory;
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			// An unconnected socket from the TLS factory.
			return factory.createSocket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			// Binds when a local address is given, connects with the timeout, then layers TLS over
			// the socket.
			if (socket == null) {
				socket = createSocket(context);
			}
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			// The host name, not the IP, is passed, so the certificate check uses the name.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// A socket that is already TLS is reused; otherwise TLS is layered over it, and
			// closing the TLS socket closes the plain one.
			SSLSocket sslSocket = socket instanceof SSLSocket ? (SSLSocket) socket
					: (SSLSocket) factory.createSocket(socket, target, port, true);
			SSLParameters parameters = sslSocket.getSSLParameters();
			// The handshake fails when the certificate does not match the target host name.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(parameters);
			// The explicit handshake makes TLS errors surface here, before any request is written.
			sslSocket.startHandshake();
			return sslSocket;
		}
	}
}
