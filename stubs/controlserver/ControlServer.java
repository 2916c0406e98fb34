/*
 * Each connection accepted by the TLS listener, built from the PKCS12 key file, gets its own
 * daemon thread that logs and queues every line and answers ping. The newest session overwrites
 * the shared headset writer and session socket, so send and drop reach only the most recent
 * headset. Locking on the writer keeps a ping reply and a typed line from interleaving. main then
 * starts the optional HTTP lookup and FTP server and relays standard input until quit or its end.
 */
package controlserver;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the teacher's control server (the classroom console), not the real one. A TLS
 * server that prints each line a headset sends, answers "ping" with "hello" and sends each line
 * typed on standard input to the headset ("drop" closes the session, "quit" ends); the HTTP lookup GET /api/getIp/{serial} of the public
 * route; an FTP server for the download command.
 *
 * Settings (system properties): control.port (3000), control.httpPort (80, 0 for none),
 * control.address (the address the lookup answers, 127.0.0.1), control.ftpPort (2121, 0 for
 * none), control.ftpUser (test), control.ftpPassword (classroom), control.ftpDir (target/ftp).
 */
public class ControlServer {
    private static final String KEY_FILE = "stubs/control-server.p12";
    private static final char[] KEY_PASSWORD = "controlserver".toCharArray();

    /** Every line received from a headset, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final ServerSocket serverSocket;
    private volatile PrintWriter headset;
    private volatile Socket session;

    public ControlServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_FILE)) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(port);
        Thread acceptor = new Thread(this::acceptLoop, "control-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                System.out.println("[control] headset connected from " + socket.getInetAddress());
                Thread reader = new Thread(() -> session(socket), "control-session");
                reader.setDaemon(true);
                reader.start();
            } catch (Exception e) {
                if (!serverSocket.isClosed()) System.out.println("[control] accept failed: " + e);
            }
        }
    }

    private void session(Socket socket) {
        try (Socket s = socket) {
            session = s;
            PrintWriter writer = new PrintWriter(s.getOutputStream(), true);
            headset = writer;
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println("[control] < " + line);
                received.add(line);
                if (line.equals("ping")) {
                    synchronized (writer) {
                        writer.println("hello");
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[control] session ended: " + e);
        }
        System.out.println("[control] headset disconnected");
    }

    /** Sends one line to the headset connected last; false when none is. */
    public boolean send(String line) {
        PrintWriter writer = headset;
        if (writer == null) {
            return false;
        }
        synchronized (writer) {
            writer.println(line);
        }
        return true;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Closes the session's socket, as a server that goes away would. */
    public void drop() throws Exception {
        if (session != null) {
            session.close();
        }
    }

    /** Stops listening and closes the session. */
    public void close() throws Exception {
        serverSocket.close();
        drop();
    }

    /** Answers GET /api/getIp/{serial} with {"ip":["address"]}. */
    public static HttpServer startLookup(int port, String address) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/api/getIp/", exchange -> {
            String serial = exchange.getRequestURI().getPath().substring("/api/getIp/".length());
            System.out.println("[control] lookup for " + serial);
            byte[] body = ("{\"ip\":[\"" + address + "\"]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    public static FtpServer startFtp(int port, String user, String password, File dir) throws Exception {
        dir.mkdirs();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        BaseUser ftpUser = new BaseUser();
        ftpUser.setName(user);
        ftpUser.setPassword(password);
        ftpUser.setHomeDirectory(dir.getAbsolutePath());
        serverFactory.getUserManager().save(ftpUser);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("control.port", 3000);
        int httpPort = Integer.getInteger("control.httpPort", 80);
        int ftpPort = Integer.getInteger("control.ftpPort", 2121);
        ControlServer server = new ControlServer(port);
        System.out.println("[control] TLS on " + port);
        if (httpPort > 0) {
            startLookup(httpPort, System.getProperty("control.address", "127.0.0.1"));
            System.out.println("[control] lookup on http port " + httpPort);
        }
        if (ftpPort > 0) {
            File dir = new File(System.getProperty("control.ftpDir", "target/ftp"));
            startFtp(ftpPort, System.getProperty("control.ftpUser", "test"),
                    System.getProperty("control.ftpPassword", "classroom"), dir);
            System.out.println("[control] FTP on " + ftpPort + " serving " + dir.getAbsolutePath());
        }
        System.out.println("[control] type a line to send it to the headset; drop closes the session; quit ends");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null && !line.equals("quit")) {
            if (line.equals("drop")) {
                server.drop();
            } else if (!line.isEmpty() && !server.send(line)) {
                System.out.println("[control] no headset connected");
            }
        }
        System.exit(0);
    }
}
