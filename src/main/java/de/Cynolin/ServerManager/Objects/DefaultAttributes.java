/*
 * Holds the default settings, namely the jar ID map and the RAM, parameter, autostart and
 * config-server values, plus a case-insensitive jar ID check.
 */
package de.Cynolin.ServerManager.Objects;

import java.util.Map;

public class DefaultAttributes {
    public Map<String,String> jars;
    public String maxRam;
    public String parameters;
    public boolean autostart;
    public boolean disableConfigServers;

    public DefaultAttributes(Map<String, String> jars, String maxRam, String parameters, boolean autostart,boolean disableConfigServers) {
        this.jars = jars;
        this.maxRam = maxRam;
        this.parameters = parameters;
        this.autostart = autostart;
        this.disableConfigServers = disableConfigServers;
    }

    /**
     * Matches keys ignoring case, so "Paper" counts when the key is "paper".
     */
    public boolean jarExists(String jarid){
        return jars.keySet().stream().anyMatch(e-> e.equalsIgnoreCase(jarid));
    }
}
