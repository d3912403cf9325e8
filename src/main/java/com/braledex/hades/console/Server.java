/*
 * Binds a listening server socket, plain or SSL, for a named service and hands out the connections
 * it accepts. The constructor only stores settings. initialize must run first, because it creates
 * the socket that acceptConnection, close and socket use, and it records the bound IP. The
 * declared ip string chooses the bind address, and some bind failures fall back to the local host
 * address or to loopback.
 */
package com.braledex.hades.console;

import com.braledex.hades.logger.EventLogger;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class Server {
  private ServerSocket server = null;
  private String ip = null;
  private int port = 13001;
  private int backlog = 200;
  private int timeout = 30000;
  private String serv = null;
  private boolean ssl = false;
  private String jks = null;
  private String jkp = null;
  private String localIp = null;

  public Server(String ip, int port, int backlog, int timeout, String service, boolean secureMode, String jks, String jkp) {
    this. ip  = ip;
    this.port = port;
    this.backlog = backlog;
    this.timeout = timeout;
    this.serv    = service;
    this.ssl     = secureMode;
    this.jks     = jks;
    this.jkp     = jkp;

  }

  public final void initialize() throws Exception {
    if (ip==null || ip.trim().length()==0 || ip.trim().equalsIgnoreCase("default")) {
      try {
        //default usage
        server = getServer( new InetSocketAddress(InetAddress.getLocalHost(), port), backlog, ssl);
      } catch (UnknownHostException ex) {
        //if host name lookup failed. use loopback ip
        server = getServer( new InetSocketAddress("127.0.0.1", port), backlog, ssl);
      }
    } else
    if (ip.trim().equalsIgnoreCase("localhost")) {
      // For "localhost", any failure while binding loopback leads to a retry on the local host
      // address.
      try {
        //loopback is used
        server = getServer( new InetSocketAddress("127.0.0.1", port), backlog, ssl);
      } catch (Exception ex) {
        //fall back to the local host address
        server = getServer( new InetSocketAddress(InetAddress.getLocalHost(), port), backlog, ssl);
      }
    } else
    if (ip.trim().equalsIgnoreCase("all")) {
      // For "all", a null address makes InetSocketAddress use the wildcard address, so the socket
      // accepts on every interface.
      try {
        //listen to all network cards available
        server = getServer( new InetSocketAddress((InetAddress)null, port), backlog, ssl);
      } catch (UnknownHostException ex) {
        //fall back to the local host address
        server = getServer( new InetSocketAddress(InetAddress.getLocalHost(), port), backlog, ssl);
      }
    } else {
      // Any other value is taken as a host name or IP literal. Only a BindException leads to the
      // retry on the local host address; any other failure propagates to the caller.
      try {
        //declared IP address
        server = getServer( new InetSocketAddress(ip, port), backlog, ssl);
      } catch (BindException ex) {
        //fall back to the local host address
        server = getServer( new InetSocketAddress(InetAddress.getLocalHost(), port), backlog, ssl);
      }
    }

    server.setReuseAddress(true);
    // accept waits at most 60 seconds, so acceptConnection returns null after an idle minute
    // instead of blocking forever. This limit is set here independently of the timeout field.
    server.setSoTimeout(60000);
    // These are relative weights: latency ranks highest, then bandwidth, with connection time
    // lowest.
    server.setPerformancePreferences(0,2,1);
    // Records the address actually bound, which can differ from the declared ip after a fallback.
    localIp = server.getInetAddress().getHostAddress();

    EventLogger.info("Server established on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + " for " + serv + (ssl ? " using SSL." : "."));
  }

  /**
   * Creates the socket unbound, either from the SSL factory that HadesSSLUtil builds from jks and
   * jkp or as a plain ServerSocket, then binds it with the given backlog.
   */
  private final ServerSocket getServer(InetSocketAddress iadr, int backlog, boolean ssl) throws Exception {
    if (ssl) {
      ServerSocket ss = HadesSSLUtil.getInstance(jks, jkp).getSSLSocketFactory().createServerSocket();
      ss.bind(iadr, backlog);
      return ss;
    } else {
      ServerSocket ss = new ServerSocket();
      ss.bind(iadr, backlog);
      return ss;
    }
  }

  /**
   * Callers should treat null as "no connection yet" and call again. Other IOExceptions propagate,
   * including the one raised once the socket has been closed.
   */
  public final Socket acceptConnection() throws IOException {
    try {
      return server.accept();
    } catch (SocketTimeoutException ex) {
      return null;
    }
  }

  /**
   * Joins the bound IP with the configured port, not with the port the socket reports.
   */
  public final String getLocalAddress() {
    return localIp + ":" + port;
  }

  public final String getLocalIP() {
    return localIp;
  }

  public final int getLocalPort() {
    return port;
  }

  /**
   * Closes only if the socket is still open. Every Exception is swallowed, including the
   * NullPointerException from calling this before initialize.
   */
  public final void close() {
    try {
      if (!server.isClosed()) {
        server.close();
        EventLogger.info("Server closed on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + " for " + serv + ".");
      }
    } catch (Exception ex) {
    }
  }

  public final String getName() {
    return serv;
  }

  public final String getDeclaredIpAddress() {
    return ip;
  }

  /**
   * Unlike getLocalIP, this looks up the local host address again on each call and returns null if
   * the lookup fails.
   */
  public final String getIpAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (Exception ex) {
      return null;
    }
  }

  public final int getListeningPort() {
    return port;
  }

  public final int getTimeout() {
    return timeout;
  }

  public final boolean isSSL() {
    return ssl;
  }

  public final ServerSocket socket(){
    return server;
  }

}
