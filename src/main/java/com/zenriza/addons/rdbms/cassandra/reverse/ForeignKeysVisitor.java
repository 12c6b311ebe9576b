/*
 * Turns Cassandra columns of collection, tuple and user-defined type into relational shapes. visit
 * dispatches on the column's driver type. A set, list or map becomes a satellite VirtualDatastore
 * that copies the owner's primary key and adds element, index or key and value columns. A tuple
 * becomes one varchar column on the owner, and a user-defined type becomes one column per field.
 * Satellites pile up in satelliteDatastores across calls, so one instance can serve several
 * tables, and the caller reads that list once all visits are done.
 */
package com.zenriza.addons.rdbms.cassandra.reverse;

import com.datastax.oss.driver.api.core.type.DataType;
import com.datastax.oss.driver.api.core.type.ListType;
import com.datastax.oss.driver.api.core.type.MapType;
import com.datastax.oss.driver.api.core.type.SetType;
import com.datastax.oss.driver.api.core.type.TupleType;
import com.datastax.oss.driver.api.core.type.UserDefinedType;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeysVisitor 
{
  /**
   * Name and type are stored directly and md stays null. The overridden getName and getType keep
   * this working with Column.equals and Reverser.
   */
  static class VirtualColumn extends CassandraMetaDataVisitor.Column
  {
      String name;
      String type;
      
      
      /**
       * The type is converted with DataType.toString, the same form Column.getType produces.
       */
      static VirtualColumn of(String name,  DataType type)
      {
          VirtualColumn v= new VirtualColumn();
          v.name = name;
          v.type = type.toString();
          return v;
      }
      
      static VirtualColumn of(String name,  String type)
      {
          VirtualColumn v= new VirtualColumn();
          v.name = name;
          v.type = type;
          return v;
      }
      
      @Override
      public String getName()
      {
          return name;
      }
      
      @Override
      public String getType()
      {
          return type;
      }      
  }

  /**
   * Appended to by visitSet, visitList and visitMap and never cleared, so reusing an instance
   * keeps earlier satellites.
   */
  List<CassandraMetaDataVisitor.VirtualDatastore> satelliteDatastores = new ArrayList<>();
   
  
  /**
   * Reads col.md directly, so col must wrap driver metadata. A CustomType column matches no branch
   * and adds nothing.
   */
  public void visit(CassandraMetaDataVisitor.Datastore owner, CassandraMetaDataVisitor.Column col)
  {
      if (col.md.getType() instanceof SetType)
          visitSet(owner, col);
      else if (col.md.getType() instanceof ListType)
          visitList(owner, col);
      else if (col.md.getType() instanceof MapType)
          visitMap(owner, col);
      else if (col.md.getType() instanceof TupleType)
          visitTuple(owner, col);
      else if (col.md.getType() instanceof UserDefinedType)
    	  handleUserDefinedType(owner, col, (UserDefinedType)col.md.getType());
          
  }
  
  /**
   * Field names and types are paired by index. Example: column addr with fields street and zip
   * yields addr_street and addr_zip. For collection elements, originCol is the collection column,
   * so its name is the prefix. The name-based contains check skips a field already present.
   */
  private void handleUserDefinedType(CassandraMetaDataVisitor.AbstractDatastore owner, CassandraMetaDataVisitor.Column originCol, UserDefinedType udt)
  {
	  for (int i = 0; i < udt.getFieldNames().size(); i++)
	  {
		  DataType t  = udt.getFieldTypes().get(i);
		  String colName = originCol.getName() + "_" +  udt.getFieldNames().get(i).toString();
		  if (!owner.columns.contains(VirtualColumn.of(colName, t)))
			  owner.columns.add(VirtualColumn.of(colName, t));
	  }
	  
	  
  }
  
  private void visitSet(CassandraMetaDataVisitor.AbstractDatastore owner, CassandraMetaDataVisitor.Column col)
  {
      SetType type = (SetType)col.md.getType();
      
      // Satellite name example: owner users with column tags gives users_vt_tags.
      CassandraMetaDataVisitor.VirtualDatastore satellite = new CassandraMetaDataVisitor.VirtualDatastore(owner.getName() + "_vt_" + col.getName());
      // Copies the owner's key as new Column wrappers over the same metadata. The owner must
      // already have been visited, or its pk is empty.
      owner.getPrimaryKey().forEach(c -> satellite.pk.add(CassandraMetaDataVisitor.Column.of(c.md)));
      
      CassandraMetaDataVisitor.Column value = null;
      // A nested collection, tuple or custom element is stored as one varchar value column. A
      // user-defined element is expanded into field columns instead and gets no value column.
      if (CassandraMetaDataVisitor.isComplexDatatype(type.getElementType()))
      {
          value = VirtualColumn.of(col.getName()+"_value", "varchar");
      }
	   else if (CassandraMetaDataVisitor.isUserDefinedDatatype(type.getElementType()))
	   {
		   handleUserDefinedType(satellite, col, (UserDefinedType)type.getElementType());
	   }
      else 
      {
          value = VirtualColumn.of(col.getName()+"_value", type.getElementType());
      }

      // The key columns go into columns first. The value also joins pk, so a row is identified by
      // owner key plus element. With a user-defined element, the field columns come before the key
      // columns and the key is only the owner's.
      satellite.columns.addAll(satellite.pk);
      if (value != null)
      {
    	  satellite.columns.add(value);
    	  satellite.pk.add(value);
      }
      
      this.satelliteDatastores.add(satellite);
  }
  
  private void visitList(CassandraMetaDataVisitor.AbstractDatastore owner, CassandraMetaDataVisitor.Column col)
  {
      ListType type = (ListType)col.md.getType();
      
      CassandraMetaDataVisitor.VirtualDatastore satellite = new CassandraMetaDataVisitor.VirtualDatastore(owner.getName() + "_vt_" + col.getName());
      owner.getPrimaryKey().forEach(c -> satellite.pk.add(CassandraMetaDataVisitor.Column.of(c.md)));
      
      // This column is typed with the literal "SQL_INTEGER", unlike the CQL type names or
      // "varchar" used for other virtual columns.
      CassandraMetaDataVisitor.Column index = VirtualColumn.of(col.getName()+"_index", "SQL_INTEGER");
      
      CassandraMetaDataVisitor.Column value = null;
      if (CassandraMetaDataVisitor.isComplexDatatype(type.getElementType()))
      {
           value = VirtualColumn.of(col.getName()+"_value", "varchar");
      }
	   else if (CassandraMetaDataVisitor.isUserDefinedDatatype(type.getElementType()))
	   {
		   handleUserDefinedType(satellite, col, (UserDefinedType)type.getElementType());
	   }
      else 
      {
          value = VirtualColumn.of(col.getName()+"_value", type.getElementType());
      }
      // The key is owner key plus index, and the value stays outside it. Example: users_vt_scores
      // gets pk (id, scores_index) and columns (id, scores_index, scores_value).
      satellite.pk.add(index);
      satellite.columns.addAll(satellite.pk);
      if (value != null)
    	  satellite.columns.add(value);
      
      this.satelliteDatastores.add(satellite);
  }
  
  private void visitMap(CassandraMetaDataVisitor.AbstractDatastore owner, CassandraMetaDataVisitor.Column col)
  {
      MapType type = (MapType)col.md.getType();
      CassandraMetaDataVisitor.VirtualDatastore satellite = new CassandraMetaDataVisitor.VirtualDatastore(owner.getName() + "_vt_" + col.getName());
      owner.getPrimaryKey().forEach(c -> satellite.pk.add(CassandraMetaDataVisitor.Column.of(c.md)));
      
      CassandraMetaDataVisitor.Column key = null;
      CassandraMetaDataVisitor.Column value = null;
      
      // A non-user-defined map key joins pk. User-defined key fields go only into columns, ahead
      // of the key columns added by the addAll below.
      if (CassandraMetaDataVisitor.isComplexDatatype(type.getKeyType()))
      { 
          key = VirtualColumn.of(col.getName()+"_key", "varchar");
          satellite.pk.add(key);
      }
      else if (CassandraMetaDataVisitor.isUserDefinedDatatype(type.getKeyType()))
   	  {
   		   handleUserDefinedType(satellite, col, (UserDefinedType)type.getKeyType());
	  }
      else 
      {
    	  key = VirtualColumn.of(col.getName()+"_key", type.getKeyType());
    	  satellite.pk.add(key);
      }
                    
      satellite.columns.addAll(satellite.pk);
      // The map value never joins pk, so a satellite row is keyed by owner key plus map key.
      if (CassandraMetaDataVisitor.isComplexDatatype(type.getValueType()))
      {
           value = VirtualColumn.of(col.getName()+"_value", "varchar");
           satellite.columns.add(value);
      }
	   else if (CassandraMetaDataVisitor.isUserDefinedDatatype(type.getValueType()))
	   {
		   handleUserDefinedType(satellite, col, (UserDefinedType)type.getValueType());
	   }
      else 
      {
          value = VirtualColumn.of(col.getName()+"_value", type.getValueType());
          satellite.columns.add(value);
      }
      
      this.satelliteDatastores.add(satellite);
  }

  
  private void visitTuple(CassandraMetaDataVisitor.AbstractDatastore owner, CassandraMetaDataVisitor.Column col)
  {
      // The tuple stays on the owner as one varchar column under its own name. visit(Datastore)
      // left it out of columns, so the check only stops duplicates when the same owner is visited
      // again.
      if (!owner.columns.contains(VirtualColumn.of(col.getName(), "varchar")))
          owner.columns.add(VirtualColumn.of(col.getName(), "varchar"));
  }

  
}
