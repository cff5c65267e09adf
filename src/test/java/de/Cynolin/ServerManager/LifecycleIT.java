/*
 * Checks what enabling and disabling the plugin leave on disk and in running servers, each test in
 * a fresh directory. A first start creates the server folders, template files, data.yml and
 * config.yml, and later starts keep edited templates and configs. Jars listed in the config are
 * fetched into Servers/Templates only when the stored file's length differs from the download.
 * Servers saved in data.yml come back on restart, refreshed jars included, and "end" stops the
 * ones that run.
 */
package de.Cynolin.ServerManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the plugin does when the proxy enables and disables it. */
class LifecycleIT {

    @TempDir
    Path dir;

    @Test
    void firstStartCreatesFoldersAndTemplateFilesOnce() throws Exception {
        // Writes the config, enables the plugin, then sends "end" so it is disabled again.
        Proxy.start(dir, false).close();
        Path templates = dir.resolve("Servers/Templates");
        assertTrue(Files.isDirectory(dir.resolve("Servers/Data")));
        assertEquals("eula=true", Proxy.read(templates.resolve("eula.txt")).trim());
        assertEquals(Arrays.asList("settings:", "  bungeecord: false"), Files.readAllLines(templates.resolve("spigot.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/ServerManager/data.yml")));
        // Proxy.start wrote this config with the jar Stub, so the plugin kept an existing
        // config.yml.
        assertTrue(Proxy.read(dir.resolve("plugins/ServerManager/config.yml")).contains("Stub"));

        Files.write(templates.resolve("eula.txt"), Arrays.asList("eula=false"));
        // A restart without Proxy.start must leave the edited template untouched.
        new Proxy(dir).close();
        assertEquals("eula=false", Proxy.read(templates.resolve("eula.txt")).trim());
    }

    @Test
    void exampleConfigStartsServers() throws Exception {
        int port = Proxy.freePort();
        // No config.yml exists in this new directory, so the plugin writes its own example config.
        new Proxy(dir).close();
        Path config = dir.resolve("plugins/ServerManager/config.yml");
        // Each papermc URL, up to the next whitespace, becomes the file URI of the server jar, so
        // the download succeeds offline.
        Files.write(config, Proxy.read(config).replaceAll("https://papermc\\.io\\S*", Proxy.SERVER_JAR.toUri().toString())
                .getBytes(StandardCharsets.UTF_8));
        try (Proxy proxy = new Proxy(dir)) {
            // A jar ID taken from the example config.
            proxy.run("sm create lobby Paper-1-16-5 " + port, "Created lobby.");
            Proxy.awaitPort(port, true);
        }
    }

    @Test
    void jarsAreDownloadedWhenTheirLengthDiffers() throws Exception {
        byte[] jar = Files.readAllBytes(Proxy.SERVER_JAR);
        Path template = dir.resolve("Servers/Templates/Stub.jar");
        // The malformed URL is skipped and start-up goes on.
        Proxy.start(dir, false, "Bad: 'no url'").close();
        assertArrayEquals(jar, Files.readAllBytes(template));
        assertFalse(Files.exists(dir.resolve("Servers/Templates/Bad.jar")));

        byte[] sameLength = new byte[jar.length];
        // Same length but different bytes: the restart leaves the file alone.
        Files.write(template, sameLength);
        new Proxy(dir).close();
        assertArrayEquals(sameLength, Files.readAllBytes(template));

        // A 3-byte file differs in length, so the jar is downloaded again.
        Files.write(template, new byte[]{1, 2, 3});
        new Proxy(dir).close();
        assertArrayEquals(jar, Files.readAllBytes(template));
    }

    @Test
    void savedServersLoadAndEveryServerStopsWithTheProxy() throws Exception {
        int manual = Proxy.freePort();
        int auto = Proxy.freePort();
        // Autostart is off, so neither server runs yet.
        try (Proxy proxy = Proxy.start(dir, false)) {
            proxy.run("sm create manual Stub " + manual, "Created manual.");
            proxy.run("sm create auto Stub " + auto, "Created auto.");
        }
        File dataFile = dir.resolve("plugins/ServerManager/data.yml").toFile();
        Configuration data = ConfigurationProvider.getProvider(YamlConfiguration.class).load(dataFile);
        // The proxy has exited, so editing data.yml now is not overwritten; only auto gets its own
        // autostart flag.
        data.set("Servers.auto.autostart", true);
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(data, dataFile);
        Path manualJar = dir.resolve("Servers/Data/manual/server.jar");
        Files.write(manualJar, new byte[]{1, 2, 3});

        // The config still says autostart false, so only the per-server flag in data.yml starts
        // auto.
        try (Proxy proxy = new Proxy(dir)) {
            Proxy.awaitPort(auto, true);
            assertFalse(Proxy.isListening(manual));
            // The damaged jar of a server that did not start was still refreshed on load.
            assertArrayEquals(Files.readAllBytes(Proxy.SERVER_JAR), Files.readAllBytes(manualJar));
            proxy.watch("auto");
            proxy.run("sm command auto say hi", "(§aauto§7) §8|§7 [Server] hi");
            proxy.run("sm start manual", "Starting manual...");
            Proxy.awaitPort(manual, true);
            // Deleting works on a running server, after which its name is unknown.
            proxy.run("sm delete manual", "Deleted manual.");
            proxy.run("sm start manual", "Server not found!");
        }
        // "end" disabled the plugin, which stopped the running server.
        assertFalse(Proxy.isListening(auto));
    }
}
