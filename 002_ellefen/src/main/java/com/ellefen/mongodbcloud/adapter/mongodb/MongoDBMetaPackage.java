/*
 * Holds the table list for one MongoDB database and merges a schema definition into it.
 * applyPackageDef rebuilds the list straight from a definition. applyConfigRules runs a fixed
 * sequence over the current list: add columns named only in the definition, resolve column
 * parents, build user-defined tables and remap tables, then derive foreign and unique keys from
 * column references. Later steps depend on earlier ones, for example parents must be resolved
 * before user tables copy the parent chains. The definition stored by applyConfigRules then drives
 * getPackageName and allowsUserTables.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaTable;
import com.ellefen.mongodbcloud.adapter.metadata.TableList;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This class represents the metadata describing a MongoDB Database.  This correspond
 * to a package in the GUI.</p>*/

public class MongoDBMetaPackage extends TableList
	{
	// ========================================================================
	// INSTANCE DATA MEMBERS
	// ------------------------------------------------------------------------
	/**
	 *  The schema definition describing the database referenced by this TableList. */

	private DatabaseInfo packageDef;

	// ========================================================================
	// CONSTRUCTORS
	// ------------------------------------------------------------------------
	/**
	 * <p>Constructor.</p>*/

	protected MongoDBMetaPackage(MetaDataBase owner)
		{
		super(owner);
        // A new package starts out not loaded.
        this.loaded = false;
    	}


	// ------------------------------------------------------------------------
	/**
	 * <p>This method creates a new table of the appropriate class.</p>*/
	

	@Override
	protected MetaTable createTable()
		{
		return(new MongoDBMetaTable(this));
		}	
	
	/**
	 * Replaces the whole table list, with one new table per definition entry built through
	 * applySchemaDef; packageDef is left unchanged.
	 */
	final void applyPackageDef(DatabaseInfo pkg)
		{
		this.name = pkg.getName();

		ArrayList<TableDef> tables = pkg.getTables();
		int count = tables.size();
		ArrayList<MetaTable> newTables = new ArrayList<MetaTable>(count);

		for(int ii = 0; ii < count; ++ii)
			{
			TableDef table = tables.get(ii);
			MongoDBMetaTable newTable = new MongoDBMetaTable(this);
			newTable.applySchemaDef(table);
			newTables.add(newTable);
			}

		this.setTables(newTables);
		}

	public String getPackageName()
		{
		// A display name from the stored definition takes priority; without a definition or
		// display name the plain name is used.
		if(null != this.packageDef)
			{
			if(null != this.packageDef.getDisplayName())
				return(this.packageDef.getDisplayName());
			}

		return(this.name);
		}

	public boolean allowsUserTables()
		{
		// With no definition stored yet, user tables are allowed.
		return(null != packageDef ? packageDef.isUserDefined() : true);
		  }
 
	final void applyConfigRules(DatabaseInfo pkg, Logger tracer)
		{
		boolean tracing = tracer.isLoggable(Level.FINEST); 

		// Stored before the early return, so display name and allowsUserTables reflect the
		// definition even when it is not user-defined.
		this.packageDef = pkg;

		String packageName = pkg.getName();

		if(!pkg.isUserDefined())
			return;

		if(tracing)
			tracer.logp(Level.FINEST, tracer.getName(), "MongoDBMetaPackage.applyConfigRules", "SCHEMADEF: Ensuring schema definition / native list consistency");

		ArrayList<TableDef> tables = pkg.getTables();
		MongoDBMetaTable nativeTable;
		MongoDBMetaTable userTable;

		if(null != tables)
			{	
			for(TableDef table : tables)
				{
				// Definition tables are matched to existing tables by name; unknown names are
				// logged and skipped.
				nativeTable = (MongoDBMetaTable)this.findTable(table.getName());

				if(null == nativeTable)
					{
					if(tracing)
						tracer.logp(Level.FINEST, tracer.getName(), "MongoDBMetaPackage.applyConfigRules", "SCHEMADEF: Reference to non-existent native table found.  Skipping: " + pkg.getName() + "." + table.getName());

					continue;
					}

				nativeTable.ensureColumnsExist(table, tracer);
				}
			}
		
		// Runs over every table in the list, including tables the definition does not mention, so
		// their columns get parents too.
		int count = this.getTableCount();

		for(int ii = 0; ii < count; ++ii)
			{
			nativeTable = (MongoDBMetaTable)this.getTable(ii);
			nativeTable.finishFields();
			}
	
		ArrayList<MetaTable> userTables = new ArrayList<MetaTable>();

		if(tracing)
			tracer.logp(Level.FINEST, tracer.getName(), "MongoDBMetaPackage.applyConfigRules", "SCHEMADEF: Creating user-defined tables");

		if(null != tables)
			{
			for(TableDef table : tables)
				{
				// Remapped tables do not produce a user table; they are handled in the next pass.
				if(table.isRemapped())
					continue;

				nativeTable = (MongoDBMetaTable)this.findTable(table.getName());
	
				if(null != nativeTable && table.isUserDefined())
					{
					// createTable returns a MongoDBMetaTable bound to this package, which
					// initializeUserDefinedTable fills from the native table.
					userTable = (MongoDBMetaTable)this.createTable();
					userTable.initializeUserDefinedTable(nativeTable, table, tracer);
					userTables.add(userTable);
					}
				}
	
			if(tracing)
				tracer.logp(Level.FINEST, tracer.getName(), "MongoDBMetaPackage.applyConfigRules", "SCHEMADEF: Remapping remaining tables");
	
			for(TableDef table : tables)
				{
				if(!table.isRemapped())
					continue;
	
				nativeTable = (MongoDBMetaTable)this.findTable(table.getName());
	
				if(null != nativeTable)
					nativeTable.remapColumns(table);
				else
					{
					if(tracing)
						tracer.logp(Level.FINEST, tracer.getName(), "MongoDBMetaPackage.applyConfigRules", "SCHEMADEF: Reference to non-existent native table found.  Skipping: " + pkg.getName() + "." + table.getName());
					}
				}
	
			// If at least one user table was created, the list is replaced by the user tables
			// alone, so native tables, including ones remapped above, drop out of the list.
			if(!userTables.isEmpty())
				this.setTables(userTables);
			}

		// Re-read because the list may have been replaced above.
		count = this.getTableCount();

		for(int ii = 0; ii < count; ++ii)
			{
			nativeTable = (MongoDBMetaTable)this.getTable(ii); 
			int columnCount = nativeTable.getColumnCount();

			for(int jj = 0; jj < columnCount; ++jj)
				{
				MongoColumn field = (MongoColumn)nativeTable.getColumn(jj);
				// A column carries a reference only when both a table name and a column name are
				// set; otherwise it is skipped.
				String referencedTable = field.getTableName();

				if(null == referencedTable)
					continue;

				String referencedColumn = field.getColumnName();

				if(null == referencedColumn)
					continue;

				// The foreign key is added even when the referenced table is not in this package;
				// the matching unique key is added only when it is.
				nativeTable.addForeignKey(field, referencedTable, referencedColumn);
				MongoDBMetaTable referencedMeta = (MongoDBMetaTable)this.findTable(referencedTable);
	
				if(null != referencedMeta)
					{
					MongoColumn referencedField = (MongoColumn)referencedMeta.findColumn(referencedColumn);
					referencedMeta.addUniqueKey(referencedField, nativeTable.getName(), field.getName());
					}
				}
			}
		}
	}
