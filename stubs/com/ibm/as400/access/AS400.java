/*
 * Stand-in for the jt400 class of this name, since no AS/400 can be had here. It signs on and
 * works on data queues over a socket to standin.AS400Host, on the port named by the system
 * property "as400.port" (8476 when unset). Only the members the program calls are here.
 */
package com.ibm.as400.access;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AS400 {

    public static final int DATAQUEUE = 1;

    private final String systemName;
    private final String userId;
    private final String password;
    private SocketProperties socketProperties = new SocketProperties();
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public AS400() {
        this(null, null, null);
    }

    public AS400(String systemName, String userId, String password) {
        this.systemName = systemName;
        this.userId = userId;
        this.password = password;
    }

    public void setSocketProperties(SocketProperties socketProperties) {
        this.socketProperties = socketProperties;
    }

    public void setMustUseSockets(boolean mustUseSockets) {
        // The stand-in always talks over plain sockets.
    }

    public void setMustUseNetSockets(boolean mustUseNetSockets) {
        // The stand-in always talks over plain sockets.
    }

    public void setGuiAvailable(boolean guiAvailable) {
        // The stand-in never prompts for a sign-on.
    }

    /**
     * Connects and signs on; a refused sign-on throws with the host's reason.
     */
    public synchronized void connectService(int service) throws Exception {
        if (socket != null) return;
        if (systemName == null) throw new Exception("No system name given.");
        Socket s = new Socket();
        s.connect(new InetSocketAddress(systemName, Integer.getInteger("as400.port", 8476)), socketProperties.getLoginTimeout());
        DataInputStream i = new DataInputStream(s.getInputStream());
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        o.writeUTF("SIGNON");
        o.writeUTF(String.valueOf(userId));
        o.writeUTF(String.valueOf(password));
        o.flush();
        String reply = i.readUTF();
        if (!reply.equals("OK")) {
            s.close();
            throw new Exception(reply);
        }
        socket = s;
        in = i;
        out = o;
    }

    public synchronized void disconnectAllServices() {
        try {
            if (socket != null) socket.close();
        } catch (Exception ex) {
        }
        socket = null;
    }

    synchronized DataQueueEntry read(String path, int wait) throws Exception {
        connectService(DATAQUEUE);
        out.writeUTF("READ");
        out.writeUTF(path);
        out.writeInt(wait);
        out.flush();
        if (!in.readBoolean()) return null;
        String sender = in.readUTF();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new DataQueueEntry(data, sender);
    }

    synchronized void write(String path, byte[] data) throws Exception {
        connectService(DATAQUEUE);
        out.writeUTF("WRITE");
        out.writeUTF(path);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        in.readUTF();
    }
}
