/*
 * Stand-in for the BungeeCord proxy program (net.md_5.bungee.BungeeCord), which no registry here
 * serves. It accepts no player connections. It loads the plugin jars in ./plugins through the real
 * API's PluginManager, runs each line of standard input as a command of the console sender (which
 * prints to standard output and holds every permission), and on "end" or the end of input disables
 * every plugin and exits.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final CommandSender console = new ConsoleSender();

    private final TaskScheduler scheduler = new TaskScheduler() {
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            pool.execute(task);
            // Returns null, where BungeeCord returns the ScheduledTask of the queued task.
            return null;
        }
        // Cancelling and delayed or repeating scheduling all throw here, where BungeeCord performs
        // them.
        public void cancel(int id) { throw new UnsupportedOperationException(); }
        public void cancel(ScheduledTask task) { throw new UnsupportedOperationException(); }
        public int cancel(Plugin plugin) { throw new UnsupportedOperationException(); }
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { throw new UnsupportedOperationException(); }
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) { throw new UnsupportedOperationException(); }
        public Unsafe unsafe() { throw new UnsupportedOperationException(); }
    };

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        BungeeCord proxy = new BungeeCord();
        ProxyServer.setInstance(proxy);
        proxy.getPluginsFolder().mkdir();
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            proxy.dispatch(line.trim());
        }
        proxy.stop();
    }

    void dispatch(String line) {
        if (line.isEmpty()) return;
        String[] split = line.split("\\s+");
        Command command = pluginManager.getCommands().stream().filter(e -> e.getKey().equalsIgnoreCase(split[0]))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        if (command == null) {
            console.sendMessage("Unknown command: " + split[0]);
            return;
        }
        try {
            command.execute(console, Arrays.copyOfRange(split, 1, split.length));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in command " + line, e);
        }
    }

    /**
     * Only calls onDisable on each plugin and exits; BungeeCord also closes its listeners and
     * cancels each plugin's scheduled tasks.
     */
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error disabling " + plugin.getDescription().getName(), e);
            }
        }
        logger.info("Closing proxy");
        System.exit(0);
    }

    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Map<String, ServerInfo> getServers() { return servers; }
    public ServerInfo getServerInfo(String name) { return servers.get(name); }
    public File getPluginsFolder() { return new File("plugins"); }
    public TaskScheduler getScheduler() { return scheduler; }
    public CommandSender getConsole() { return console; }
    public String getName() { return "BungeeCord stand-in"; }
    public String getVersion() { return "stand-in"; }

    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return constructServerInfo(name, (SocketAddress) address, motd, restricted);
    }

    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return new ServerInfo() {
            public String getName() { return name; }
            public InetSocketAddress getAddress() { return (InetSocketAddress) address; }
            public SocketAddress getSocketAddress() { return address; }
            public String getMotd() { return motd; }
            public boolean isRestricted() { return restricted; }
            public String getPermission() { throw new UnsupportedOperationException(); }
            public boolean canAccess(CommandSender sender) { throw new UnsupportedOperationException(); }
            public Collection<ProxiedPlayer> getPlayers() { return Collections.emptyList(); }
            public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
            public boolean sendData(String channel, byte[] data, boolean queue) { throw new UnsupportedOperationException(); }
            public void ping(Callback<ServerPing> callback) { throw new UnsupportedOperationException(); }
        };
    }

    /**
     * Returns the key followed by the argument list, where BungeeCord looks the key up in its
     * message bundle and formats it.
     */
    public String getTranslation(String name, Object... args) { return name + " " + Arrays.toString(args); }
    public Collection<ProxiedPlayer> getPlayers() { return Collections.emptyList(); }
    public ProxiedPlayer getPlayer(String name) { return null; }
    public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    public Collection<ProxiedPlayer> matchPlayer(String name) { return Collections.emptyList(); }
    public int getOnlineCount() { return 0; }
    public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    /**
     * The reason is ignored; BungeeCord uses it as the disconnect message for connected players.
     */
    public void stop(String reason) { stop(); }
    public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    public String getGameVersion() { throw new UnsupportedOperationException(); }
    public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    public void broadcast(String message) { throw new UnsupportedOperationException(); }
    public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    public ProxyConfig getConfig() { throw new UnsupportedOperationException(); }
    public Title createTitle() { throw new UnsupportedOperationException(); }

    static class ConsoleSender implements CommandSender {
        public String getName() { return "CONSOLE"; }
        /**
         * Prints the text unchanged to standard output, color codes included, where BungeeCord's
         * console sends it through the proxy logger.
         */
        public void sendMessage(String message) { System.out.println(message); }
        public void sendMessages(String... messages) { for (String message : messages) sendMessage(message); }
        public void sendMessage(BaseComponent... message) { sendMessage(BaseComponent.toLegacyText(message)); }
        public void sendMessage(BaseComponent message) { sendMessage(message.toLegacyText()); }
        public boolean hasPermission(String permission) { return true; }
        public Collection<String> getGroups() { return Collections.emptyList(); }
        public Collection<String> getPermissions() { return Collections.emptyList(); }
        public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
        public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
        public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException(); }
    }
}
