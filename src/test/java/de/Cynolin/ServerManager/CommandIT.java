/*
 * Drives a separate proxy process through the Proxy helper: each test types "sm" subcommands into
 * its console and waits for the expected replies, then checks files under the temp directory, the
 * saved data.yml and whether server ports listen. Every test gets its own directory, and
 * Proxy.start writes a fresh config.yml there whose autostart flag decides whether a created
 * server runs at once. Replies are matched in sequence, each search starting after the previous
 * match, so the order of run and expect calls within a test matters. One test instead calls
 * ServerManagerCommand in-process with a recording scheduler and sender.
 */
package de.Cynolin.ServerManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.Cynolin.ServerManager.Commands.ServerManagerCommand;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each "/sm" job typed into the stand-in proxy's console. */
class CommandIT {
    /**
     * Matched as substrings in this order, so "/sm create [" only needs the start of that menu
     * line, and the first and last entries bracket the whole menu.
     */
    static final String[] HELP = {"§7<§ahelp§7>", "/sm help §8- §aShows this menu", "/sm create [", "§7<§c/§ahelp§7>"};

    /**
     * JUnit creates a new empty directory per test; it is the proxy's working directory, so
     * Servers/ and plugins/ never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Parses data.yml from disk on every call, so it shows what the plugin has written so far
     * rather than a loaded copy.
     */
    static Configuration data(Path dir) throws IOException {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(dir.resolve("plugins/ServerManager/data.yml").toFile());
    }

    /** Creates the server, which starts at once under Default.Autostart: true. */
    static void createRunning(Proxy proxy, String name, int port) throws IOException {
        // "Creating ..." is skipped because expect only searches forward, so waiting for the final
        // reply is enough.
        proxy.run("sm create " + name + " Stub " + port, "Created " + name + ".");
        // The reply may arrive before the server process binds its port, so the port is polled for
        // up to Proxy.TIMEOUT.
        Proxy.awaitPort(port, true);
    }

    @Test
    void jarsAndHelp() throws Exception {
        try (Proxy proxy = Proxy.start(dir, false)) {
            proxy.run("sm jars", "IDs:", "§aStub");
            proxy.run("sm", HELP);
            proxy.run("sm help", HELP);
            // An unknown subcommand prints the error and then the whole help menu, checked in that
            // order by the two expects.
            proxy.send("sm foo");
            proxy.expect("§cUnknown command!");
            proxy.expect(HELP);
        }
    }

    @Test
    void create() throws Exception {
        int port = Proxy.freePort();
        int other = Proxy.freePort();
        try (Proxy proxy = Proxy.start(dir, true)) {
            // The jar ID is typed as lowercase "stub" but saved as "Stub" below, so the ID lookup
            // ignores case.
            proxy.send("sm create lobby stub " + port);
            proxy.expect("Creating lobby...", "Created lobby.");
            Proxy.awaitPort(port, true);
            Path folder = dir.resolve("Servers/Data/lobby");
            assertArrayEquals(Files.readAllBytes(Proxy.SERVER_JAR), Files.readAllBytes(folder.resolve("server.jar")));
            assertEquals("eula=true", Proxy.read(folder.resolve("eula.txt")).trim());
            // With no templates edited yet, each template file is copied as is and
            // server.properties gets exactly these three lines.
            assertEquals(Arrays.asList("settings:", "  bungeecord: false"), Files.readAllLines(folder.resolve("spigot.yml")));
            assertEquals(Arrays.asList("server-port=" + port, "online-mode=false", "server-ip=localhost"),
                    Files.readAllLines(folder.resolve("server.properties")));
            // Autostart, maxRam and parameters come from the Default section that Proxy.start
            // wrote: true, 64M and -Xms16M.
            Configuration saved = data(dir).getSection("Servers.lobby");
            assertTrue(saved.getBoolean("autostart"));
            assertEquals(port, saved.getInt("port"));
            assertEquals("Stub", saved.getString("jarID"));
            assertEquals("64M", saved.getString("maxRam"));
            assertEquals("-Xms16M", saved.getString("parameters"));

            // A server.properties template gets the new server's port and offline mode.
            Files.write(dir.resolve("Servers/Templates/server.properties"), Arrays.asList("server-port=25565", "online-mode=true", "motd=hub"));
            createRunning(proxy, "hub", other);
            // The template's server-port and online-mode are rewritten in place and motd is kept;
            // no server-ip line is added when a template exists.
            assertEquals(Arrays.asList("server-port=" + other, "online-mode=false", "motd=hub"),
                    Files.readAllLines(dir.resolve("Servers/Data/hub/server.properties")));

            // A non-number and the two values just outside 1 to 65535 are all refused.
            for (String badPort : new String[]{"abc", "0", "65536"}) {
                proxy.run("sm create x Stub " + badPort, "Enter a valid port!");
            }
            // "LOBBY" clashes with "lobby" even on a fresh port, so name comparison ignores case.
            proxy.run("sm create LOBBY Stub " + Proxy.freePort(), "Server name / port already in use!");
            // A new name on a used port is refused with the same message.
            proxy.run("sm create x Stub " + port, "Server name / port already in use!");
            proxy.run("sm create x Nope " + Proxy.freePort(), "ID not found!");
            // None of the refused creates left a folder behind.
            assertFalse(Files.exists(dir.resolve("Servers/Data/x")));
        }
    }

    @Test
    void start() throws Exception {
        int port = Proxy.freePort();
        // Autostart is off, so the created server only runs after "sm start".
        try (Proxy proxy = Proxy.start(dir, false)) {
            proxy.run("sm create lobby Stub " + port, "Created lobby.");
            proxy.run("sm start lobby", "Starting lobby...");
            Proxy.awaitPort(port, true);
            proxy.run("sm start lobby", "Server is already running!");
            proxy.run("sm start nope", "Server not found!");
        }
    }

    @Test
    void console() throws Exception {
        int port = Proxy.freePort();
        try (Proxy proxy = Proxy.start(dir, true)) {
            createRunning(proxy, "lobby", port);
            // From here the server's console lines are echoed to the proxy console with the server
            // name as prefix.
            proxy.watch("lobby");
            proxy.run("sm command lobby say hi", "(§alobby§7) §8|§7 [Server] hi");
            // A second "sm console" on the same server removes the watcher again.
            proxy.run("sm console lobby", "You got removed from the watchers list!");
            proxy.run("sm console nope", "Server not found!");
            proxy.run("sm stop lobby", "Stopped lobby.");
            proxy.run("sm console lobby", "Server not running!");
        }
    }

    @Test
    void command() throws Exception {
        try (Proxy proxy = Proxy.start(dir, true)) {
            createRunning(proxy, "lobby", Proxy.freePort());
            proxy.watch("lobby");
            proxy.run("sm command lobby say hello world", "(§alobby§7) §8|§7 [Server] hello world");
            proxy.run("sm command nope say hi", "Server not found!");

            // Output nobody watches, more than a pipe holds, must not block the server's console.
            proxy.run("sm console lobby", "You got removed from the watchers list!");
            // 100 lines of 1000 characters give about 100 KB of server output.
            String text = String.join("", Collections.nCopies(1000, "x"));
            for (int i = 0; i < 100; i++) proxy.send("sm command lobby say " + text);
            // Neither the flood nor the stop prints a reply to wait for, so fixed pauses are used.
            Thread.sleep(1000);
            proxy.send("sm command lobby stop");
            Thread.sleep(2000);
            // This gives "Starting" rather than "Server is already running!" only if the server
            // saw "stop" and exited, which needs its earlier output to have been drained.
            proxy.run("sm start lobby", "Starting lobby...");
        }
    }

    /** Not through the proxy process: its console is its only sender. Async replies run later. */
    @Test
    void repliesGoToTheSenderOfTheirSubcommand() {
        List<Runnable> tasks = new ArrayList<>();
        // Any scheduler call queues its second argument instead of running it, so asynchronous
        // replies wait until the tasks are run below.
        ProxyServer.setInstance(new BungeeCord() {
            public TaskScheduler getScheduler() {
                return (TaskScheduler) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{TaskScheduler.class}, (p, method, args) -> {
                            tasks.add((Runnable) args[1]);
                            return null;
                        });
            }
        });
        List<String> first = new ArrayList<>();
        // Arguments are the command name, its permission and the alias.
        ServerManagerCommand command = new ServerManagerCommand("servermanager", "servermanager.use", "sm");
        command.execute(sender(first), new String[]{"create", "x", "Stub", "abc"});
        // A second subcommand from another sender runs before the queued replies, so a reply that
        // took its sender from the latest call would land in the wrong list.
        command.execute(sender(new ArrayList<>()), new String[]{"help"});
        tasks.forEach(Runnable::run);
        // Exactly one message, with the plugin's prefix, reaches the first sender; the help output
        // goes to the other list and is not checked.
        assertEquals(Collections.singletonList("§6S§5C§cR§8 |§7 §cEnter a valid port!"), first);
    }

    /** A sender that keeps the messages it gets. */
    static CommandSender sender(List<String> messages) {
        // Each call on this sender, whatever the method, records its first argument as a String,
        // so only one-String message calls are expected.
        return (CommandSender) java.lang.reflect.Proxy.newProxyInstance(CommandIT.class.getClassLoader(),
                new Class<?>[]{CommandSender.class}, (p, method, args) -> {
                    messages.add((String) args[0]);
                    return null;
                });
    }

    @Test
    void stop() throws Exception {
        int port = Proxy.freePort();
        try (Proxy proxy = Proxy.start(dir, true)) {
            createRunning(proxy, "lobby", port);
            proxy.run("sm stop lobby", "Stopping lobby...", "Stopped lobby.");
            // Checked once without polling, so the port must already be closed when "Stopped
            // lobby." appears.
            assertFalse(Proxy.isListening(port));
            proxy.run("sm stop lobby", "Server not running!");
        }
    }

    @Test
    void delete() throws Exception {
        int port = Proxy.freePort();
        try (Proxy proxy = Proxy.start(dir, true)) {
            createRunning(proxy, "lobby", port);
            proxy.run("sm delete lobby", "Deleting lobby...", "Deleted lobby.");
            assertFalse(Proxy.isListening(port));
            assertFalse(Files.exists(dir.resolve("Servers/Data/lobby")));
            // Deleting also removes the server's section from data.yml.
            assertNull(data(dir).get("Servers.lobby"));
            proxy.run("sm delete lobby", "Server not found!");
        }
    }
}
