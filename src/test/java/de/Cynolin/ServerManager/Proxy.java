package de.Cynolin.ServerManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in proxy running the built plugin in its own directory, driven through its console
 * as a user would.
 */
class Proxy implements AutoCloseable {
    static final Path SERVER_JAR = Paths.get(System.getProperty("server.jar"));
    static final long TIMEOUT = 30_000;

    private final Process process;
    private final Writer console;
    private final StringBuffer output = new StringBuffer();
    private int seen;

    /** Writes a config.yml whose jar "Stub" is the stand-in server, then starts the proxy. */
    static Proxy start(Path dir, boolean autostart, String... moreJars) throws IOException {
        StringBuilder config = new StringBuilder("Default:\n  Jars:\n    Stub: '" + SERVER_JAR.toUri() + "'\n");
        for (String jar : moreJars) config.append("    ").append(jar).append('\n');
        config.append("  MaxRam: 64M\n  Parameters: -Xms16M\n  Autostart: ").append(autostart)
                .append("\n  DisableOtherServers: true\n");
        Files.write(Files.createDirectories(dir.resolve("plugins/ServerManager")).resolve("config.yml"),
                config.toString().getBytes(StandardCharsets.UTF_8));
        return new Proxy(dir);
    }

    /** Starts the proxy in dir with the plugin jar in its plugins folder and what dir holds already. */
    Proxy(Path dir) throws IOException {
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Paths.get(System.getProperty("plugin.jar")), dir.resolve("plugins/ServerManager.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        // The example config's https URL goes to a closed port of this machine, not the network.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=1", "-jar", System.getProperty("proxy.jar"))
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) output.append(line).append('\n');
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        expect("Enabled plugin ServerManager");
    }

    void send(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** Waits until the output after the last expected text holds each text, in this order. */
    void expect(String... texts) {
        long end = System.currentTimeMillis() + TIMEOUT;
        for (String text : texts) {
            int at;
            while ((at = output.indexOf(text, seen)) < 0) {
                if (System.currentTimeMillis() > end) fail("No \"" + text + "\" in output:\n" + output.substring(seen));
                sleep();
            }
            seen = at + text.length();
        }
    }

    /** Starts watching the server's console, then waits a moment: no message tells that it began. */
    void watch(String server) throws IOException, InterruptedException {
        send("sm console " + server);
        Thread.sleep(1000);
    }

    /** Sends the line and waits for the texts. */
    void run(String line, String... texts) throws IOException {
        send(line);
        expect(texts);
    }

    /** Sends "end" and waits for the proxy to exit. */
    public void close() throws Exception {
        send("end");
        if (!process.waitFor(TIMEOUT, TimeUnit.MILLISECONDS)) process.destroyForcibly();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits until localhost:port accepts connections (listening) or refuses them. */
    static void awaitPort(int port, boolean listening) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (isListening(port) != listening && System.currentTimeMillis() < end) sleep();
        assertEquals(listening, isListening(port), "port " + port + " listening");
    }

    static boolean isListening(int port) {
        try (Socket ignored = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
