/*
 * Holds the wizard's input as plain mutable fields, each null until it is set. The two collections
 * are created once and never replaced. Their getters hand out the live objects, so callers fill
 * them in place; there are no setters for them.
 */
package com.zenriza.addons.rdbms.cassandra.wizard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * What the user fills in the {@link CassandraWizard}: the server's connection and the datastores to reverse.
 */
public class Bean {

    private String name;

    private String nodes;

    private String datacenter;

    private String module;

    private String username;

    private String password;

    private String keyspace;

    /**
     * A TreeSet keeps datastore names sorted in natural order and drops duplicates; adding null
     * throws NullPointerException.
     */
    private final Set<String> datastores = new TreeSet<>();

    /**
     * Unlike datastores, filters keep insertion order and may repeat.
     */
    private final List<String> moduleFilters = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodes() {
        return nodes;
    }

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(String datacenter) {
        this.datacenter = datacenter;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKeyspace() {
        return keyspace;
    }

    public void setKeyspace(String keyspace) {
        this.keyspace = keyspace;
    }

    /**
     * The declared type hides the set behaviour, yet adds through it are still sorted and
     * deduplicated.
     */
    public Collection<String> getDatastores() {
        return datastores;
    }

    public Collection<String> getModuleFilters() {
        return moduleFilters;
    }
}
