package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.MongoDBReader;
import com.ellefen.mongodbcloud.sql.DriverException;

import java.util.ArrayList;
import java.util.Random;

/**
 * What the server said about itself: the isMaster reply (replica set, role, hosts, size limits)
 * and the buildInfo version.
 */
public class ServerInfo {
    private String replicaSetName;
    private boolean master;
    private boolean shardRouter;
    private boolean secondary;
    private String primary;
    private final ArrayList<String> hosts = new ArrayList<String>();
    private int maxMessageSize;
    /** 0 until the server reports it; no filter is then pushed down. */
    private int maxBsonObjectSize;
    private int maxWireVersion;
    private String serverVersion;
    private int serverVersionNumber;
    private final Random random = new Random();

    /** Runs isMaster on the connection and records the reply here. */
    public void applyTo(MongoDBReader wire) throws DriverException {
        hosts.clear();
        wire.loadServerInfo(this);
    }

    /** Runs buildInfo and records the version, e.g. "3.6.2" as 30602. */
    public void readServerVersion(MongoDBReader wire) throws DriverException {
        serverVersion = wire.getServerVersion();
        serverVersionNumber = 0;
        if (null != serverVersion) {
            String[] parts = serverVersion.split("[^0-9]+");
            int scale = 10000;
            for (int i = 0; i < parts.length && scale > 0; i++) {
                if (parts[i].isEmpty()) {
                    continue;
                }
                serverVersionNumber += Integer.parseInt(parts[i]) * scale;
                scale /= 100;
            }
        }
    }

    public String getServerVersion() {
        return serverVersion;
    }

    /** major * 10000 + minor * 100 + patch; 0 before readServerVersion. */
    public int getServerVersionNumber() {
        return serverVersionNumber;
    }

    public String getReplicaSetName() {
        return replicaSetName;
    }

    public void setReplicaSetName(String name) {
        replicaSetName = name;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    /** True for a mongos, which takes the read preference itself. */
    public boolean isShardRouter() {
        return shardRouter;
    }

    public void setShardRouter(boolean shardRouter) {
        this.shardRouter = shardRouter;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }

    /** The primary's "host:port". */
    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public void addHost(String host) {
        hosts.add(host);
    }

    /**
     * Removes and returns a random replica-set host other than the primary, or null when none is
     * left, so each call offers a host not tried yet.
     */
    public String takeRandomHost() {
        hosts.remove(primary);
        if (hosts.isEmpty()) {
            return null;
        }
        return hosts.remove(random.nextInt(hosts.size()));
    }

    public void setMaxMessageSize(int size) {
        maxMessageSize = size;
    }

    public void setMaxBsonObjectSize(int size) {
        maxBsonObjectSize = size;
    }

    /** The largest document the server takes (maxBsonObjectSize). */
    public int getMaxDocumentSize() {
        return maxBsonObjectSize;
    }

    public void setMaxWireVersion(int version) {
        maxWireVersion = version;
    }
}
