/*
 * Works out the SQL-facing names of tables and columns before metadata is written. writeMetadata
 * visits each class in the source and skips excluded ones. For each remaining class it derives a
 * table identifier and registers an ObjectNameMap, which computes that table's column names at
 * once. Only then does the base writeMetadata run; it calls getObjectName and getColumnName, which
 * look those names up by class name. Which classes and attributes are excluded depends on the
 * prefix and audit modes taken from the settings.
 */
package com.lanlaren.adapter.rightnow.metadata;

import com.ellefen.lanlaren.adapter.AdapterImpl;
import com.ellefen.lanlaren.adapter.BaseSettings;
import com.ellefen.lanlaren.adapter.metadata.MetaDataBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataClassBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;
import com.ellefen.lanlaren.adapter.rightnow.RightNowSettings;
import com.ellefen.lanlaren.adapter.rightnow.soap.Requirement;
import com.ellefen.lanlaren.error.AdapterException;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class NameMappingMetadata extends MetaDataBase {
	private static String revision = "$Revision: #6 $";

	/**
	 * The settings must be RightNowSettings. Its prefix mode decides whether namespaces are
	 * stripped, and its audit mode decides which system properties are hidden.
	 */
	public NameMappingMetadata(BaseSettings settings, AdapterImpl adapter) {
		super(settings, adapter);
		RightNowSettings rnSettings = (RightNowSettings) settings;
		this.nameStyle = rnSettings.getPrefixMode();
		this.filterMode = rnSettings.getAuditMode();
	}

	@Override
	public void writeMetadata(MetaDataSource source, OutputStream output) throws AdapterException {
		int count = source.getCount();
		for (int i = 0; i < count; ++i) {
			RightNowMetaDataClass table = (RightNowMetaDataClass) source.getItem(i);
			if (isExcludedClass(table)) {
				continue; // Do not name tables that will not typically be used
			}
			String name = null;
			if (this.nameStyle == RightNowSettings.PREFIX_STRIP) {
				if (table.isCustom())
					name = table.getLocalName();
				else
					name = table.getName();
			} else {
				name = table.getName();
			}
			// Dots become underscores before toIdentifier, for example "Incident.Thread" becomes
			// "Incident_Thread". Table names are not made unique.
			registerObject(table, toIdentifier(name.replace('.', '_')));
		}

		// Registration has to come first, because the base writer's name lookups read objectNames.
		super.writeMetadata(source, output);
	}

	@Override
	protected String getObjectName(MetaDataClassBase table) {
		ObjectNameMap names = objectNames.get(table.getName());
		return names.objectName;
	}

	@Override
	protected String getColumnName(MetaDataItem field) {
		MetaDataClassBase table = field.getMetaDataClass();
		ObjectNameMap names = objectNames.get(table.getName());
		return names.nameOf(field);
	}

	@Override
	protected boolean isExcludedClass(MetaDataClassBase classInfo) {
		MetaDataClassBase classDesc = classInfo;
		if ((classDesc.isEmbedded() || classDesc.isAbstract()
				|| classDesc.isHidden() || classDesc.isDeprecated())) {
			return true; // End-user doesn't need these classes
		}

		// The loop stops at the first attribute that is kept. If it runs to the end, the class has
		// no visible columns and is excluded.
		int itemCount = classDesc.getItemCount();
		int index;
		for (index = 0; index < itemCount; ++index) {
			if (!isExcludedAttribute(classDesc.getItem(index)))
				break;
		}
		if (index == itemCount)
			return true;

		// Exclude AnalyticsReport.Filters and AnalyticsReport.Columns
		if (classDesc.getName().equals("AnalyticsReport.Filters") || classDesc.getName().equals("AnalyticsReport.Columns"))
			return true;
		
		
		return super.isExcludedClass(classInfo);
	}

	@Override
	protected boolean isExcludedAttribute(MetaDataItem fieldInfo) {
		// Checks run in this order: non-scalar types are always dropped, then system properties
		// according to the audit mode, then unreadable attributes, and finally the base rules.
		RightNowMetaDataAttribute item = (RightNowMetaDataAttribute) fieldInfo;
		boolean custom = ((RightNowMetaDataClass) item.getMetaDataClass()).isCustom();

		if (!ColumnTypeTable.isScalarType(item.getSqlType()))
			return true; // ignore

		// STANDARD hides system properties only on custom tables, CUSTOM hides them only on
		// standard tables, and NONE hides them all. Any other mode hides none at this step.
		switch (this.filterMode) {
		case RightNowSettings.AUDIT_STANDARD:
			// only return true if the attribute is on a custom table and is a
			// system property
			// aka. DO NOT return true if that attribute is on a standard table
			// or non-system-defined properties
			if (custom && item.isSystemProperty()) {
				return true; // ignore
			}
			break;

		case RightNowSettings.AUDIT_CUSTOM:
			if (custom == false && item.isSystemProperty()) {
				return true; // ignore
			}
			break;

		case RightNowSettings.AUDIT_NONE:
			if (item.isSystemProperty())
				return true; // ignore
			break;
		}

		// Skip attributes that cannot be read, except a Data attribute of type 0
		if (item.getGetUsage() == Requirement.NOT_ALLOWED) {
			if(!(item.getName().equals("Data") && item.getSqlType() == ColumnTypeTable.BASE_64_BINARY))
				return true; // ignore
		}

		return super.isExcludedAttribute(fieldInfo);
	}

	/**
	 * A later registration for the same class name replaces the earlier map.
	 */
	private final void registerObject(RightNowMetaDataClass table, String objectName) {
		String classID = table.getName();
		ObjectNameMap names = new ObjectNameMap(table, objectName);
		objectNames.put(classID, names);
	}

	/**
	 * Maps attribute names to column names for one table. usedNames collects every chosen name so
	 * that generated names do not collide.
	 */
	private class ObjectNameMap {
		private String objectName;
		private HashMap<String, String> fieldNames = new HashMap<String, String>();
		private HashSet<String> usedNames = new HashSet<String>();

		ObjectNameMap(RightNowMetaDataClass classDesc, String objectName) {
			RightNowDatabaseMetaData databaseMetadata = (RightNowDatabaseMetaData)classDesc.getDatabaseMetaData();
			this.objectName = objectName;
			int attrCount = classDesc.getItemCount();
			for (int i = 0; i < attrCount; ++i) {
				RightNowMetaDataAttribute attrInfo = (RightNowMetaDataAttribute) classDesc.getItem(i);
				if (isExcludedAttribute(attrInfo)) {
					continue; // Users don't need to see these fields
				}
				String cookedName;
			
				String attrName = attrInfo.getName();
				String rawName = attrInfo.getName();
				// Standard properties take a fixed column name, which is reserved but not passed
				// through uniqueName.
				if (databaseMetadata.isStandardProperty(rawName)) {
					cookedName = databaseMetadata.getColumnForProperty(rawName);
					usedNames.add(cookedName); // Do not allow user to choose a
												// conflicting identifier
					fieldNames.put(attrName, cookedName);
				} else {
					if(classDesc.isCustom()) {
						// Only rawName is rewritten; the map key stays the original attribute
						// name, so nameOf still finds the field.
						if(rawName.contains("CreatedByAccount.LookupName")) {
							rawName = rawName.replace("CreatedByAccount.LookupName", "CreatedByAccount.Name");
						}else if(rawName.contains("UpdatedByAccount.LookupName")) {
							rawName = rawName.replace("UpdatedByAccount.LookupName", "UpdatedByAccount.Name");
						}
					}
					
					if (nameStyle == RightNowSettings.PREFIX_STRIP) {
						if(rawName.startsWith("CustomFields.")) {
							// Keeps the text after the first dot found at or beyond
							// CUSTOM_FIELDS_PREFIX_LENGTH. If there is no such dot, indexOf
							// returns -1 and the whole name is kept.
							int firstDotIndex = rawName.indexOf(".", RightNowDatabaseMetaData.CUSTOM_FIELDS_PREFIX_LENGTH);
							cookedName = rawName.substring(firstDotIndex+1);
						} else
							cookedName = RightNowDatabaseMetaData.stripNamespace(rawName);
					} else
						cookedName = rawName;
					cookedName = cookedName.replace('.', '_');
					// uniqueName appends a numeric suffix when the identifier is already taken.
					cookedName = uniqueName(NameMappingMetadata.this.toIdentifier(cookedName));
					fieldNames.put(attrName, cookedName);
				}

			}
		}

		final String nameOf(MetaDataItem field) {
			return fieldNames.get(field.getName());
		}

		/**
		 * If "Name" is taken, it tries "Name_1", then "Name_2", and so on; the first free name is
		 * recorded and returned.
		 */
		final String uniqueName(String aName) {
			String result = aName;
			for (int i = 1; usedNames.contains(result); ++i)
				result = aName + "_" + Integer.toString(i);
			usedNames.add(result);
			return result;
		}
	}

	private int nameStyle;
	private int filterMode;
	private HashMap<String, ObjectNameMap> objectNames = new HashMap<String, ObjectNameMap>();

	private HashSet<String> visited = new HashSet<String>();
}
