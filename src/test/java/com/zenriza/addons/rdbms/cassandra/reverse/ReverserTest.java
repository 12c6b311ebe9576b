/*
 * Creates a keyspace whose one table has a composite key, a set, a list, a map, a frozen user type
 * and a tuple, reverses it through Reverser, and checks each resulting datastore against the
 * compact string that describe builds. The user type becomes one nullable column per field, the
 * tuple a nullable varchar, and each collection a customer_vt_ datastore of its own that repeats
 * the key columns.
 */
package com.zenriza.addons.rdbms.cassandra.reverse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.stambia.md.MdNode;
import com.stambia.md.util.MdAttributeReader;
import com.zenriza.addons.rdbms.cassandra.Cql;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ReverserTest {

    /** Each column's name and type, with a "?" when it is nullable; then each pk colref's column, in order. */
    private static String describe(MdNode datastore) throws Exception {
        StringBuilder b = new StringBuilder();
        for (MdNode n : datastore.getNode()) {
            if (n.getDefType().equals(Reverser.COLUMN_DEFTYPE)) {
                b.append(n.getName()).append(' ').append(MdAttributeReader.readAttribute("type", n))
                    .append(MdAttributeReader.readAttribute("nullable", n).equals("true") ? "?" : "").append(", ");
            }
        }
        b.append("pk");
        // The pk node is looked up by defType with a null name. The assertSame below makes sure
        // each colref points to a column of this datastore, not to the same-named column of
        // another one.
        for (MdNode colref : datastore.getNodeByName(Reverser.PK_DEFTYPE, null).getNode()) {
            MdNode column = colref.getAttribute(Reverser.COLREF_ATTRIBUTE_REF).getRef();
            assertSame(datastore, column.eContainer());
            b.append(' ').append(column.getName());
        }
        return b.toString();
    }

    @Test
    void reversesColumnsKeysCollectionsAndUserTypes() throws Exception {
        Cql.keyspace("reverser_it",
            "CREATE TYPE reverser_it.address (street text, zip int)",
            "CREATE TABLE reverser_it.customer (id int, region text, name text, tags set<text>, phones list<text>, "
                + "prefs map<text, int>, home frozen<address>, pos tuple<int, int>, PRIMARY KEY ((id), region))");
        Reverser reverser = new Reverser(null);
        reverser.connect("localhost:9042", "datacenter1", "", "");
        try {
            reverser.getKeySpaces();
            assertEquals(List.of("customer"), reverser.getDatastores("reverser_it").stream().map(d -> d.getName()).collect(Collectors.toList()));
            Map<String, MdNode> byName = reverser.createNewDatastoreNodes("reverser_it", List.of("customer")).stream()
                .collect(Collectors.toMap(MdNode::getName, Function.identity()));

            assertEquals("TABLE", MdAttributeReader.readAttribute("type", byName.get("customer")));
            // Only the key columns id and region lack the "?"; tags, phones and prefs are not
            // columns here but datastores of their own.
            assertEquals("id INT, region TEXT, name TEXT?, home_street TEXT?, home_zip INT?, pos varchar?, pk id region",
                describe(byName.get("customer")));
            // A set puts its value column into the key, so that column is not nullable; a list is
            // keyed by an SQL_INTEGER index and a map by its key, and both leave the value
            // nullable.
            assertEquals("id INT, region TEXT, tags_value TEXT, pk id region tags_value", describe(byName.get("customer_vt_tags")));
            assertEquals("id INT, region TEXT, phones_index SQL_INTEGER, phones_value TEXT?, pk id region phones_index",
                describe(byName.get("customer_vt_phones")));
            assertEquals("id INT, region TEXT, prefs_key TEXT, prefs_value INT?, pk id region prefs_key", describe(byName.get("customer_vt_prefs")));
        } finally {
            reverser.disconnect();
        }
    }
}
