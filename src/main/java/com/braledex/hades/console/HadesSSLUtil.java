/*
 * Creates one cached set of TLS objects from a JKS keystore: a server socket factory and a server
 * context that present the keystore's keys, plus a client context built with default managers. The
 * class is also an X509TrustManager whose checks both go to the JVM's default trust manager, and
 * fresh instances of it serve as the trust manager of the server-side contexts. getInstance is
 * synchronized and keeps the first result, so later calls ignore their keystore and password
 * arguments.
 */
package com.braledex.hades.console;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

public class HadesSSLUtil implements X509TrustManager {
    
    
    // Private Instance Variables
    private SSLContext serverContext;
    private SSLContext clientContext;
    
    /**
     * Each check builds a new default trust manager through getSystemTrustManager.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { getSystemTrustManager().checkClientTrusted(chain, authType); }
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { getSystemTrustManager().checkServerTrusted(chain, authType); }

    // Chains are checked by the JVM's default trust manager, against its trusted certificates.
    private static X509TrustManager getSystemTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // With a null KeyStore the factory loads the JVM's default trusted certificates, and
            // the first manager it returns is cast to X509TrustManager.
            return (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }

    private SSLServerSocketFactory sslFactory = null;

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    public SSLServerSocketFactory getSSLSocketFactory() {
        return sslFactory;
    }

    public SSLContext getServerContext() {
        return serverContext;
    }

    public SSLContext getClientContext() {
        return clientContext;
    }

    private static HadesSSLUtil instance = null;

    public synchronized static HadesSSLUtil getInstance(String keystore, String keystorepass) throws Exception {
        if (instance == null) {
            instance = new HadesSSLUtil();
            
            // Security.addProvider places each provider at the end of the preference list and does
            // nothing if one with the same name is already installed.
            Security.addProvider(new BouncyCastleJsseProvider());
            Security.addProvider(new BouncyCastleProvider());
            
            char[] passphrase = keystorepass.toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            FileInputStream fis = new FileInputStream(keystore);
            ks.load(fis, passphrase);
            fis.close();
            
            KeyManagerFactory kmf = null;
            try {
                KeyManagerFactory.getInstance("SunX509"); 
            } catch (Exception e) {}
            if (kmf == null) kmf = KeyManagerFactory.getInstance("X509");
            
            // The keystore password also serves as the password of the private keys.
            kmf.init(ks, passphrase);
            
            // init ssl server socket factory
            SSLContext sc = SSLContext.getInstance("TLS");
            // The factory and serverContext share the same key managers, each with its own new
            // trust manager instance.
            sc.init(kmf.getKeyManagers(), new TrustManager[]{new HadesSSLUtil()}, new SecureRandom());
            instance.sslFactory = sc.getServerSocketFactory();
            
            // init ssl server context
            instance.serverContext = SSLContext.getInstance("TLS");
            instance.serverContext.init(kmf.getKeyManagers(), new TrustManager[]{new HadesSSLUtil()}, new SecureRandom());
            
            // init ssl client context
            instance.clientContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the installation's defaults.
            instance.clientContext.init(null, null, new SecureRandom());
            
        }
        return instance;
    }
    
    
}
