/*
 * Holds one server's settings and the Process it runs in, if any.
 */
package de.Cynolin.ServerManager.Objects;

public class ServerObject {
    public String name;
    public String parameters;
    public String maxRam;
    public String jarID;
    public boolean autostart;
    public int port;
    public Process process;

    public ServerObject(){
    }

    public ServerObject(String name, String jarID, String parameters, String maxRam, boolean autostart, int port) {
        this.name = name;
        this.jarID = jarID;
        this.parameters = parameters;
        this.maxRam = maxRam;
        this.autostart = autostart;
        this.port = port;
    }

    /**
     * A server that was never started has a null process, which short-circuits to false; one whose
     * process has exited is also not alive.
     */
    public boolean isAlive(){
        return process != null && process.isAlive();
    }
}
