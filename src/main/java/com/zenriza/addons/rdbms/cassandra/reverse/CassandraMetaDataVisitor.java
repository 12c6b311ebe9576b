/*
 * Wraps Cassandra driver schema metadata in a keyspace, datastore and column model that is filled
 * step by step. visit(Metadata) builds empty Keyspace wrappers. visit(Keyspace) adds the
 * keyspace's tables and views. visit(Datastore) sorts a datastore's columns into plain columns,
 * primary key and a third list of collection, tuple, custom or user-defined typed columns, which
 * ForeignKeysVisitor handles later. The calls must run in that order: a keyspace's datastore
 * collection stays null until visit(Keyspace), and a datastore's lists stay empty until
 * visit(Datastore).
 */
package com.zenriza.addons.rdbms.cassandra.reverse;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.metadata.Metadata;
import com.datastax.oss.driver.api.core.metadata.schema.ColumnMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.KeyspaceMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.RelationMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.TableMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.ViewMetadata;
import com.datastax.oss.driver.api.core.type.CustomType;
import com.datastax.oss.driver.api.core.type.DataType;
import com.datastax.oss.driver.api.core.type.ListType;
import com.datastax.oss.driver.api.core.type.MapType;
import com.datastax.oss.driver.api.core.type.SetType;
import com.datastax.oss.driver.api.core.type.TupleType;
import com.datastax.oss.driver.api.core.type.UserDefinedType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CassandraMetaDataVisitor {
	
	public enum DatastoreType 
	{
		TABLE,
		VIEW
	}
	
	public static class Keyspace
	{
		public String getName()
		{
			return md.getName().toString();
		}
		
		/**
		 * Null until visit(Keyspace) assigns it; Reverser treats null as "not yet loaded".
		 */
		private Collection<Datastore> tables;
		
		public Collection<Datastore> getDatastore()
		{
			return tables;
		}
		
		private KeyspaceMetadata md;
		
		private static Keyspace of(KeyspaceMetadata md)
		{
			Keyspace res = new Keyspace();
			res.md = md;
			return res;
		}
	}
	
	public static abstract class AbstractDatastore
	{
		public abstract String getName();
		
		protected DatastoreType type;
		
		protected Collection<Column> columns = new ArrayList<>();
		protected List<Column> pk = new ArrayList<>();
		/**
		 * Holds columns whose type is a collection, tuple, custom or user-defined type, not
		 * declared foreign keys. These columns are kept out of columns and pk.
		 */
		protected List<Column> fk = new ArrayList<>();
		
		public Collection<Column> getColumn()
		{
			return columns;
		}
		
		public List<Column> getPrimaryKey()
		{
			return pk;
		}
		
		public List<Column> getForeignKey()
		{
			return fk;
		}
		
		public DatastoreType getType()
		{
			return type;
		}	
	}
	
	public static class Datastore extends AbstractDatastore
	{
		private RelationMetadata md;
		
		
		/**
		 * Guards visit(Datastore), so a repeated lookup does not append the same columns to the
		 * lists again.
		 */
		private boolean visited;
		
		@Override
		public String getName()
		{
			return md.getName().toString();
		}
		
		private static Datastore of(TableMetadata md)
		{
			Datastore res = new Datastore();
			res.md = md;
			res.type = DatastoreType.TABLE;
			return res;
		}
		
		private static Datastore of(ViewMetadata md)
		{
			Datastore res = new Datastore();
			res.md = md;
			res.type = DatastoreType.VIEW;
			return res;
		}

		
	}
	
	public static class VirtualDatastore extends AbstractDatastore
	{
		/**
		 * Virtual datastores have no driver metadata, so the name given at construction is the
		 * only source for getName().
		 */
		String name;
		
		VirtualDatastore(String name)
		{
			this.name = name;
			this.type = DatastoreType.TABLE; //by default
		}
		
		@Override
		public String getName()
		{
			return name;
		}
	}
	
	public static class Column 
	{
		protected ColumnMetadata md;
	
		public static Column of(ColumnMetadata md)
		{
			Column col = new Column();
			col.md = md;
			return col;
		}
		
		public String getType()
		{
			return md.getType().toString();
		}
		
		public String getName()
		{
			return md.getName().toString();
		}

		/**
		 * Equality is by name only, so a VirtualColumn counts as equal to a Column of the same
		 * name. The contains() checks in ForeignKeysVisitor and Reverser rely on this.
		 */
		@Override
		public boolean equals(Object o)
		{
			return o instanceof Column && getName().equals(((Column) o).getName());
		}

		@Override
		public int hashCode()
		{
			return getName().hashCode();
		}
	}

	
	//************************* VISITORS  ************************ */
	
	
	public List<Keyspace> visit(Metadata md)
	{
		List<Keyspace> keySpaces = new ArrayList<>();
		Map<CqlIdentifier, KeyspaceMetadata> keyspaces = md.getKeyspaces();
		keyspaces.values().stream().forEach(k -> keySpaces.add(Keyspace.of(k)));
		return keySpaces;
	}

	public void visit(Keyspace k)
	{
		// Datastore does not override equals, so the set compares by identity. A table and a view
		// with the same name are both kept.
		Set<Datastore> tables = new HashSet<Datastore>();
		k.md.getTables().values().forEach(t -> tables.add(Datastore.of(t)));
		k.md.getViews().values().forEach(t -> tables.add(Datastore.of(t)));
		k.tables = tables;
	}
	
	public void visit(Datastore datastore)
	{
		if (datastore.visited)
			return;
		// Example: for columns id int, tags set<text> and addr of a user-defined type, fkColsMd is
		// [tags, addr], columns gets [id] and fk gets [tags, addr].
		List<ColumnMetadata> fkColsMd = datastore.md.getColumns().values()
				.stream()
				.filter(cMd -> isComplexDatatype(cMd.getType()) || isUserDefinedDatatype(cMd.getType()) )
				.collect(Collectors.toList());
		
		datastore.md.getColumns().values()
				.stream()
				.filter(cMd -> !fkColsMd.contains(cMd))
				.forEach(cMd -> datastore.columns.add(Column.of(cMd)));
		
		// Primary key columns keep the driver's order but drop any complex-typed ones. This
		// matches columns, which drops the same ones.
		datastore.md.getPrimaryKey()
				.stream()
				.filter(cMd -> !fkColsMd.contains(cMd))
				.forEach(cMd -> datastore.pk.add(Column.of(cMd)));
		
		fkColsMd.forEach(c -> datastore.fk.add(Column.of(c)));
		// Set only after all three lists are filled, so an exception part way through leaves the
		// datastore unvisited.
		datastore.visited = true;
		
	}
	
	/**
	 * User-defined types are tested separately because callers expand them field by field, while
	 * these types become varchar columns or satellites.
	 */
	static boolean isComplexDatatype(DataType t)
	{
		if (t instanceof CustomType || t instanceof ListType || t instanceof MapType || t instanceof SetType || t instanceof TupleType)
			return true;
		return false;
	}
	
	static boolean isUserDefinedDatatype(DataType t)
	{
		return (t instanceof UserDefinedType);	
	}
	
	
	
}
