/*
 * Stand-in AS/400 host, since no AS/400 can be had here. It listens on loopback, on the port of
 * the system property "as400.port" (8476 when unset), signs on the users it was started with
 * (user and password compared ignoring case) and refuses all others, and keeps data queues that
 * signed-on users read with a wait and write.
 *
 * Serve:  java -cp target/hades.jar standin.AS400Host USER:PASSWORD [USER:PASSWORD ...]
 * Write:  java -cp target/hades.jar standin.AS400Host write SYSTEM USER PASSWORD QUEUE TEXT
 *         (the text is written in EBCDIC, code page 037, as an AS/400 program would)
 */
package standin;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AS400Host {

    private final Map<String, String> users = new HashMap<>();
    private final Map<String, LinkedBlockingQueue<Object[]>> queues = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length == 6 && args[0].equals("write")) {
            AS400 system = new AS400(args[1], args[2], args[3]);
            new DataQueue(system, args[4]).write(args[5].getBytes("Cp037"));
            system.disconnectAllServices();
            System.out.println("Written to " + args[4] + ".");
            return;
        }
        AS400Host host = new AS400Host();
        for (String arg : args) {
            int c = arg.indexOf(':');
            host.users.put(arg.substring(0, c).toUpperCase(), arg.substring(c + 1));
        }
        int port = Integer.getInteger("as400.port", 8476);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("AS/400 stand-in host on port " + port + " for " + host.users.keySet() + ".");
            while (true) {
                Socket client = server.accept();
                new Thread(() -> host.serve(client)).start();
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String user = in.readUTF().equals("SIGNON") ? in.readUTF() : "";
            String password = users.get(user.toUpperCase());
            if (password == null || !password.equalsIgnoreCase(in.readUTF())) {
                out.writeUTF("Sign-on refused for user " + user + ".");
                return;
            }
            out.writeUTF("OK");
            out.flush();
            String sender = user.toUpperCase() + " " + s.getInetAddress().getHostAddress();
            while (true) {
                String command = in.readUTF();
                LinkedBlockingQueue<Object[]> queue = queues.computeIfAbsent(in.readUTF().toUpperCase(), k -> new LinkedBlockingQueue<>());
                if (command.equals("READ")) {
                    Object[] entry = queue.poll(in.readInt(), TimeUnit.MILLISECONDS);
                    out.writeBoolean(entry != null);
                    if (entry != null) {
                        byte[] data = (byte[]) entry[1];
                        out.writeUTF((String) entry[0]);
                        out.writeInt(data.length);
                        out.write(data);
                    }
                } else {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    queue.add(new Object[] {sender, data});
                    out.writeUTF("OK");
                }
                out.flush();
            }
        } catch (Exception ex) {
            // The client went away.
        }
    }
}
