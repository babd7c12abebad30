/*
 * An immutable holder of one server's id, name, address, country and description, all set once in
 * the constructor and read through getters.
 */
package com.app.rtt.protocols;

public class Server {

    private final String name;
    private final String ip;
    private final String description;
    private final String country;
    private final int serverId;

    /**
     * Arguments come as id, name, ip, country, description, which differs from the field order.
     */
    public Server(int serverId, String name, String ip, String country, String description)
    {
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
