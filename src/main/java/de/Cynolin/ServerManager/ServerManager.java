/*
 * Runs game server processes behind the BungeeCord proxy. The constructor creates the Servers,
 * Templates and Data folders, loads config.yml and data.yml, refreshes the template jars from
 * their configured URLs, loads the saved servers and starts those marked autostart. Each server
 * gets its own Data folder holding a copy of a template jar, the other template files and a
 * server.properties set to its port. On start it becomes a java process whose output a background
 * task streams to watching senders. The servers list and runningConsoles are the shared state, and
 * saveServers must follow any change to the list for it to survive a restart.
 */
package de.Cynolin.ServerManager;

import de.Cynolin.ServerManager.Objects.DefaultAttributes;
import de.Cynolin.ServerManager.Objects.ServerObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.apache.commons.io.FileUtils;

public class ServerManager {

    /**
     * Read when the class is first loaded, so main.instance must already be set; main.onEnable
     * assigns it before constructing this class.
     */
    public static final File foPlugin = main.instance.getDataFolder();
    /**
     * Relative paths, so these resolve against the proxy's working directory, not the plugin
     * folder.
     */
    public static final File foServers = new File("Servers");
    public static final File foTemplates = new File(foServers, "Templates");
    public static final File foData = new File(foServers, "Data");

    public static final File fiConfig = new File(foPlugin, "config.yml");
    public static final File fiData = new File(foPlugin, "data.yml");

    final Logger logger = main.instance.getLogger();

    public DefaultAttributes defaultAttributes;

    /**
     * An entry exists only while a reader task for that server is running; the list holds the
     * senders receiving its console output. Both are safe to change while the reader iterates.
     */
    public ConcurrentHashMap<ServerObject, CopyOnWriteArrayList<CommandSender>> runningConsoles;
    /**
     * Loaded in the constructor; coData holds the per-server entries written by saveServers and
     * read by loadServers.
     */
    Configuration coConfig;
    Configuration coData;

    /**
     * Every managed server: createServer and loadServers add to it, deleteServer removes from it,
     * and saveServers persists it.
     */
    List<ServerObject> servers;

    //--------------------------------------------------

    public ServerManager() throws IOException {

        //              Setup Folders                   //

        // Creation of all needed folders
        createFolders().forEach(e -> {
            // Creation of eula.txt (Ya have to accept the eula ;))
            if (e.equals(foTemplates.getPath())) {
                // Runs only when the Templates folder was just created, so edited template files
                // are not overwritten on later starts.
                createScript(true,"eula.txt", "eula=true");
                createScript(true,"spigot.yml", "settings:", "  bungeecord: false");
            }
        });





        //              Setup Files                     //

        boolean boConfig = createFile(fiConfig);
        createFile(fiData);

        coConfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(fiConfig);
        coData = ConfigurationProvider.getProvider(YamlConfiguration.class).load(fiData);

        servers = new ArrayList<>();

                                        // Configuration Setup //
        // Saving the example config to the config file
        if (boConfig) {
            // Runs only on a first start, when createFile reported config.yml as new; the values
            // are saved and then read back below like any edited file.
            Map<String, String> jars = new HashMap<>();
            jars.put("Paper-1-16-5","https://papermc.io/api/v2/projects/paper/versions/1.16.5/builds/783/downloads/paper-1.16.5-783.jar");
            coConfig.set("Default.Jars", jars);
            coConfig.set("Default.MaxRam", "512M");
            coConfig.set("Default.Parameters", "-XX:NewRatio=3 -XX:SurvivorRatio=3 -XX:TargetSurvivorRatio=80 -XX:MaxTenuringThreshold=8 -XX:MaxGCPauseMillis=10 -XX:GCPauseIntervalMillis=50  -XX:+ExplicitGCInvokesConcurrent -Xnoclassgc");
            coConfig.set("Default.Autostart", true);
            coConfig.set("Default.DisableOtherServers", true);

            ConfigurationProvider.getProvider(YamlConfiguration.class).save(coConfig, fiConfig);
        }
        // Registering the configuration to the default server settings
        defaultAttributes = new DefaultAttributes(coConfig.getSection("Default.Jars").getKeys().stream().collect(Collectors.toMap
                (e -> e, e -> coConfig.getString("Default.Jars." + e))),
                coConfig.getString("Default.MaxRam"),
                coConfig.getString("Default.Parameters"),
                coConfig.getBoolean("Default.Autostart"),
                coConfig.getBoolean("Default.DisableOtherServers"));

        // Must follow defaultAttributes, since it iterates that jar map; each key becomes the file
        // Templates/<key>.jar.
        updateJars();

        // Deleting all config registered Servers
        if (defaultAttributes.disableConfigServers) BungeeCord.getInstance().getServers().clear();

                // Server, servername, property setup //

        loadServers(); //Loading the servers from the data file to the 'servers' List
        // Before startServers, since each started server gets its console reader.
        runningConsoles = new ConcurrentHashMap<>();
        startServers();



    }

    //--------------------------------------------------

    public void monitorServer(CommandSender commandSender, ServerObject serverObject) {                                             // Console

        // With a reader already running, a call toggles the sender: a present sender is removed,
        // an absent one is added. Without a reader, a new entry and reader are created.
        if (runningConsoles.containsKey(serverObject)) {
            if (runningConsoles.get(serverObject).stream().anyMatch(sender -> sender.equals(commandSender))) {

                commandSender.sendMessage("§6S§5C§cR  §7(§a" + serverObject.name + "§7) §8|§c You got removed from the watchers list!");
                runningConsoles.computeIfPresent(serverObject, (k, v) -> {
                    v.remove(commandSender);
                    return v;
                });

            } else
                runningConsoles.computeIfPresent(serverObject, (k, v) -> {
                    // A null sender added here is dropped again by the reader loop on the next
                    // line of output.
                    v.add(commandSender);
                    return v;
                });
            return;
        }

        // Copy-on-write list, because watchers are added or removed from command threads while the
        // reader iterates.
        CopyOnWriteArrayList<CommandSender> commandSenders = new CopyOnWriteArrayList<>();
        // startServer passes no sender, to start the reader with no watchers.
        if (commandSender != null) commandSenders.add(commandSender);
        runningConsoles.put(serverObject, commandSenders);



        // Runs async because readLine blocks until the server prints; the loop keeps draining the
        // output with no watchers too, ends when output ends or the process dies, and the entry is
        // then removed so the next call starts a fresh reader.
        BungeeCord.getInstance().getScheduler().runAsync(main.instance, () -> {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(serverObject.process.getInputStream()));

            String line;
            try {
                // The process liveness and the map entry are checked again on each line, so the
                // loop also stops once the process dies or the entry disappears, though only after
                // readLine returns.
                while ((line = reader.readLine()) != null
                        && serverObject.isAlive()
                        && runningConsoles.containsKey(serverObject)) {

                    // Copy needed because the lambda below can only capture an effectively final
                    // variable.
                    String finalLine = line;

                    runningConsoles.get(serverObject).forEach(e -> {
                        if (e == null) runningConsoles.computeIfPresent(serverObject, (k, v) -> { 
                            v.remove(null);
                            return v;
                        });
                        else e.sendMessage("§6S§5C§cR  §7(§a" + serverObject.name + "§7) §8|§7 " + finalLine);
                    });
                }

                // Reached on a normal end; logs how many senders were still watching.
                logger.info("[" + runningConsoles.get(serverObject).size() + "] Empty list");

                runningConsoles.remove(serverObject);

            } catch (Exception e) {
                // Any exception from reading, such as a closed stream, tells every watcher the
                // server stopped before the entry is dropped.
                runningConsoles.get(serverObject).forEach(e1 -> {
                    if (e1 != null)
                        e1.sendMessage("§6S§5C§cR  §7(§a" + serverObject.name + "§7) §8|§7 Server stopped.");
                });
                runningConsoles.remove(serverObject);
                return;
            }


        });
    }

    /**
     * Unknown names and servers that are not running are ignored without any feedback.
     */
    public void sendCommand(String servername, String command) {                                          // Console
        ServerObject serverObject = getServer(servername);
        if (serverObject == null) return;
        if (!serverObject.isAlive()) return;

        // Writes one line to the process input; the writer is left open, since closing it would
        // close the process input stream too.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(serverObject.process.getOutputStream());
        try {
            outputStreamWriter.write(command + "\r\n");
            outputStreamWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------

    public void createServer(String servername, String jarID, int port) {                               // Creator / Deleter
        // Copy needed for the lambdas. The id is matched ignoring case and replaced by the key as
        // spelled in config.yml, so a lower-case request still finds Templates/<key>.jar.
        String finalJarID = jarID;
        if (!defaultAttributes.jars.keySet().stream().anyMatch(e -> e.equalsIgnoreCase(finalJarID))) return;
        jarID = defaultAttributes.jars.keySet().stream().filter(e -> e.equalsIgnoreCase(finalJarID)).findFirst().orElse(null);

        // Rejects a name already used in any case, a port used by any server, or a leftover Data
        // folder.
        if (serverExists(servername, port)) return;
        if (getDataFolder(servername).exists()) return;

        ServerObject serverObject = new ServerObject(servername, jarID, defaultAttributes.parameters, defaultAttributes.maxRam, defaultAttributes.autostart, port);
        // Added before the files are copied, so the entry is saved even when a copy fails.
        servers.add(serverObject);
        try {
            FileUtils.copyFile(getServerFile(jarID), new File(getDataFolder(servername), "server.jar"));
            // Copies every template file except the configured jars, found by comparing absolute
            // paths with each Templates/<id>.jar, so the server holds only its own jar, as
            // server.jar.
            FileUtils.copyDirectory(foTemplates, getDataFolder(servername), file -> !defaultAttributes.jars.keySet().stream().map(this::getServerFile).anyMatch(e -> file.getAbsoluteFile().getPath().equals(e.getAbsoluteFile().getPath())));
        } catch (IOException e) {
            e.printStackTrace();
        }

        saveServers();
        // Runs after the template copy, so a server.properties coming from Templates is given this
        // server's port.
        setupServerProperties(serverObject);
        if (defaultAttributes.autostart) startServer(serverObject);
    }

    /**
     * Always writes Data/<servername>/server.properties, replacing any existing file; if the
     * server folder is missing, createNewFile throws and the exception is only printed. A line
     * that fails to write is skipped.
     */
    void createScript(String servername, String... lines) {                                          // Creator / Deleter

        File file = new File(foData + "/" + servername, "server.properties");
        try {
            if (file.exists()) file.delete();
            file.createNewFile();
            file.setReadable(true);
            file.setWritable(true);
            file.setExecutable(true);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            for (String line : lines) {
                try {
                    writer.write(line);
                    writer.newLine();
                } catch (IOException ignored) {
                }
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same writing steps, into Templates when inTemplates is true, otherwise into Servers.
     */
    void createScript(boolean inTemplates, String fileName, String... lines) {                                          // Creator / Deleter
        File file;
        if (inTemplates) file = new File(foTemplates, fileName);
        else file = new File(foServers, fileName);


        try {
            if (file.exists()) file.delete();
            file.createNewFile();
            file.setReadable(true);
            file.setWritable(true);
            file.setExecutable(true);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            for (String line : lines) {
                try {
                    writer.write(line);
                    writer.newLine();
                } catch (IOException ignored) {
                }
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void setupServerProperties(ServerObject serverObject) {                                             // Creator / Deleter

        File properties = new File(getDataFolder(serverObject.name), "server.properties");
        // A missing file is replaced by a minimal three-line one with the port, offline mode and
        // localhost binding.
        if (!properties.exists()) {
            createScript(serverObject.name, "server-port=" + serverObject.port, "online-mode=false", "server-ip=localhost");
            return;
        }

        try {
            boolean create = false;
            BufferedReader br = new BufferedReader(new FileReader(properties));
            String line;
            ArrayList<String> list = new ArrayList<>();

            while ((line = br.readLine()) != null) {
                // Example: server-port=25565 with port 25570 becomes server-port=25570, while a
                // line that already matches is left as it is.
                if (line.startsWith("server-port=") && !line.equals("server-port=" + serverObject.port)) {
                    line = "server-port=" + serverObject.port;
                    create = true;
                } else if (line.equals("online-mode=true")) { //Online mode Setup
                    line = "online-mode=false";
                    create = true;
                }
                list.add(line);
            }
            br.close();

            // Writes back only when a line changed, so an unchanged file keeps its content. Lines
            // are joined with CRLF, and the last one gets no trailing line break.
            if (create) {
                FileWriter myWriter = new FileWriter(properties);
                myWriter.write(String.join("\r\n", list));
                myWriter.flush();
                myWriter.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //--------------------------------------------------

    void checkUpdate(ServerObject serverObject) {                                              // Creator / Deleter

        /* Getting the actual server file and comparing it to the file in our directory */
        File serverFile = new File(getDataFolder(serverObject.name), "server.jar");
        // Compares byte lengths only, so any size difference triggers a copy from the template,
        // including a missing server.jar, which has length 0.
        if (serverFile.length() != getServerFile(serverObject.jarID).length())
            try {
                FileUtils.copyFile(getServerFile(serverObject.jarID), serverFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    void updateJars() {
        URL url;
        for (String key : defaultAttributes.jars.keySet()) {

            // A malformed URL or a failed connection skips this jar.
            try {
                url = new URL(defaultAttributes.jars.get(key));
                url.openConnection();
            } catch (IOException e) {
                continue;
            }

            try {
                // Skips jars whose download sends no Content-Length. Example: a local file of 0
                // bytes, or an absent one, against a header of 40000000 is downloaded; equal sizes
                // keep the local file.
                if (url.openConnection().getHeaderField("Content-Length") == null) continue;

                long leWeb = Long.parseLong(new URL(defaultAttributes.jars.get(key)).openConnection().getHeaderField("Content-Length"));
                File jarFile = getServerFile(key);
                long leFile = jarFile.length();

                if (leFile != leWeb) FileUtils.copyURLToFile(url, jarFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void checkUpdates() {
        // Loops through every server and checks if it needs an update
        servers.forEach(this::checkUpdate);
    }

    File getDataFolder(String servername) {
        File dataFolder = new File(foData, servername);

        // Keeps names to one level: 'lobby' gives Data/lobby, while 'a/b' has the parent Data/a
        // and yields null.
        if (dataFolder.getParentFile().getAbsoluteFile().equals(foData.getAbsoluteFile())) return dataFolder;
        return null;
    }                            // Creator / Deleter

    //--------------------------------------------------

    public void startServer(ServerObject serverObject) {                                                   // Launcher
        logger.info("Starting " + serverObject.name + "...");
        // Registers the server with the proxy under its name at an unresolved localhost address
        // and its port, before the process is launched.
        BungeeCord.getInstance().getServers().put(serverObject.name, BungeeCord.getInstance().constructServerInfo(serverObject.name, InetSocketAddress.createUnresolved("localhost", serverObject.port), "", false));
        setupServerProperties(serverObject);
        // exec splits the command on whitespace. The working directory is the server's Data
        // folder, so server.jar and its files resolve there.
        serverObject.process = shellCommand(
                "java -Xmx" + serverObject.maxRam + " " + serverObject.parameters + " -jar server.jar nogui",
                getDataFolder(serverObject.name));
        // Reads the console from the start, so a full output pipe never blocks the server.
        if (serverObject.process != null) monitorServer(null, serverObject);
    }

    /**
     * Only servers with autostart set are launched.
     */
    void startServers() {
        servers.stream().filter(e -> e.autostart).forEach(this::startServer);
    }             // Launcher

    /**
     * Returns null when the process cannot be started, which startServer checks before attaching a
     * reader.
     */
    Process shellCommand(String command, File workingDir) {                                          //  Misc
        try {
            return Runtime.getRuntime().exec(command, null, workingDir);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return null;
    }

    public void stopServer(ServerObject serverObject) {                                                //  Launcher
        logger.info("Stopping " + serverObject.name + "...");
        // waitFor blocks the caller until the destroyed process has exited; the proxy entry is
        // removed even when the process was not running.
        if (serverObject.isAlive()) {
            serverObject.process.destroy();
            try {
                serverObject.process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        BungeeCord.getInstance().getServers().remove(serverObject.name);
        logger.info("Stopped " + serverObject.name + ".");
    }

    void stopServers() {
        servers.forEach(this::stopServer);
    }             // Launcher

    public void deleteServer(ServerObject serverObject) {                                              // Creator / Deleter

        logger.info("Deleting " + serverObject.name + "...");
        // Matches by name or by port, as serverExists does.
        if (!serverExists(serverObject.name, serverObject.port)) return;

        // Stopped first, so the process no longer writes to the folder being deleted.
        stopServer(serverObject);
        try {
            FileUtils.deleteDirectory(getDataFolder(serverObject.name));
        } catch (IOException e) {
            e.printStackTrace();
        }

        servers.remove(serverObject);
        saveServers();
        logger.info("Deleted " + serverObject.name + ".");
    }

    /**
     * True when any server has the name ignoring case or has the port; createServer uses this to
     * reject either clash.
     */
    public boolean serverExists(String name, int port) {                                               //    Misc
        return servers.stream().anyMatch(e -> e.name.equalsIgnoreCase(name))
                || servers.stream().anyMatch(e -> e.port == port);
    }

    public ServerObject getServer(String name) {                                                       //    Misc
        // Matches ignoring case and gives null when no server matches.
        return servers.stream().filter(e -> e.name.equalsIgnoreCase(name)).findAny().orElse(null);
    }

    //--------------------------------------------------

    void loadServers() {
        if (coData.get("Servers") == null) return;
        coData.getSection("Servers").getKeys().forEach(key -> {
            ServerObject serverObject = new ServerObject();

            serverObject.name = key;
            // Fills the public fields except the one already holding the name: a field equal to
            // the key is skipped, and a null field makes equals throw, which counts as kept. Each
            // kept field is set from Servers.<key>.<fieldName>, so the keys saveServers writes map
            // back to fields of the same name.
            Arrays.stream(ServerObject.class.getFields()).filter(e -> {
                try {
                    return !e.get(serverObject).equals(serverObject.name);
                } catch (Exception exception) {
                    return true;
                }
            }).forEach(field -> {
                try {
                    field.set(serverObject, coData.get("Servers." + key + "." + field.getName()));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            });

            servers.add(serverObject);
        });
        // After all servers are loaded, brings each server.jar in line with its template.
        checkUpdates();
    }                             // Adder / Deleter

    void saveServers() {
        // Clearing the section first drops the entries of deleted servers.
        coData.set("Servers", null);

        servers.forEach(serverObject -> {
            coData.set("Servers." + serverObject.name + ".autostart", serverObject.autostart);
            coData.set("Servers." + serverObject.name + ".port", serverObject.port);
            coData.set("Servers." + serverObject.name + ".jarID", serverObject.jarID);
            coData.set("Servers." + serverObject.name + ".maxRam", serverObject.maxRam);
            coData.set("Servers." + serverObject.name + ".parameters", serverObject.parameters);
        });

        // Writes data.yml at once, so each change to the list reaches the disk.
        saveData();
    }                            // Adder / Deleter

    void saveData() {                                                                          // Adder / Deleter
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(coData, fiData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the file did not exist, even if creating it failed.
     */
    boolean createFile(File file) {                                                                    // Creator / Deleter
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        } else return false;
    }

    ArrayList<String> createFolders() {                                                                                         // Creator / Deleter
        ArrayList<String> createdFolders = new ArrayList<>();
        // Finds by reflection every public File field whose name starts with fo, so a new folder
        // field with that prefix is created too. The fields are static, so the instance passed to
        // get is not used, and it is still null during the constructor.
        Arrays.stream(ServerManager.class.getFields()).filter(e -> e.getName().toLowerCase().startsWith("fo")
                && e.getType().equals(File.class)).forEach(folderField -> {
            try {
                File folder = (File) folderField.get(main.serverManager);
                if (!folder.exists()) {
                    createdFolders.add(folder.getPath());
                    folder.mkdir();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        });
        return createdFolders;
    }

    /**
     * Template jar path for an id, shared by createServer, checkUpdate and updateJars.
     */
    File getServerFile(String jarID) {
        return new File(foTemplates, jarID + ".jar");
    }
}
