/*
 * Builds a Tyrus server container that serves only over TLS through a single Grizzly listener.
 * createContainer reads the bind host and the incoming buffer size from the properties map, and an
 * anonymous TyrusServerContainer captures both. Endpoint registrations go to that container's
 * WebSocketEngine together with the context path that start stores. start configures the key
 * store, adds the WebSocket add-on and a static-file handler, and starts the HTTP server before it
 * calls the superclass start. stop runs the same steps in reverse order.
 */
package org.glassfish.tyrus.container.grizzly.server;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.websocket.DeploymentException;
import javax.websocket.server.ServerEndpointConfig;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.tyrus.core.TyrusWebSocketEngine;
import org.glassfish.tyrus.server.TyrusServerContainer;
import org.glassfish.tyrus.spi.ServerContainer;
import org.glassfish.tyrus.spi.ServerContainerFactory;
import org.glassfish.tyrus.spi.WebSocketEngine;

import pl.edu.velvaro.adm.sign.CertificateUtils;
import pl.edu.velvaro.adm.sign.StaticFilesHandler;

/**
 * USOS SIGN's container for Tyrus's Server (registered in META-INF/services): TLS only, on the
 * host given in the property {@link #HOST}, with the key from CertificateUtils; WebSocket
 * endpoints through WebSocketAddOn, and StaticFilesHandler at /js.
 */
public class SecureServerContainer extends ServerContainerFactory {
	/**
	 * Key of the properties entry whose value becomes the listener's bind address.
	 */
	private static final String HOST = "org.glassfish.tyrus.container.grizzly.server.host";
	/**
	 * Grizzly mapping, so StaticFilesHandler receives every request below /js/.
	 */
	private static final String STATIC_FILES_PATH = "/js/*";

	@Override
	public ServerContainer createContainer(final Map<String, Object> properties) {
		final String host = (String) properties.get(HOST);
		// Read from the same map as an Integer, which is null when the entry is absent, and passed
		// unchanged to the engine builder.
		final Integer incomingBufferSize =
				(Integer) properties.get(TyrusWebSocketEngine.INCOMING_BUFFER_SIZE);

		return new TyrusServerContainer((Set<Class<?>>) null) {
			private final WebSocketEngine engine =
					TyrusWebSocketEngine.builder(this).incomingBufferSize(incomingBufferSize).build();
			private HttpServer server;
			private String contextPath;

			@Override
			public void register(final Class<?> endpointClass) throws DeploymentException {
				// Uses the path saved by start; until start has run, contextPath is still null.
				engine.register(endpointClass, contextPath);
			}

			@Override
			public void register(final ServerEndpointConfig serverEndpointConfig)
					throws DeploymentException {
				engine.register(serverEndpointConfig, contextPath);
			}

			@Override
			public WebSocketEngine getWebSocketEngine() {
				return engine;
			}

			@Override
			public void start(final String rootPath, final int port)
					throws IOException, DeploymentException {
				// Saved first, so the add-on created below and any later registrations use the
				// same root path.
				contextPath = rootPath;
				final SSLContextConfigurator sslContext = new SSLContextConfigurator();
				sslContext.setKeyStoreFile(CertificateUtils.getKeystoreFile());
				sslContext.setKeyStorePass(CertificateUtils.KEYSTORE_PASSWORD);
				final NetworkListener listener = new NetworkListener("usos-sign", host, port);
				listener.setSecure(true);
				// The three false flags make the engine run in server mode and neither need nor
				// want client certificates.
				listener.setSSLEngineConfig(new SSLEngineConfigurator(sslContext, false, false, false));
				listener.registerAddOn(new WebSocketAddOn(this, contextPath));
				server = new HttpServer();
				server.addListener(listener);
				server.getServerConfiguration().addHttpHandler(new StaticFilesHandler(), STATIC_FILES_PATH);
				// Grizzly is started first, and the Tyrus superclass start follows it.
				server.start();
				super.start(rootPath, port);
			}

			@Override
			public void stop() {
				super.stop();
				// server is only assigned in start, so stop expects start to have run.
				server.shutdownNow();
			}
		};
	}
}
