/*
 * Connects to a Cassandra cluster through the driver, reads its schema with
 * CassandraMetaDataVisitor, and turns chosen tables and views into metadata nodes. connect opens a
 * CqlSession, checks it with a query and clears the keyspace cache. getKeySpaces refills that
 * cache, and getDatastores and getDatastore read it, so they must come after it.
 * createNewDatastoreNodes builds one datastore node per named table plus one per
 * ForeignKeysVisitor satellite, and installs the ColRefResolver that getReferenceResolver returns.
 * disconnect closes and drops the session.
 */
package com.zenriza.addons.rdbms.cassandra.reverse;

import com.datastax.oss.driver.api.core.AllNodesFailedException;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.zenriza.addons.rdbms.cassandra.reverse.CassandraMetaDataVisitor.Keyspace;
import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.custom.AttributeRefResolver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Reverser {

	public static final String SERVER_DEFTYPE = "com.stambia.rdbms.server";
	public static final String SERVER_ATTRIBUTE_NODES = "nodes";
	public static final String SERVER_ATTRIBUTE_MODULE = "module";
	public static final String SERVER_ATTRIBUTE_DATACENTER = "physicalName";
	public static final String SERVER_ATTRIBUTE_USERNAME = "user";
	public static final String SERVER_ATTRIBUTE_PASSWORD = "password";

	public static final String SCHEMA_DEFTYPE = "com.stambia.rdbms.schema";
	public static final String SCHEMA_ATTRIBUTE_PHYSICAL_NAME = "name";

	public static final String DATASTORE_DEFTYPE = "com.stambia.rdbms.datastore";
	public static final String DATASTORE_ATTRIBUTE_TYPE = "type";
	public static final String DATASTORE_ATTRIBUTE_PHYSICAL_NAME = "name";

	public static final String COLUMN_DEFTYPE = "com.stambia.rdbms.column";
	public static final String COLUMN_ATTRIBUTE_PHYSICAL_NAME = "name";
	public static final String COLUMN_ATTRIBUTE_DATATYPE = "type";
	public static final String COLUMN_ATTRIBUTE_NULLABLE = "nullable";

	public static final String PK_DEFTYPE = "com.stambia.rdbms.pk";

	public static final String COLREF_DEFTYPE = "com.stambia.rdbms.colref";
	public static final String COLREF_ATTRIBUTE_REF = "ref";

	public static final String DEFAULT_CHECK_REQUEST = "SELECT now() FROM system.local;";
	
	public CqlSession getSession() {
		return session;
	}

	private CqlSession session;

	/**
	 * Resolves the ref attribute of a colref under a pk node by looking up a column of the same
	 * name in the datastore that holds the pk. Any other attribute or context resolves to an empty
	 * list.
	 */
	private class ColRefResolver implements AttributeRefResolver {

		private List<Object> resolvePKReference(MdNode pkNode, MdNode referencedColumn) {
			MdNode datastore = (MdNode) pkNode.eContainer();
			MdNode res = datastore.getNodeByName(COLUMN_DEFTYPE, referencedColumn.getName());
			if (res != null)
				return Collections.singletonList(res);
			return Collections.emptyList();
		}

		@Override
		public List<Object> resolve(MdNode context, Attribute attribute) {
			if (attribute.getDefType().equals(COLREF_DEFTYPE + "." + COLREF_ATTRIBUTE_REF)) {
				MdNode contextParent = (MdNode) context.eContainer();
				// PK
				if (contextParent.getDefType().equals(PK_DEFTYPE)) {
					return resolvePKReference(contextParent, (MdNode) attribute.getRef());
				}
			}

			return Collections.emptyList();
		}
	}

	private CassandraMetaDataVisitor visitor = new CassandraMetaDataVisitor();
	private Map<String, Keyspace> keySpaces = new HashMap<>();
	private MdNode substituteContainer;
	private ColRefResolver referenceResolver;

	/*
	 * initialize with the substitutionContainer
	 */
	public Reverser(MdNode substituteContainer) {
		this.substituteContainer = substituteContainer;
	}

	public void connect(String nodes, String datacenter, String user, String password) {
		// Null marks the cache stale, so the next getKeySpaces call rebuilds it from the new
		// session.
		this.keySpaces = null;

		// If there are many nodes split the string and build the SocketAddress list.
		List<String> nodeNames = new ArrayList<>(Arrays.asList(nodes.split(",")));

		List contactPoints = new ArrayList<>();
		// Each comma-separated entry is host or host:port. Example: "hostA:9043,hostB" gives
		// (hostA, 9043) and (hostB, 9042). Entries are not trimmed, and a non-numeric port throws
		// NumberFormatException.
		for (String item : nodeNames) {
			InetSocketAddress isa = null;
			if (item.indexOf(":") > -1) {
				isa = new InetSocketAddress(item.substring(0, item.indexOf(":")),
						Integer.valueOf(item.substring(item.indexOf(":") + 1)));
			} else {
				isa = new InetSocketAddress(item, 9042);
			}
			contactPoints.add(isa);
		}

		try {
			CqlSessionBuilder builder = CqlSession.builder().addContactPoints(contactPoints);
	
			// Credentials are added only for a non-empty user; the password is passed as given.
			if (user != null && !user.isEmpty()) {
				builder = builder.withAuthCredentials(user, password);
			}

			// If there is no data center name we omit the withLocalDatacenter option
			if (datacenter != null && !datacenter.isEmpty()) {
				builder = builder.withLocalDatacenter(datacenter);
			}
			// The session is kept before the check query runs, so if the query throws, the field
			// still holds the new session.
			this.session = builder.build();
			//check that everything is fine
			session.execute(DEFAULT_CHECK_REQUEST);
					
		} catch (AllNodesFailedException e) {
			throw e;
		} catch (IllegalStateException e) {
			throw new IllegalStateException("Connection failed : Datacenter is missing", e);
		}
	}

	public void disconnect() {
		if (session != null) {
			session.close();
			session = null;
		}
	}

	public Collection<Keyspace> getKeySpaces() {
		// Built on demand and keyed by keyspace name.
		if (keySpaces == null) {
			this.keySpaces = new HashMap<>();
			visitor.visit(session.getMetadata()).stream().forEach(k -> keySpaces.put(k.getName(), k));
		}
		return this.keySpaces.values();
	}

	public Collection<CassandraMetaDataVisitor.Datastore> getDatastores(String keyspace) {
		
		Keyspace k = keySpaces.get(keyspace);
		if (k == null)
			throw new IllegalStateException(String.format("The Keyspace %s does not exist.", keyspace ));
		
		// The first call for a keyspace loads its tables and views; later calls return the same
		// collection.
		if (k.getDatastore() == null)
			visitor.visit(k);
		return k.getDatastore();
	}

	public CassandraMetaDataVisitor.Datastore getDatastore(String keyspace, String dataStoreName) {
		Keyspace k = keySpaces.get(keyspace);
		// Precondition: the keyspace exists and getDatastores has loaded its datastores, since
		// both are dereferenced here.
		Optional<CassandraMetaDataVisitor.Datastore> dataStore = k.getDatastore().stream()
				.filter(t -> t.getName().equals(dataStoreName)).findAny();
		if (!dataStore.isEmpty()) {
			CassandraMetaDataVisitor.Datastore item = dataStore.get();
			// The visited flag makes repeated lookups leave the columns unchanged. Returns null
			// when no datastore has that name.
			visitor.visit(item);
			return item;
		}
		return null;
	}

	/**
	 * The schema node's name is the datacenter, while its physical-name attribute holds the
	 * keyspace.
	 */
	public MdNode createNewServerNode(String name, String nodes, String module, String datacenter, String username,
			String password, String keyspace) {
		MdNode server = MdFactory.eINSTANCE.createMdNode();
		server.setSubstituteContainer(substituteContainer);
		server.setDefType(SERVER_DEFTYPE);
		server.setName(name);
		server.setAttribute(SERVER_ATTRIBUTE_NODES, nodes, false);
		server.setAttribute(SERVER_ATTRIBUTE_MODULE, module, false);
		server.setAttribute(SERVER_ATTRIBUTE_DATACENTER, datacenter, false);
		server.setAttribute(SERVER_ATTRIBUTE_USERNAME, username, false);
		server.setAttribute(SERVER_ATTRIBUTE_PASSWORD, password, false);

		MdNode schema = MdFactory.eINSTANCE.createMdNode();
		server.getNode().add(schema);
		schema.setDefType(SCHEMA_DEFTYPE);
		schema.setName(datacenter);
		schema.setAttribute(SCHEMA_ATTRIBUTE_PHYSICAL_NAME, keyspace, false);
		return server;
	}

	private MdNode createColumnMd(MdNode ds,  CassandraMetaDataVisitor.AbstractDatastore dataStore, CassandraMetaDataVisitor.Column c) {
		MdNode mdCol = MdFactory.eINSTANCE.createMdNode();
		ds.getNode().add(mdCol);
		mdCol.setDefType(COLUMN_DEFTYPE);
		mdCol.setName(c.getName());
		mdCol.setAttribute(COLUMN_ATTRIBUTE_PHYSICAL_NAME, c.getName(), false);
		mdCol.setAttribute(COLUMN_ATTRIBUTE_DATATYPE, c.getType(), false);
		// Only non-key columns are marked nullable. contains compares by name, so a satellite's
		// copied key columns also count as key.
		if (!dataStore.getPrimaryKey().contains(c))
			mdCol.setAttribute(COLUMN_ATTRIBUTE_NULLABLE, Boolean.TRUE.toString(), false);
		return mdCol;

	}

	private MdNode createDatastore(CassandraMetaDataVisitor.AbstractDatastore datastore) {
		MdNode ds = MdFactory.eINSTANCE.createMdNode();
		ds.setSubstituteContainer(substituteContainer);
		ds.setDefType(DATASTORE_DEFTYPE);
		ds.setName(datastore.getName());
		ds.setAttribute(DATASTORE_ATTRIBUTE_PHYSICAL_NAME, datastore.getName(), false);
		ds.setAttribute(DATASTORE_ATTRIBUTE_TYPE, datastore.getType().name(), false);

		// Column nodes are kept by name so the pk colrefs below can point at the nodes just made.
		// Each key column needs a same-named entry in columns, or its ref is null.
		Map<String, MdNode> mdColPerName = new HashMap<>();
		for (CassandraMetaDataVisitor.Column c : datastore.getColumn()) {
			MdNode mdCol = createColumnMd(ds, datastore, c);
			mdColPerName.put(mdCol.getName(), mdCol);
		}

		MdNode pk = null;
		for (CassandraMetaDataVisitor.Column c : datastore.getPrimaryKey()) {

			// The pk node is created lazily, so a datastore without key columns gets none.
			if (pk == null) {
				pk = MdFactory.eINSTANCE.createMdNode();
				pk.setDefType(PK_DEFTYPE);
				ds.getNode().add(pk);
			}

			MdNode colRef = MdFactory.eINSTANCE.createMdNode();
			colRef.setDefType(COLREF_DEFTYPE);
			pk.getNode().add(colRef);
			colRef.setRefAttribute(COLREF_ATTRIBUTE_REF, mdColPerName.get(c.getName()), false);
		}

		return ds;
	}

	/**
	 * Each table name must name a datastore in a keyspace already loaded through getDatastores,
	 * since getDatastore dereferences the result.
	 */
	public List<MdNode> createNewDatastoreNodes(String keyspace, Collection<String> tableNames) {
		this.referenceResolver = new ColRefResolver();
		List<MdNode> res = new ArrayList<MdNode>();

		ForeignKeysVisitor fkVisitor = new ForeignKeysVisitor();

		for (String s : tableNames) {
			CassandraMetaDataVisitor.Datastore dataStore = getDatastore(keyspace, s);

			// Runs before createDatastore because tuple and user-defined handling append columns
			// to the owner. The satellites copy the owner's key, which getDatastore's visit has
			// already filled.
			for (CassandraMetaDataVisitor.Column c : dataStore.getForeignKey())
				 fkVisitor.visit(dataStore, c);
			
			MdNode ds = createDatastore(dataStore);
			res.add(ds);
		}

		// Satellite nodes come after all table nodes, in the order the satellites were created.
		for (CassandraMetaDataVisitor.VirtualDatastore d: fkVisitor.satelliteDatastores)
			res.add(createDatastore(d));

		return res;
	}

	public AttributeRefResolver getReferenceResolver() {
		return referenceResolver;
	}

}
