/*
 * Builds unique SQL-facing names for a MongoDB metadata tree on three levels: packages become
 * tables, containers inside a package become containers, and queryable columns become fields.
 * assignNames fills tableMappers once; each TableMapper constructor builds its ColumnMappers, and
 * each ColumnMapper constructor names its fields, so every name is fixed before any map* call. The
 * map* overrides then only look names up by the objects' getName keys. Uniqueness is kept
 * separately at each level: one used-name set for tables, one per table for containers, and one
 * per container for fields.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.metadata.MetaContainer;
import com.ellefen.mongodbcloud.adapter.metadata.NameMapper;
import com.ellefen.mongodbcloud.adapter.metadata.NameUtil;
import com.ellefen.mongodbcloud.adapter.metadata.TableList;

import java.util.HashMap;
import java.util.HashSet;

public class IdentifierMapper extends NameMapper {
	private static String revision = "$Revision: #4 $";

	DriverProperties database;

	/**
	 * Keyed by the package's getName, not by its mapped name; the map* methods read it, so
	 * assignNames must have run before any lookup.
	 */
	private HashMap<String, TableMapper> tableMappers = new HashMap<String, TableMapper>();
	/**
	 * Table names already taken in this mapping; assignNames seeds it with reserved schema names
	 * before any package is named.
	 */
	private HashSet<String> usedNames = new HashSet<String>();

	static String uniqueName(HashSet<String> used, String name) {
		return NameUtil.uniqueName(name, used);
	}

	/**
	 * Each chosen name is recorded before the next package is named, so two packages whose names
	 * collide after nameFor still get distinct table names.
	 */
	private final void addTable(MongoDBMetaPackage pkg, String name) {
		String key = pkg.getName();
		name = uniqueName(usedNames, name);
		usedNames.add(name);
		TableMapper m = new TableMapper(pkg, name);
		tableMappers.put(key, m);
	}

	@Override
	public void assignNames(AdapterContext context) {
		database = (DriverProperties) config;
		MongoDbMetaData md = (MongoDbMetaData) metaData;
		
		// Seeded first so that uniqueName treats these schema names as taken when it picks a
		// package's table name.
		usedNames.add("INFORMATION_SCHEMA");
		usedNames.add("SYSTEM_LOBS");
		usedNames.add("PUBLIC");

		int packageCount = md.getPackageCount();
		
		/* packages whose name matches their package name are named first, so that their names keep priority. */
		for (int j = 0; j < packageCount; j++) {
			MongoDBMetaPackage pkg = (MongoDBMetaPackage) md.getPackage(j);
			if (!pkg.allowsUserTables())
				continue;
			String packageName = pkg.getPackageName();
			String name = pkg.getName();
			if (packageName.equals(name))
				addTable(pkg, nameFor(name));
		}
		// Second pass names the remaining packages from their package name; the earlier pass let
		// exact matches claim names first.
		for (int j = 0; j < packageCount; j++) {
			MongoDBMetaPackage pkg = (MongoDBMetaPackage) md.getPackage(j);
			if (!pkg.allowsUserTables())
				continue;
			String name = pkg.getName();
			// Packages already named in the first pass are skipped here, so no package gets two
			// mappers.
			if (tableMappers.containsKey(name))
				continue;
			String packageName = pkg.getPackageName();
			addTable(pkg, nameFor(packageName));
		}
	}

	@Override
	protected boolean shouldSkipContainer(MetaContainer container) {
		MongoDBMetaTable mdt = (MongoDBMetaTable) container;
		return !mdt.hasFlaggedField();
	}

	@Override
	protected boolean shouldSkipColumn(ColumnDef column) {
		MongoColumn col = (MongoColumn) column;
		return !col.isQueryable();
	}

	@Override
	protected boolean shouldSkipTable(TableList table) {
		MongoDBMetaPackage pkg = (MongoDBMetaPackage) table;
		return !pkg.allowsUserTables();
	}

	@Override
	protected String mapContainerName(MetaContainer container) {
		// Two lookups: the owning table finds its TableMapper, which finds the ColumnMapper for
		// the container by its name.
		TableList table = container.getTable();
		String key = table.getName();
		TableMapper mapper = tableMappers.get(key);
		return mapper.mapContainerName(container);
	}

	@Override
	protected String mapFieldName(ColumnDef column) {
		MetaContainer container = column.getContainer();
		TableList table = container.getTable();
		String key = table.getName();
		TableMapper mapper = tableMappers.get(key);
		return mapper.mapFieldName(container, column);
	}

	@Override
	protected String mapTableName(TableList table) {
		String key = table.getName();
		TableMapper mapper = tableMappers.get(key);
		return mapper.mappedName;
	}

	/**
	 * Names every container of one package that has a flagged field; container names are unique
	 * only within this table.
	 */
	private class TableMapper {
		private HashMap<String, ColumnMapper> columnMappers = new HashMap<String, ColumnMapper>();
		private HashSet<String> usedNames = new HashSet<String>();
		private String mappedName;

		/**
		 * Same two-pass order as assignNames: containers whose display name equals their name
		 * claim names first, then the rest use their display name.
		 */
		TableMapper(MongoDBMetaPackage pkg, String name) {
			mappedName = name;

			int containerCount = pkg.getTableCount();
			for (int x = 0; x < containerCount; x++) {
				MongoDBMetaTable container = (MongoDBMetaTable) pkg.getTable(x);
				if (!container.hasFlaggedField())
					continue;

				String map = container.getDisplayName();
				String key = container.getName();
				if (map.equals(key))
					addColumn(container, nameFor(key));
			}

			for (int j = 0; j < containerCount; j++) {
				MongoDBMetaTable container = (MongoDBMetaTable) pkg.getTable(j);
				if (!container.hasFlaggedField())
					continue;

				String key = container.getName();
				// A container named in the first pass already has a mapper and is not named twice.
				if (columnMappers.containsKey(key))
					continue;

				String disp = container.getDisplayName();
				addColumn(container, nameFor(disp));
			}
		}

		// Map a container/table name
		final String mapContainerName(MetaContainer container) {
			String key = container.getName();
			ColumnMapper mapper = columnMappers.get(key);
			return mapper.mappedName;
		}

		// Map a field/column name
		final String mapFieldName(MetaContainer container, ColumnDef column) {
			String key = container.getName();
			ColumnMapper mapper = columnMappers.get(key);
			return mapper.mapFieldName(column);
		}

		/**
		 * The result of uniqueName is recorded before the next container is named, so names stay
		 * distinct within this table.
		 */
		private final void addColumn(MongoDBMetaTable container, String name) {
			name = uniqueName(usedNames, name);
			usedNames.add(name);
			String key = container.getName();
			ColumnMapper mapper = new ColumnMapper(container, name);
			columnMappers.put(key, mapper);
		}
	}

	/**
	 * Holds the field names of one container, keyed by each column's getName; only queryable
	 * columns get an entry.
	 */
	private class ColumnMapper {
		private HashMap<String, String> fieldMappers = new HashMap<String, String>();
		private HashSet<String> usedNames = new HashSet<String>();
		private String mappedName;

		ColumnMapper(MongoDBMetaTable container, String name) {
			mappedName = name;

			int columnCount = container.getColumnCount();
			for (int x = 0; x < columnCount; x++) {
				MongoColumn column = (MongoColumn) container.getColumn(x);
				if (!column.isQueryable())
					continue;
				String map = column.getMappedName();
				String key = column.getName();
				// First pass: columns whose mapped name equals their own name are named first, so
				// they keep that name ahead of aliased columns.
				if (map.equals(key)) {
					String n = uniqueName(nameFor(key));
					fieldMappers.put(key, n);
				}
			}

			for (int c = 0; c < columnCount; ++c) {
				MongoColumn column = (MongoColumn) container.getColumn(c);
				if (!column.isQueryable())
					continue;

				String key = column.getName();
				if (fieldMappers.containsKey(key))
					continue;

				String map = column.getMappedName();
				// Remaining columns are named from their mapped name; their uniqueName call
				// records each result, so a clash with an earlier field yields a different name.
				String n = uniqueName(nameFor(map));
				fieldMappers.put(key, n);
			}
		}

		/**
		 * Map a field/column name
		 */
		final String mapFieldName(ColumnDef column) {
			String key = column.getName();
			return fieldMappers.get(key);
		}

		/**
		 * Find an unused unique column name in this table
		 */
		final String uniqueName(String mappedName) {
			String unique = IdentifierMapper.uniqueName(usedNames, mappedName);
			usedNames.add(unique);
			return unique;
		}
	}
}
