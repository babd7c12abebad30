/*
 * Immutable record of one server: its numeric id, name, IP, country and description, set once in
 * the constructor and read only through getters.
 */
package com.app.lgtlogin;

public class Server {
    private final int serverId;
    private final String name;
    private final String ip;
    private final String country;
    private final String description;

    public Server(int serverId, String name, String ip, String country, String description) {
        this.serverId = serverId;
        this.name = name;
        this.ip = ip;
        this.country = country;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getDescription() {
        return description;
    }

    public int getServerId() {
        return serverId;
    }

    public String getCountry() {
        return country;
    }
}
