/*
 * Plugin entry point: onEnable sets the instance before building ServerManager, whose static
 * folder fields read it, and registers the command only if that setup succeeded; onDisable stops
 * every managed server.
 */
package de.Cynolin.ServerManager;

import de.Cynolin.ServerManager.Commands.ServerManagerCommand;

import java.io.IOException;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;

public class main extends Plugin {

    public static main instance;
    public static ServerManager serverManager;

    @Override
    public void onEnable() {
        instance = this;

        try {
            serverManager = new ServerManager();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        BungeeCord.getInstance().getPluginManager().registerCommand(this, new ServerManagerCommand("servermanager", "servermanager.use", "sm"));

    }

    @Override
    public void onDisable() {
        if (serverManager != null) serverManager.stopServers();
    }
}
