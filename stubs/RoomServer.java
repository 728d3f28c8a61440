/*
 * A plain stand-in for the room system's control server (a device, not rebuilt here), so that
 * VidyoRoom's jobs can run. Run as: java stubs/RoomServer.java PORT
 * It listens on 127.0.0.1 at PORT, one thread per connection, and answers each line it reads:
 * a blank line with "Error: empty command"; any other line with that line, then "OK".
 * A connection stays open until the client closes it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RoomServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("RoomServer listening on 127.0.0.1:" + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    static void serve(Socket client) {
        try (client;
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
             PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("received: " + line);
                if (line.isBlank()) {
                    out.println("Error: empty command");
                } else {
                    out.println(line);
                    out.println("OK");
                }
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }
}
