/*
 * Dispatches the proxy command's arguments, by their count and first word, to operations on
 * main.serverManager, which holds the servers and the jar IDs. Lookups and server actions are
 * handed to the proxy scheduler as lambdas that capture sender and args, so they run after execute
 * has returned. Help text and usage errors are sent at once. Every reply passes through
 * sendMessage, which splits the text on newlines and puts the colored prefix on each line;
 * multiLine builds such newline-joined text.
 */
package de.Cynolin.ServerManager.Commands;

import de.Cynolin.ServerManager.Objects.ServerObject;
import de.Cynolin.ServerManager.main;

import java.util.Arrays;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles "/sm" subcommands. Replies go to the sender that issued the subcommand, and every server
 * action runs on the proxy scheduler's async pool.
 */
public class ServerManagerCommand extends Command{
    public ServerManagerCommand(String name, String permission, String... aliases) {
        super(name, permission, aliases);
    }
    /**
     * Branches are tested in order. One word selects jars or help, and two words select a server
     * action. Three or more words starting with command forward the rest, and exactly four
     * starting with create build a server. Anything else, such as three words not starting with
     * command, falls through to help.
     */
    public void execute(CommandSender sender, String[] args) {
        if (args.length ==0)
            sendHelp(sender);
        else if (args.length ==1){
            // Switch matches are case-sensitive, unlike the equalsIgnoreCase tests for command and
            // create below, so "JARS" lands in default.
            switch (args[0]) {
                case "jars":
                    sendMessage(sender, "IDs:");
                    // Each jar ID gets a green color code and the IDs are joined with newlines, so
                    // sendMessage prints one prefixed line per ID. An empty map yields an empty
                    // string, which still splits into one prefixed line.
                    sendMessage(sender, multiLine(main.serverManager.defaultAttributes.jars.keySet().stream().map(e -> "§a" + e).toArray(String[]::new)));
                    break;
                case "help":
                    sendHelp(sender);
                    break;
                default:
                    sendMessage(sender, "§cUnknown command!");
                    sendHelp(sender);
            }
        }
        else if (args.length ==2){
            switch (args[0]){
                case "console":
                    BungeeCord.getInstance().getScheduler().runAsync(main.instance,()->{
                        // The lookup happens inside the task, so the result reflects server state
                        // when the task runs rather than when the command was typed.
                        ServerObject serverObject = main.serverManager.getServer(args[1]);
                        // Only a found server whose process is alive is passed on to
                        // monitorServer, along with the sender.
                        if (serverObject == null)
                            sendMessage(sender, "§cServer not found!");
                        else if (!serverObject.isAlive())
                            sendMessage(sender, "§cServer not running!");
                        else
                            main.serverManager.monitorServer(sender,serverObject);
                    });
                    break;
                case "start":
                    BungeeCord.getInstance().getScheduler().runAsync(main.instance,()-> {
                        ServerObject serverObject = main.serverManager.getServer(args[1]);
                        if (serverObject == null)
                            sendMessage(sender, "§cServer not found!");
                        else if (serverObject.isAlive())
                            sendMessage(sender, "§cServer is already running!");
                        else {
                            // The notice is sent before startServer is called, and no completion
                            // message follows it.
                            sendMessage(sender, "Starting " + serverObject.name + "...");
                            main.serverManager.startServer(serverObject);
                        }
                    });
                    break;
                case "stop":
                    BungeeCord.getInstance().getScheduler().runAsync(main.instance,()-> {
                        ServerObject serverObject = main.serverManager.getServer(args[1]);
                        if (serverObject == null)
                            sendMessage(sender, "§cServer not found!");
                        else if (!serverObject.isAlive())
                            sendMessage(sender, "§cServer not running!");
                        else {
                            sendMessage(sender, "Stopping " + serverObject.name + "...");
                            // "Stopped" is reported only after stopServer returns on this same
                            // async task.
                            main.serverManager.stopServer(serverObject);
                            sendMessage(sender, "Stopped " + serverObject.name + ".");
                        }
                    });
                    break;
                case "delete":
                    BungeeCord.getInstance().getScheduler().runAsync(main.instance,()-> {
                        ServerObject serverObject = main.serverManager.getServer(args[1]);
                        if (serverObject == null)
                            sendMessage(sender, "§cServer not found!");
                        else {
                            // Unlike start and stop, this makes no isAlive check, so deleteServer
                            // is called whether or not the server's process is running.
                            sendMessage(sender, "Deleting " + serverObject.name + "...");
                            main.serverManager.deleteServer(serverObject);
                            sendMessage(sender, "Deleted " + serverObject.name + ".");
                        }
                    });
                    break;
                default:
                    sendMessage(sender, "§cUnknown command!");
                    sendHelp(sender);

            }
        }
        else if (args.length>= 3 && args[0].equalsIgnoreCase("command"))
            BungeeCord.getInstance().getScheduler().runAsync(main.instance,()-> {
                ServerObject serverObject = main.serverManager.getServer(args[1]);
                if (serverObject == null)
                    sendMessage(sender, "§cServer not found!");
                else {
                    // Joins every word after the server name with single spaces; for example, args
                    // [command, lobby, say, hi] give "say hi". The lookup above only gates the
                    // call, since sendCommand receives the name string rather than the found
                    // object.
                    String command = String.join(" ", Arrays.copyOfRange(args,2,args.length));
                    main.serverManager.sendCommand(args[1],command);
                }
        });
        else if (args.length == 4 && args[0].equalsIgnoreCase("create"))
            BungeeCord.getInstance().getScheduler().runAsync(main.instance,()-> {
            String name = args[1];
            String jarid = args[2];
            int port;
            try {
                // parseInt throws on non-numeric text, and the range test throws outside 1 to
                // 65535. Both are caught alike, so "abc" and "70000" give the same error, and
                // return ends the task before anything is created.
                port = Integer.parseInt(args[3]);
                if (port > 65535 || port < 1)
                    throw new Exception();
            } catch (Exception e) {
                sendMessage(sender, "§cEnter a valid port!");
                return;
            }
            // The name and port clash is checked before the jar ID, so a taken name is reported
            // even when the jar ID is also unknown.
            if (main.serverManager.serverExists(name,port)) {
                sendMessage(sender, "§cServer name / port already in use!");
            } else if (!main.serverManager.defaultAttributes.jarExists(jarid)) {
                sendMessage(sender, "§cID not found!");
            } else {
                sendMessage(sender, "Creating " + name + "...");
                main.serverManager.createServer(name,jarid, port);
                sendMessage(sender, "Created " + name + ".");
            }
        });
        else
            sendHelp(sender);
    }
    void sendHelp(CommandSender commandSender){
        sendMessage(commandSender, multiLine(
                "§7<§ahelp§7>",
                "/sm help §8- §aShows this menu",
                "/sm jars §8- §aShows all available jars for creation",
                "/sm console [§aserver name§7] §8- §aShows the output of the console",
                "/sm start [§aserver name§7] §8- §aStart a server",
                "/sm stop [§aserver name§7] §8- §aStop a server",
                "/sm delete [§aserver name§7] §8- §aDelete a server",
                "/sm command [§aserver name§7] [§acommand§7] §8- §aSend a command to a server",
                "/sm create [§aserver name§7] [§ajar id§7] [§aport§7] §8- §aCreate a server",
                "§7<§c/§ahelp§7>"
        ));
    }
    void sendMessage(CommandSender commandSender, String message){
        // Splitting on newlines makes each line a separate chat message with its own prefix; for
        // example, "a\nb" sends two prefixed messages.
        Arrays.stream(message.split("\n")).forEach(e-> commandSender.sendMessage("§6S§5C§cR§8 |§7 "+e));
    }
    String multiLine(String... lines){
        return String.join("\n", lines);
    }
}
