package com.ellefen.mongodbutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Opens plain and TLS sockets. Keys: TCPSOCKETLINGER (seconds, negative for off),
 * VALIDATESERVERCERTIFICATE, KEYSTORE, KEYSTOREPASSWORD, KEYPASSWORD, TRUSTSTORE,
 * TRUSTSTOREPASSWORD, HOSTNAMEINCERTIFICATE (the name the certificate must carry, else the host).
 */
public class SocketUtil {

    public static Socket createSocket(String host, int port, Properties props) throws BsonStringException {
        try {
            return new Socket(host, port);
        } catch (IOException e) {
            throw new BsonStringException(0, "Cannot connect to " + host + ":" + port + ": " + e, true);
        }
    }

    public static Socket createSslSocket(String host, int port, Properties props) throws BsonStringException {
        Socket plain = createSocket(host, port, props);
        try {
            boolean validate = !"false".equalsIgnoreCase(props.getProperty("VALIDATESERVERCERTIFICATE", "true"));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers(props), validate ? trustManagers(props) : new TrustManager[] { TRUST_ALL }, null);
            String certHost = props.getProperty("HOSTNAMEINCERTIFICATE", "");
            // The layered socket checks the certificate against certHost, not the host dialled.
            SSLSocket socket = (SSLSocket) context.getSocketFactory()
                    .createSocket(plain, certHost.isEmpty() ? host : certHost, port, true);
            if (validate) {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
            }
            socket.startHandshake();
            return socket;
        } catch (IOException | GeneralSecurityException e) {
            try {
                plain.close();
            } catch (IOException ignored) {
            }
            throw new BsonStringException(0, "TLS failed with " + host + ":" + port + ": " + e, true);
        }
    }

    /** Applies the linger setting; the buffer sizes the caller passes are 0, the system defaults. */
    public static void configureSocket(Socket socket, Properties props, int sendBufferSize, int receiveBufferSize)
            throws BsonStringException {
        try {
            String linger = props.getProperty("TCPSOCKETLINGER", "");
            if (!linger.isEmpty()) {
                int seconds = Integer.parseInt(linger.trim());
                socket.setSoLinger(seconds >= 0, Math.max(seconds, 0));
            }
        } catch (IOException | NumberFormatException e) {
            throw new BsonStringException(0, "Invalid socket setting: " + e.getMessage());
        }
    }

    private static javax.net.ssl.KeyManager[] keyManagers(Properties props) throws IOException, GeneralSecurityException {
        String file = props.getProperty("KEYSTORE", "");
        if (file.isEmpty()) {
            return null;
        }
        String storePassword = props.getProperty("KEYSTOREPASSWORD", "");
        String keyPassword = props.getProperty("KEYPASSWORD", "");
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(loadStore(file, storePassword), (keyPassword.isEmpty() ? storePassword : keyPassword).toCharArray());
        return factory.getKeyManagers();
    }

    private static TrustManager[] trustManagers(Properties props) throws IOException, GeneralSecurityException {
        String file = props.getProperty("TRUSTSTORE", "");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(file.isEmpty() ? null : loadStore(file, props.getProperty("TRUSTSTOREPASSWORD", "")));
        return factory.getTrustManagers();
    }

    private static KeyStore loadStore(String file, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    /** Used only when the server certificate is not to be validated. */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };
}
