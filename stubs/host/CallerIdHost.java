import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the desktop host program that the app sends each incoming call's number to, over
 * TCP port 11100. It prints every message a connection sends, each ended by "|": an empty one is
 * the app's connection test, anything else an incoming number.
 * Run: java stubs/host/CallerIdHost.java [port]
 */
public class CallerIdHost {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11100;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("host listening on port " + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    String text = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    String from = socket.getInetAddress().getHostAddress();
                    int start = 0;
                    for (int end; (end = text.indexOf('|', start)) >= 0; start = end + 1) {
                        String message = text.substring(start, end);
                        System.out.println(from + ": " + (message.isEmpty() ? "connection test" : "incoming call " + message));
                    }
                } catch (IOException e) {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }
}
