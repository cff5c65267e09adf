/*
 * Stand-in for the game server jar (a Minecraft server) that the plugin downloads and runs as
 * server.jar, which no registry here serves. It speaks no game protocol: like the real one it exits
 * at once unless eula.txt says eula=true, then listens on server-ip:server-port from
 * server.properties and answers console lines from standard input ("say <text>", "stop", anything
 * else is unknown) until "stop", the end of input, or its process is destroyed.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;

public class Main {

    public static void main(String[] args) throws IOException {
        if (!"true".equals(load("eula.txt").getProperty("eula"))) {
            System.out.println("You need to agree to the EULA in order to run the server. Go to eula.txt for more info.");
            return;
        }
        Properties properties = load("server.properties");
        String ip = properties.getProperty("server-ip", "");
        int port = Integer.parseInt(properties.getProperty("server-port", "25565"));
        ServerSocket socket = new ServerSocket();
        socket.bind(ip.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(ip, port));
        System.out.println("Starting server on " + (ip.isEmpty() ? "*" : ip) + ":" + port);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("say ")) {
                System.out.println("[Server] " + line.substring(4));
            } else if (line.equals("stop")) {
                System.out.println("Stopping the server");
                break;
            } else {
                System.out.println("Unknown command: " + line);
            }
        }
        socket.close();
    }

    static Properties load(String fileName) throws IOException {
        Properties properties = new Properties();
        if (new File(fileName).exists()) {
            try (Reader reader = new FileReader(fileName)) {
                properties.load(reader);
            }
        }
        return properties;
    }
}
