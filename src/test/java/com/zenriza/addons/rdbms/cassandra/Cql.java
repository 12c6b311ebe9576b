package com.zenriza.addons.rdbms.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;

import java.net.InetSocketAddress;

/** Runs CQL on the Cassandra that the test command starts. */
public final class Cql {

    private Cql() {
    }

    public static void execute(String... statements) {
        // The driver needs the local datacenter's name once a contact point is given, so it must
        // match the datacenter of the Cassandra on localhost:9042.
        try (CqlSession session = CqlSession.builder().addContactPoint(new InetSocketAddress("localhost", 9042))
            .withLocalDatacenter("datacenter1").build()) {
            for (String s : statements) {
                session.execute(s);
            }
        }
    }

    /** Drops and creates the keyspace, then runs the statements, whose names are qualified by the keyspace. */
    public static void keyspace(String name, String... statements) {
        // Two slots go ahead of the caller's statements for the drop and the create; with no
        // statements the keyspace is only recreated empty.
        String[] all = new String[statements.length + 2];
        all[0] = "DROP KEYSPACE IF EXISTS " + name;
        // One replica with SimpleStrategy suits a single-node cluster.
        all[1] = "CREATE KEYSPACE " + name + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}";
        System.arraycopy(statements, 0, all, 2, statements.length);
        execute(all);
    }
}
