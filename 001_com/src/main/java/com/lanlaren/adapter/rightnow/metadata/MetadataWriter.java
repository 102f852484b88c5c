/*
 * Builds an XML description of the exposed objects, their columns, keys and parent/child relations
 * from a list of metadata class descriptors, and writes it to a stream. writeMetadata first
 * indexes descriptor classes by qualified name in namedObjects. buildObject then turns each
 * exposed class into an ObjectInfo tree through walkField, which recurses via addSubObjects,
 * addNamedIdColumns and addNamedIdHierarchy, and inheritColumns copies ancestor key columns down
 * into children. Extra objects come from "describe" CSV queries and level columns from report
 * queries; addFabricatedRelations adds inverse relations before writeObject, writeColumn and
 * writeRelation emit elements. The shared buffer and namedObjects are instance state, so
 * lookupDescriptor returns null until writeMetadata has filled the map.
 */
package com.lanlaren.adapter.rightnow.metadata;

import javax.xml.stream.XMLStreamException;
import com.ellefen.lanlaren.adapter.rightnow.RightNowConnection;
import com.ellefen.lanlaren.adapter.rightnow.RightNowSettings;
import com.ellefen.lanlaren.adapter.rightnow.soap.Cardinality;
import com.ellefen.lanlaren.adapter.rightnow.soap.CsvTables;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.KeyType;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataClass;
import com.ellefen.lanlaren.adapter.rightnow.soap.Navigability;
import com.ellefen.lanlaren.adapter.rightnow.soap.QualifiedTypeName;
import com.ellefen.lanlaren.adapter.rightnow.soap.Relationship;
import com.ellefen.lanlaren.adapter.rightnow.soap.Requirement;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;
import com.ellefen.lanlaren.sql.SqlTypeNames;

import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetadataWriter extends com.ellefen.lanlaren.adapter.metadata.AdapterMetaData
{
    private static String REVISION = "$Revision: #20 $";
    /**
     * Prefix bound to the writer's own namespace; every qualified element below (custom,
     * primaryObject, metaDataClasses, maxLength and the like) is written under it.
     */
    private static final String NAMESPACE_PREFIX = "rightnow";
    private static final String NAME_KEY = "Name";
    /**
     * Used only when a list attribute has no data type name, to get a type code whose name then
     * serves as the descriptor name.
     */
    private final RightNowDatabaseMetaData owner;
    /**
     * Type names that isExposed rejects in non-custom namespaces; may be null, in which case
     * nothing is excluded that way.
     */
    private final HashSet<String> excludedNames;
    /**
     * Custom namespaces to expose; an empty list exposes every custom namespace. It must not be
     * null because isExposed calls isEmpty on it.
     */
    private final List<String> includedNames;
    /**
     * Qualified name to descriptor class, filled at the start of writeMetadata; lookupDescriptor
     * resolves type names only through this map and returns null while it is unset.
     */
    private HashMap<String, MetaDataClass> namedObjects;
    /**
     * Scratch builder shared by joinPath, applyRelationship, writeObject and writeColumn. Each
     * user resets its length first, so a result must be turned into a String before the next user
     * runs or it is overwritten.
     */
    private StringBuilder buffer;
    private final RightNowConnection connection;
    /**
     * Compared with the settings' MAP_DISABLED value in addSubObjects; when equal, reference
     * fields under CustomFields or on custom objects produce no columns at all.
     */
    private final int mapCustomNamedIdFields;
    
    /**
     * Keeps the collaborators as given; the base class takes its error factory from the
     * connection, so connection must be non-null before any other field is set.
     */
    MetadataWriter(RightNowDatabaseMetaData owner, List<String> includedNames, HashSet<String> excludedNames, 
        RightNowConnection connection, int mapCustomNamedIdFields)
    {
        super(connection.getErrorFactory());
        this.owner = owner;
        this.excludedNames = excludedNames;
        buffer = new StringBuilder();
        this.includedNames = includedNames;
        this.connection = connection;
        this.mapCustomNamedIdFields = mapCustomNamedIdFields;
    }
    
    /**
     * Runs the whole pipeline in a fixed order: index descriptors, open the document, build and
     * flatten object trees, enrich them with hierarchy levels, describe-based tables and inverse
     * relations, then write every object that has columns. Only XMLStreamException is caught here
     * and rethrown as a general AdapterException.
     */
    final void writeMetadata(List<MetaDataClass> classes, OutputStream output) throws AdapterException 
    {
        try {
            int i = 0, size = classes.size();
            
            // LinkedHashMap keeps the classes in list order. Base-namespace classes whose type
            // name ends in "ID" or starts with "Named" are kept even if not exposed, because
            // walkField and its helpers look those descriptors up by name when expanding fields.
            namedObjects = new LinkedHashMap<String, MetaDataClass>(size);            
            for (i = 0; i < size; i++) {
                MetaDataClass clazz = classes.get(i);
                QualifiedTypeName name = clazz.getName();
                String typeName = name.getTypeName();
                
                // A class is indexed when it is one of those base-namespace descriptors or when
                // isExposed accepts it; the key is the qualified name built by getQualifiedName,
                // which is also what lookupDescriptor and addTransactionTables look up.
                if ((RightNowDatabaseMetaData.isBaseNamespace(name.getNamespace()) && 
                    (typeName.endsWith("ID") || typeName.startsWith("Named"))) ||
                     isExposed(clazz.getName())) {
                    namedObjects.put(RightNowDatabaseMetaData.getQualifiedName(name), clazz);
                }
            }
            
            // Start documents
            startDocument(output);
            startElement("Native");
            writeNamespace(null, "http//datadirect.com/cloud/native");
            writeNamespace(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow");
            // The format version is written as a fixed integer 3 right after the two namespace
            // declarations, before any Object element.
            writeIntElement("version", 3);

            // Build the object infos.
            size = classes.size();
            // Objects are keyed by their dotted name; because collectObjects flattens every tree
            // into this one map, a later object with the same name replaces an earlier one.
            HashMap<String, ObjectInfo> infoObjects = new HashMap<String, ObjectInfo>(size);
            
            for (i = 0; i < size; i++) {
                MetaDataClass metaDataClass = classes.get(i);
                if (!isExposed(metaDataClass.getName()))
                    continue;
                // buildObject builds the whole tree for one class, and collectObjects then adds
                // the root and every descendant so the later passes can find child objects by
                // name.
                collectObjects(infoObjects, buildObject(metaDataClass));
            }
            // The order matters: hierarchy level queries scan only the objects built from
            // descriptors, the describe-based tables are added next and may inherit keys from
            // those objects, and fabricated relations run last so they see every column and
            // relation created before.
            addNamedIdHierarchyQueries(infoObjects);
            addTransactionTables(namedObjects, infoObjects);
            addFabricatedRelations(infoObjects);
            
            // write out the object Infos
            for (String key : infoObjects.keySet()) {
                // HashMap iteration order is unspecified, so objects are not written in list or
                // name order. Objects left with no columns, for example after a failed describe,
                // produce no Object element.
                ObjectInfo objectInfo = infoObjects.get(key);
                if (objectInfo.columns.size() > 0)
                    writeObject(objectInfo);
            }

            // close up
            endElement();
            endDocument();
        }
        catch (XMLStreamException xse) {
            // Any stream failure aborts the whole document and surfaces as a general error
            // wrapping the original exception.
            throw ErrorFactory.wrapException(ErrorFactory.GENERAL_ERROR, xse);
        }
    }
    /**
     * Exposes a fixed set of read-only tables found by running "describe <name>" on the
     * connection. Each row of the first result table is "field,type" or "field,type,objectType".
     * Dotted names are child tables of the object before the first dot: they get that object's
     * class first in their class list and inherit its key columns. Describe failures are logged
     * and the table skipped, except at syntax level 2, where the method returns at once and none
     * of its objects are added, including ones already described.
     */
    private final void addTransactionTables(HashMap<String, MetaDataClass> namedObjects, HashMap<String, ObjectInfo> objectInfos)
    {
        String[] objectNames = { "Incident.Transactions", "Contact.Transactions", "Opportunity.Transactions", 
            "Organization.Transactions", "Task.Transactions", "Incident.PerformanceRecords",
            "SystemInformation", "DeletedRecordInformation", "DistributionEmailList"};
        ArrayList<ObjectInfo> newObjectInfos = new ArrayList<ObjectInfo>();
        
        CsvTables reply = null;
        ObjectInfo objectInfo;
        
        for ( int h = 0; h < objectNames.length; h++ ) {
            String baseObjectName = objectNames[h];
            try {
                reply = this.connection.queryCsv("describe " + baseObjectName, true);
            }
            catch (AdapterException e) {
                if (this.connection.getSyntaxLevel() == 2) {
                    return;
                }
                Logger log = Logger.getLogger("datadirect.cloud.adapter");
                log.log(Level.CONFIG, "The following object did not exist when being described: " + baseObjectName 
                        + ", so this table was not exposed.", e);
                continue;
            }
            
            objectInfo = new ObjectInfo();
            objectInfo.name = baseObjectName;
            objectInfo.namespace = "urn:objects.ws.rightnow.com/v1_2";
            objectInfo.canDelete = false;
            objectInfo.canUpdate = false;
            objectInfo.canInsert = false;
            objectInfo.canQuery = true;
            // True only for names without a dot; root tables turn SubTable rows into a
            // relationship plus prefixed columns, child tables turn them into an extra class with
            // unprefixed columns.
            Boolean root = false;
            String originalObjectName = baseObjectName;
            
            // The parent is looked up both in namedObjects and in objectInfos; if the parent has
            // no ObjectInfo, inheritColumns receives null and copies no columns, but the parent
            // class is still recorded.
            if(baseObjectName.contains(".")) {
                String parentObjectName = baseObjectName.substring(0, baseObjectName.indexOf("."));
                MetaDataClass parentObject = namedObjects.get(parentObjectName);
                if ( parentObject != null) {
                    objectInfo.metaDataClasses.add(parentObject);
                    // Inheriting before the own rows are read gives inherited keys the lowest
                    // ordinals. Example: for Incident.Transactions with the parent's key "ID", the
                    // copy "Incident.ID" gets ordinal 0 and a later own "ID" row gets ordinal 1.
                    inheritColumns(objectInfos.get(parentObjectName), objectInfo);
                }
            }
            else {
                root = true;
            }
            
            // A new descriptor is made for the table with the same read-only flags; it is appended
            // after any parent class, and its attribute list is filled only after every row has
            // been read.
            QualifiedTypeName qualifiedName = new QualifiedTypeName();
            qualifiedName.setNamespace(objectInfo.namespace);
            qualifiedName.setTypeName(objectInfo.name);
            MetaDataClass newMetaDataClass = new MetaDataClass();
            newMetaDataClass.setCanCreate(objectInfo.canInsert);
            newMetaDataClass.setCanDestroy(objectInfo.canDelete);
            newMetaDataClass.setCanGet(objectInfo.canQuery);
            newMetaDataClass.setCanUpdate(objectInfo.canUpdate);
            newMetaDataClass.setName(qualifiedName);
            objectInfo.metaDataClasses.add(newMetaDataClass);
        
            // Only the first table of the reply is read; each row must have at least two
            // comma-separated parts, and a third part names the type that a SubTable row refers
            // to.
            List<String> rows = reply.getTables().get(0).getRows();
            ArrayList<MetaDataAttribute> attributes = new ArrayList<MetaDataAttribute>();
            
            for (String row : rows) {
                String[] parts = row.split(",");
                String fieldName = parts[0];
                String fieldType = parts[1];
                String objectType = null;
                
                if ( parts.length > 2 ) {
                    objectType = parts[2];  
                }
                
                // On a root table the SubTable row becomes a zero-or-more foreign relationship
                // from fieldName to the class named fieldName keyed by "ID", and nested columns
                // are prefixed "fieldName."; on a child table a separate class named fieldName is
                // appended instead and nested columns keep their bare names.
                if (fieldType.equals("SubTable")) {
                    String newNamePath = "";
                    if(root) {
                        Relationship relationship = new Relationship();
                        relationship.setCardinality(Cardinality.ZERO_OR_MORE);
                        relationship.setKeyType(KeyType.FOREIGN_RELATION);
                        relationship.getKeyAttributes().add(fieldName);
                        relationship.setName(objectType); // this is the sub object name
                        relationship.setNavigability(Navigability.OUTGOING);
                        relationship.setOtherCardinality(Cardinality.ONE);
                        QualifiedTypeName otherClass = new QualifiedTypeName();
                        otherClass.setNamespace(objectInfo.namespace);
                        otherClass.setTypeName(fieldName);
                        relationship.setOtherClass(otherClass);
                        relationship.getOtherKeyAttributes().add("ID");
                        relationship.setOtherKeyType(KeyType.PRIMARY);
                        newMetaDataClass.addRelationship(relationship);
                        newNamePath = newNamePath.concat(fieldName+".");
                    }
                    else {
                        MetaDataClass newSubMetaDataClass = new MetaDataClass();
                        QualifiedTypeName newSubQualifiedName = new QualifiedTypeName();
                        newSubQualifiedName.setNamespace(objectInfo.namespace);
                        newSubQualifiedName.setTypeName(fieldName);
                        newSubMetaDataClass.setCanCreate(objectInfo.canInsert);
                        newSubMetaDataClass.setCanDestroy(objectInfo.canDelete);
                        newSubMetaDataClass.setCanGet(objectInfo.canQuery);
                        newSubMetaDataClass.setCanUpdate(objectInfo.canUpdate);
                        newSubMetaDataClass.setName(newSubQualifiedName);
                        objectInfo.metaDataClasses.add(newSubMetaDataClass);
                        
                    }
                    // findSubObjects describes the referenced type and returns its columns
                    // flattened; each is stored by name, so a repeated name replaces the earlier
                    // column, and each gets a read-only, query-allowed attribute.
                    for (Column column : findSubObjects(objectType, newNamePath, objectInfo, newObjectInfos)) {
                        objectInfo.columns.put(column.name, column);
                        MetaDataAttribute newAttribute = new MetaDataAttribute();
                        newAttribute.setDataType(DataType.fromString(column.nativeType));
                        newAttribute.setDataTypeName(column.nativeType);
                        newAttribute.setName(column.name);
                        newAttribute.setUsageOnCreate(Requirement.NOT_ALLOWED);
                        newAttribute.setUsageOnUpdate(Requirement.NOT_ALLOWED);
                        newAttribute.setUsageOnDestroy(Requirement.NOT_ALLOWED);
                        newAttribute.setUsageOnGet(Requirement.ALLOWED);
                        // The max-length key is the table name plus the column name, so a nested
                        // column such as "X.Comment" on table "T" is looked up as "T.X.Comment".
                        applyMaxLength(objectInfo.name, newAttribute.getName(), newAttribute);
                        attributes.add(newAttribute);
                    }
                }
                else if (fieldType.equals("Table")) {
                    // currently we don't handle tables
                }
                else {
                    // Any other type becomes a read-only, nullable column; the type text is
                    // upper-cased before it is mapped to a native type code and SQL type name.
                    Column column = new Column();
                    column.name = fieldName;
                    column.usageOnCreate = Requirement.NOT_ALLOWED;
                    column.usageOnDestroy = Requirement.NOT_ALLOWED;
                    column.usageOnGet = Requirement.ALLOWED;
                    column.usageOnUpdate = Requirement.NOT_ALLOWED;

                    column.nativeTypeCode = ColumnTypeTable.typeIndex(fieldType.toUpperCase());
                    column.nativeType = fieldType.toUpperCase();
                    column.sqlType = SqlTypeNames.nameOf(ColumnTypeTable.sqlType(column.nativeTypeCode));
                    column.nullable = true;
                    
                    // Only a field literally named "ID" becomes a key, taking the next ordinal
                    // from the table's counter after any inherited keys.
                    if (fieldName.equals("ID"))
                        column.primaryKeyOrdinal = objectInfo.keyCounter++; 
                    objectInfo.columns.put(column.name, column);
                    
                    MetaDataAttribute newAttribute = new MetaDataAttribute();
                    newAttribute.setDataType(DataType.fromString(column.nativeType));
                    newAttribute.setDataTypeName(column.nativeType);
                    newAttribute.setName(column.name);
                    newAttribute.setUsageOnCreate(Requirement.NOT_ALLOWED);
                    newAttribute.setUsageOnUpdate(Requirement.NOT_ALLOWED);
                    newAttribute.setUsageOnDestroy(Requirement.NOT_ALLOWED);
                    newAttribute.setUsageOnGet(Requirement.ALLOWED);
                    applyMaxLength(objectInfo.name, newAttribute.getName(), newAttribute);
                    attributes.add(newAttribute);
                }
            }
            // Attributes are attached after the loop, so the descriptor lists scalar and flattened
            // columns in row order.
            newMetaDataClass.setAttributes(attributes);
            // Tables are collected only after the loop, so a return at syntax level 2 leaves
            // objectInfos untouched.
            newObjectInfos.add(objectInfo);
        }
       // newObjectInfos also holds the list sub-tables that findSubObjects appended, so they are
       // collected here too, each replacing any same-named object.
       for(int i=0; i< newObjectInfos.size(); i++) {
            collectObjects(objectInfos, newObjectInfos.get(i));
        }

    }
    /**
     * Describes objectName and returns its scalar fields as columns named namePath + field,
     * descending into nested SubTable rows with a longer prefix. A SubTable row whose field name
     * ends with "List" instead becomes a separate read-only object added to newObjectInfos. On a
     * failed describe the failure is logged at CONFIG level and the columns gathered so far are
     * returned, which is none when the describe itself fails.
     */
    private final ArrayList<Column> findSubObjects(String objectName, String namePath, ObjectInfo objectInfo, ArrayList<ObjectInfo> newObjectInfos) {
        ArrayList<Column> newColumns = new ArrayList<Column>();
        try {
            // run the describe
            CsvTables reply = this.connection.queryCsv("describe " + objectName, true);
            List<String> rows = reply.getTables().get(0).getRows();
            
            // find out name, type, and object type
            for (String row : rows) {
                String[] parts = row.split(",");
                String fieldName = parts[0];
                String fieldType = parts[1];
                String objectType = null;
                
                if ( parts.length > 2 ) {
                    objectType = parts[2];
                }
                
                // List sub-tables become their own object, named after the type described here
                // (objectName) rather than after the list field; duplicates therefore share a name
                // and the later one wins when collected.
                if (fieldType.equals("SubTable") && fieldName.endsWith("List")) {
                    ObjectInfo subObjectInfo = new ObjectInfo();
                    subObjectInfo.name = objectName;
                    subObjectInfo.namespace = "urn:objects.ws.rightnow.com/v1_2";
                    subObjectInfo.canDelete = false;
                    subObjectInfo.canUpdate = false;
                    subObjectInfo.canInsert = false;
                    subObjectInfo.canQuery = true;
                    // The new object's class list starts with the enclosing object's first class,
                    // followed after the loop by a new class named after the list field.
                    subObjectInfo.metaDataClasses.add(objectInfo.metaDataClasses.getFirst());
                    ArrayList<MetaDataAttribute> attributes = new ArrayList<MetaDataAttribute>();
                    MetaDataClass newMetaDataClass = new MetaDataClass();
                    QualifiedTypeName qualifiedName = new QualifiedTypeName();
                    qualifiedName.setNamespace(objectInfo.namespace);
                    qualifiedName.setTypeName(fieldName);
                    newMetaDataClass.setCanCreate(objectInfo.canInsert);
                    newMetaDataClass.setCanDestroy(objectInfo.canDelete);
                    newMetaDataClass.setCanGet(objectInfo.canQuery);
                    newMetaDataClass.setCanUpdate(objectInfo.canUpdate);
                    newMetaDataClass.setName(qualifiedName);
                    
                    // The recursion starts with an empty prefix and the sub-object as key owner,
                    // so an "ID" directly inside the listed type becomes the sub-object's own key.
                    ArrayList<Column> cols = findSubObjects(objectType, "", subObjectInfo, newObjectInfos);
                    for (Column col : cols) {
                        subObjectInfo.columns.put(col.name, col);
                        MetaDataAttribute newAttribute = new MetaDataAttribute();
                        newAttribute.setDataType(DataType.fromString(col.nativeType));
                        newAttribute.setDataTypeName(col.nativeType);
                        newAttribute.setName(col.name);
                        newAttribute.setUsageOnCreate(Requirement.NOT_ALLOWED);
                        newAttribute.setUsageOnUpdate(Requirement.NOT_ALLOWED);
                        newAttribute.setUsageOnDestroy(Requirement.NOT_ALLOWED);
                        newAttribute.setUsageOnGet(Requirement.ALLOWED);
                        applyMaxLength(subObjectInfo.name, newAttribute.getName(), newAttribute);
                        attributes.add(newAttribute);
                    }
                    newMetaDataClass.setAttributes(attributes);
                    // Inheritance runs after the sub-object's own columns exist, so copied keys
                    // follow them. Example: own "ID" takes ordinal 0 and an inherited "Parent.ID"
                    // takes ordinal 1.
                    inheritColumns(objectInfo, subObjectInfo);
                    subObjectInfo.metaDataClasses.add(newMetaDataClass);
                    newObjectInfos.add(subObjectInfo);
                }
                else if (fieldType.equals("SubTable")) {
                    ArrayList<Column> cols = findSubObjects(objectType, namePath.concat(fieldName+"."), objectInfo, newObjectInfos);
                    for (Column col : cols) {
                        newColumns.add(col);
                    }
                }
                else if (fieldType.equals("Table")) {
                    // currently we don't handle tables
                }
                else {
                    Column column = new Column();
                    // The prefix already ends with a dot when non-empty, so prefix "A.B." and
                    // field "Note" give column "A.B.Note".
                    column.name = namePath + fieldName;
                    column.usageOnCreate = Requirement.NOT_ALLOWED;
                    column.usageOnDestroy = Requirement.NOT_ALLOWED;
                    column.usageOnGet = Requirement.ALLOWED;
                    column.usageOnUpdate = Requirement.NOT_ALLOWED;
                    column.nativeTypeCode = ColumnTypeTable.typeIndex(fieldType.toUpperCase());
                    column.nativeType = fieldType.toUpperCase();
                    column.sqlType = SqlTypeNames.nameOf(ColumnTypeTable.sqlType(column.nativeTypeCode));
                    column.nullable = true;
                    
                    // Only an unprefixed "ID" becomes a key, and its ordinal is taken from
                    // objectInfo's counter even though the column is returned to the caller rather
                    // than stored here.
                    if (column.name.equals("ID"))
                        column.primaryKeyOrdinal = objectInfo.keyCounter++; 
                    newColumns.add(column);
                }
            }
        }
        catch (AdapterException ae) {
            Logger log = Logger.getLogger("datadirect.cloud.adapter");
            log.log(Level.CONFIG, "Describe call failed for the following object: " + objectName +
                ", so this subtable was not exposed.", ae);
        }
        
        // return new columns
        return newColumns;
    }
    /**
     * Depth-first flattening: the object is stored before its children, so a child with the same
     * name as its parent would replace it in the map.
     */
    private final void collectObjects(HashMap<String, ObjectInfo> objects, ObjectInfo objectInfo)
    {
        objects.put(objectInfo.name, objectInfo);
        for (String key : objectInfo.children.keySet())
            collectObjects(objects, objectInfo.children.get(key));
    }

    /**
     * Adds the inverse of every relation whose target column exists and drops relations
     * whose target object or column is unknown.
     */
    private final void addFabricatedRelations(HashMap<String, ObjectInfo> objectInfos) { 
        // badRelations holds names to drop from the current column; badRelations2 holds inverses
        // that point back to the same column. Both wait until the column's relation map is no
        // longer being iterated, since changing a HashMap during keySet iteration fails.
        List<String> badRelations = new ArrayList<String>();
        List<Relation> badRelations2 = new ArrayList<Relation>();

        for (String objectInfoName : objectInfos.keySet()) {
            ObjectInfo objectInfo = objectInfos.get(objectInfoName);

            Iterator<String> keys = objectInfo.columns.keySet().iterator();
            while(keys.hasNext()) {
                String columnName = keys.next();
                Column column = objectInfo.columns.get(columnName);

                for (String relationName : column.relations.keySet()) {
                    Relation relation = column.relations.get(relationName);
                    // the inverse relation points the other way
                    int inverseDirection;

                    // A parent relation's inverse is a child relation and vice versa; a child
                    // relation on an object with more than one key column is marked not navigable.
                    if (relation.direction == Relation.PARENT) {
                        inverseDirection = Relation.CHILD;
                    }
                    else {
                        inverseDirection = Relation.PARENT;
                        if (getPrimaryKeyColumns(objectInfo).size() > 1)
                            relation.canNavigate = false;
                    }

                    // Targets are resolved by name in the flattened map, so only objects collected
                    // by writeMetadata can receive an inverse.
                    ObjectInfo fobjectInfo = objectInfos.get(relation.targetObject);
                    // relations to unknown objects or fields are removed
                    if (fobjectInfo != null) {
                        Column fcolumn = fobjectInfo.columns.get(relation.targetField);
                        boolean foundInverse = false;

                        if (fcolumn != null) {
                            // see if there is an inverse relation and if so don't add one 
                            for (String frelationName : fcolumn.relations.keySet()) {
                                Relation frelation = fcolumn.relations.get(frelationName);
                                if (frelation.direction == inverseDirection) {
                                    if (frelation.targetObject.equals(objectInfoName) &&
                                            frelation.targetField.equals(columnName)) {
                                        foundInverse = true;
                                        break;
                                    }
                                }
                            }
                            if (!foundInverse) {
                                // The fabricated inverse is named "Fabricated" plus the original
                                // name and is neither primary, foreign nor navigable. Example: a
                                // parent relation "Org" on column X of A pointing to B.ID gives
                                // B.ID a child relation "FabricatedOrg" back to A.X; when B.ID is
                                // visited later, "Org" is found as its inverse, so no third
                                // relation appears.
                                Relation frelation = new Relation();
                                frelation.canNavigate = false;
                                frelation.targetField = columnName;
                                frelation.foreign = false;
                                frelation.primary = false;
                                frelation.name = "Fabricated"+relationName;
                                frelation.targetObject = objectInfoName;
                                frelation.direction = inverseDirection;
                                if (fcolumn == column) {
                                    badRelations2.add(frelation);
                                }
                                else
                                    fcolumn.relations.put(frelation.name, frelation);  
                            }
                        }
                        else
                            badRelations.add(relationName);
                    }
                    else
                        badRelations.add(relationName);                                   
                }

                // Dropped relations are removed only after the column's relation loop has ended.
                int size = badRelations.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++)
                        column.relations.remove(badRelations.get(i));
                        
                    badRelations.clear();
                }   
                // Inverses that belong on the column being iterated are added last, for the same
                // reason.
                size = badRelations2.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                    	Relation relation = badRelations2.get(i);
                    	column.relations.put(relation.name, relation);
                    }
                    badRelations2.clear();
                }
            }
        }
    }

    /**
     * Queries the level columns of NamedIDHierarchy fields and adds them as columns.
     */
    private final void addNamedIdHierarchyQueries(HashMap<String, ObjectInfo> objectInfos) 
    {
    	// Maps an object name to the distinct column-name prefixes (text before the last dot) of
    	// its hierarchy columns.
    	HashMap<String, ArrayList<String>> hieraries = new HashMap<String, ArrayList<String>>();
        ArrayList<String> prefixList = new ArrayList<String>();
        
        for (String objectInfoName : objectInfos.keySet()) {
            ObjectInfo objectInfo = objectInfos.get(objectInfoName);

            Iterator<String> keys = objectInfo.columns.keySet().iterator();
            while(keys.hasNext()) {
                String columnName = keys.next();
                Column column = objectInfo.columns.get(columnName);

                // The prefix ends at the last dot of the column name, so "Product.ID" gives
                // "Product"; a name with no dot gives -1 and is treated as an empty prefix below.
                int prefixEnd = column.name.lastIndexOf(".");
                
                for ( MetaDataClass metaDataClass : column.metaDataClasses) {
                    String namedIdName = metaDataClass.getName().getTypeName();
                    // Because && binds tighter than ||, this holds for any column whose class path
                    // contains NamedIDHierarchy, or for a NamedIDList class when the object name
                    // starts with "Opportunity." and ends with "Hierarchy".
                    if ((namedIdName.contentEquals("NamedIDHierarchy"))||
                            (objectInfoName.startsWith("Opportunity.")) && 
                            (objectInfoName.endsWith("Hierarchy")) && 
                            (namedIdName.contentEquals("NamedIDList")))
                    {
                        if (prefixEnd < 0)
                        	prefixEnd = 0;
                        
                        String prefix = columnName.substring(0, prefixEnd);
                        
                        if (!prefixList.contains(prefix)) {
                            prefixList.add(prefix);
                        }
                        // One matching class is enough to record the column's prefix.
                        break;
                    }
                }
            }
            // A fresh list is made only after one has been stored, so objects without matches keep
            // reusing the same empty list.
            if (prefixList.size() > 0) {
                hieraries.put(objectInfoName, prefixList);
                prefixList = new ArrayList<String>();
            }
        }
        
        for (String objectName :  hieraries.keySet()) {
        	ObjectInfo objectInfo = objectInfos.get(objectName);
        	// Only queryable objects are probed; each recorded prefix leads to one report query.
        	if (objectInfo.canQuery) {
    			for (String prefixName: hieraries.get(objectName)) {
    			  String queryObject;
    			  CsvTables reply = null;
    			  boolean foundId = false;
    			  boolean foundName = false;
    			  
    			  // The FROM object is the name before the first dot, so "Incident.Product"
    			  // queries "Incident".
    			  if (objectInfo.name.contains("."))
    			      queryObject = objectInfo.name.substring(0,objectInfo.name.indexOf('.'));
    			  else
    			      queryObject = objectInfo.name;

                  StringBuilder sb = new StringBuilder(110);

                  // Example: object "Incident" with prefix "Product" gives "USE report; SELECT
                  // Incident.Product.* FROM Incident WHERE 0 = 1". The always-false condition
                  // returns no rows, so only the column header is read.
                  sb.append("USE report; SELECT ");

                  sb.append(objectInfo.name);
                  if (prefixName.length() != 0) {
                      sb.append(".");
                      sb.append(prefixName);
                  }
                  sb.append(".* FROM ");
                  sb.append(queryObject);
                  sb.append(" WHERE 0 = 1");
        		  
        	      try {
        	         // A failed query is logged at CONFIG level and that prefix is skipped,
        	         // leaving the object's columns unchanged.
        	         reply = this.connection.runCsvQuery(sb.toString(), false, true);
        	      }
        	      catch (AdapterException e) {
        	         Logger log = Logger.getLogger("datadirect.cloud.adapter");
        	         log.log(Level.CONFIG, "NamedIdHeirarchy query failed for: " + sb.toString() , e);
        	         continue;
        	      }
                  
        	      // The header is one comma-separated string of column names, split by hand below.
        	      String rowData = reply.getTables().get(0).getColumns();
        	      
        	      int start = 0; 
        	      int last = 0;
        	      int max = rowData.length();
        	      String part;
        	      
        		  // Each pass takes the text up to the next comma, or to the end when none is
        		  // left; two adjacent commas yield an empty part that matches nothing.
        		  while ( start < max ) {
        			  last = rowData.indexOf(',', start);      
        			  if(last == -1) {
        				  last = max;
        			  }
        			  part = rowData.substring(start,last);
        
        			  // LEVEL is 5 characters, so only names of 6 or 7 characters containing
        			  // "Level" qualify. Example: "Level3" parses to 3 and "Level12" to 12, while
        			  // "xLevel" parses nothing and stays -1.
        			  if ((part.contains(LEVEL)) && ((part.length() == LEVEL_PREFIX_LENGTH) || (part.length() == LEVEL_NAME_LENGTH))) {
        				  int number = -1;
        				  try {
        				      number = Integer.parseInt(part.substring(LEVEL.length()));
        				  }
        				  catch (NumberFormatException e)
        				  {
        				  }
        				  
        				  // Only levels 1 to 12 become columns; "Level13" passes the length test
        				  // but is rejected here.
        				  if (number > 0 && number <= 12) {
        					  // Each level becomes a read-only, nullable ID column typed BIGINT
        					  // with values 1 to Integer.MAX_VALUE, named prefix.LevelN, or just
        					  // LevelN for an empty prefix.
        					  Column levelColumn = new Column();
        					  if (prefixName.length() == 0)
        					      levelColumn.name = part;
        					  else
        					      levelColumn.name = prefixName + "." + part;
        					  levelColumn.usageOnUpdate = Requirement.NOT_ALLOWED;
        					  levelColumn.usageOnGet = Requirement.ALLOWED;
        					  levelColumn.usageOnDestroy = Requirement.NOT_ALLOWED;
        					  levelColumn.usageOnCreate = Requirement.NOT_ALLOWED;
        					  levelColumn.nativeType = "ID";
        					  levelColumn.sqlType = "BIGINT";
        					  levelColumn.maxValue = Integer.MAX_VALUE;
        					  levelColumn.minValue = 1;
        					  levelColumn.nullable = true;
        					  
        					  objectInfo.columns.put(levelColumn.name, levelColumn);
        				  }
        			  }
        			  else if(part.equalsIgnoreCase("ID")) {
        			      foundId = true;
        			  }
        			  else if(part.equalsIgnoreCase("NAME")) {
        			      foundName = true;
        			  }
        			  
        			  // Moves past the comma; after the last part start exceeds max and the loop
        			  // ends.
        			  start = last+1;
        		  }
        		  
        		  // When the report header has no ID column and "ID" is still there, it is removed and
        		  // every key ordinal above zero moves down by one. This keeps ordinals contiguous
        		  // when the removed ID held ordinal 0.
        		  if (!foundId && objectInfo.columns.containsKey("ID")) {
        		      objectInfo.columns.remove("ID");
          			Iterator<String> keys = objectInfo.columns.keySet().iterator();
          			while(keys.hasNext()) {
          				String keyName = keys.next();
          				Column key = objectInfo.columns.get(keyName);

          				if(key.primaryKeyOrdinal > 0) {
          					key.primaryKeyOrdinal--;
          				}
          			} 
        		  }
        		  // Without a NAME header the "Name" column is removed; like the ID check, this
        		  // runs once for each prefix queried on the object.
        		  if (!foundName) {
        		      objectInfo.columns.remove("Name");
        		  }
    			}
        	}
        }
    }

    /**
     * Makes the root ObjectInfo for one class and walks each attribute with one-element class,
     * field and name paths; child objects are created during the walk. addChildRelations runs last
     * so every child's own key columns already exist before the parent's keys are copied in after
     * them.
     */
    private final ObjectInfo buildObject(MetaDataClass metaDataClass) 
    {
        ObjectInfo objectInfo = new ObjectInfo();
        int i = 0, size = 0;
        objectInfo.metaDataClasses.add(metaDataClass);

        QualifiedTypeName qualifiedName = metaDataClass.getName();
        String namespace = qualifiedName.getNamespace();
        String name = RightNowDatabaseMetaData.getQualifiedName(qualifiedName);
        
        objectInfo.name = name;
        objectInfo.namespace = namespace;
        objectInfo.canInsert = metaDataClass.isCanCreate();
        objectInfo.canUpdate = metaDataClass.isCanUpdate();
        objectInfo.canDelete = metaDataClass.isCanDestroy();
        objectInfo.canQuery = metaDataClass.isCanGet();
        
        List<MetaDataAttribute> metaDataAttributes = metaDataClass.getAttributes();
        size = metaDataAttributes.size();
        for (i = 0; i < size; i++) {
            MetaDataAttribute metaDataAttribute = metaDataAttributes.get(i);
            LinkedList<MetaDataClass> classPath = new LinkedList<MetaDataClass>();
            classPath.add(metaDataClass);
            LinkedList<MetaDataAttribute> fieldPath = new LinkedList<MetaDataAttribute>();
            fieldPath.add(metaDataAttribute);
            List<String> naturalPath = new ArrayList<String>();
            naturalPath.add(metaDataAttribute.getName());
            walkField(objectInfo, classPath, fieldPath, naturalPath);
        }
        addChildRelations(objectInfo);
        return objectInfo;
    }
    /**
     * Turns one field path into columns or child objects. classPath holds the descriptors from the
     * root down, fieldPath the attributes leading to the current field (its last entry), and
     * naturalPath the names joined with dots to form the column name.
     */
    private final void walkField(ObjectInfo objectInfo, LinkedList<MetaDataClass> classPath, LinkedList<MetaDataAttribute> fieldPath, 
        List<String> naturalPath)
    {
        MetaDataAttribute field = fieldPath.getLast();
        DataType dataType = field.getDataType();
        // Delta lists, whether typed directly or as an object named NamedIDDeltaList, are later
        // forced to the string type instead of being expanded.
        boolean sourceList = dataType == DataType.NAMED_ID_DELTA_LIST || (dataType == DataType.OBJECT && 
            field.getDataTypeName().equals("NamedIDDeltaList")); 
        String fieldName = field.getName();
        
        // The max-length key is the object name plus the full dotted path, e.g. object
        // "Incident.Threads" and path "Text" give "Incident.Threads.Text", which sets 1048576; the
        // length is written into the shared attribute itself.
        applyMaxLength(objectInfo.name, joinPath(naturalPath), field);
        // Every field except one named "ID" is marked nullable on the attribute, which later
        // lookups of the same attribute also see.
        field.setNullable(!fieldName.equals("ID"));
    
        // NamedID lists become a two-column child object; every other named-ID kind becomes a
        // hierarchy child object built from its descriptor.
        if (ColumnTypeTable.isNamedIdAttribute(field)) {
            // "Parents" and hierarchies (except on Opportunity) are skipped
            if ((fieldName.equals("Parents")) || ((fieldName.endsWith("Hierarchy")) && !(objectInfo.name.contentEquals("Opportunity"))))
                return;

            if (dataType == DataType.NAMED_ID_LIST)
                addNamedIdColumns(objectInfo, classPath, fieldPath, naturalPath);
            else
                addNamedIdHierarchy(objectInfo, classPath, fieldPath, naturalPath);
            
        } else {
            // delta lists are exposed as strings
            int typeCode = sourceList ? ColumnTypeTable.STRING : ColumnTypeTable.soapSqlType(field.getDataType(), field.getMaxLength());
            // base64Binary objects are binary columns (code 0)
            if (typeCode == ColumnTypeTable.OBJECT && field.getDataTypeName().equals("base64Binary"))
                typeCode = ColumnTypeTable.BASE_64_BINARY;
            // a list of objects is a child object, like the NamedID lists
            if (dataType == DataType.OBJECT_LIST)
                addNamedIdHierarchy(objectInfo, classPath, fieldPath, naturalPath);
            else if (!ColumnTypeTable.isScalarType(typeCode)) 
                addSubObjects(objectInfo, classPath, fieldPath, naturalPath);
            else { 
                // A scalar field becomes one column carrying the full class and attribute paths,
                // which writeColumn later emits as comma-separated lists.
                Column column = new Column();
                column.metaDataAttributes.addAll(fieldPath);
                column.metaDataClasses.addAll(classPath);
    
                column.name = joinPath(naturalPath);
                // Only these two objects prefix their column names, so "ID" becomes
                // "NamedIDList.ID".
                if (objectInfo.name.equals("Contact.MarketingSettings.ContactLists") || objectInfo.name.equals("Answer.AccessLevels")) {
                    column.name = "NamedIDList" + "." + column.name;
                }
                // The index is the length of the attribute path leading into this object, which
                // picks the first attribute inside it: index 0 for a root object, deeper for a
                // child. A NOT_ALLOWED usage on the leaf wins; otherwise that top attribute's
                // usage applies, e.g. leaf ALLOWED and top REQUIRED give REQUIRED.
                MetaDataAttribute metaDataAttribute = fieldPath.get(objectInfo.metaDataAttributes.size());
                column.usageOnCreate = field.getUsageOnCreate() == Requirement.NOT_ALLOWED ?
                        Requirement.NOT_ALLOWED : metaDataAttribute.getUsageOnCreate();
                column.usageOnDestroy = field.getUsageOnDestroy() == Requirement.NOT_ALLOWED ?
                            Requirement.NOT_ALLOWED : metaDataAttribute.getUsageOnDestroy();
                column.usageOnGet = field.getUsageOnGet() == Requirement.NOT_ALLOWED ?
                                Requirement.NOT_ALLOWED : metaDataAttribute.getUsageOnGet();
                column.usageOnUpdate = field.getUsageOnUpdate() == Requirement.NOT_ALLOWED ?
                                    Requirement.NOT_ALLOWED : metaDataAttribute.getUsageOnUpdate();
    
                column.deprecated = metaDataAttribute.isDeprecated();
                column.maxLength = field.getMaxLength();
                // Filter flags use the object's last class together with the leaf attribute.
                column.filterable = filterableFlags(objectInfo.metaDataClasses.getLast(), field);
                column.minValue = field.getMinValue();
                column.maxValue = field.getMaxValue();
                column.pattern = field.getPattern();
                column.nativeTypeCode = typeCode;
                column.nativeType = ColumnTypeTable.typeName(typeCode);
                column.nullable = ! (column.name.equals("ID"));
                // Type codes without a SQL name fall back to the name of Types.OTHER.
                String sqlType = SqlTypeNames.nameOf(ColumnTypeTable.sqlType(typeCode));
                if (sqlType == null)
                    sqlType = SqlTypeNames.nameOf(Types.OTHER);
                column.sqlType = sqlType;
                
                if (field.isUsedAsName())
                    column.unique = true;            
                
                // An ID-typed column that may not be supplied on create is flagged as generated.
                if (column.nativeTypeCode == ColumnTypeTable.ID && column.usageOnCreate == Requirement.NOT_ALLOWED)
                    column.generated = true;
                
                // Key columns take ordinals in the order attributes are walked; rowid and unique
                // are set only on root objects, because child keys are combined with inherited
                // parent keys.
                if (isPrimaryKeyColumn(objectInfo, column)) {
                    if (!objectInfo.hasParent()) {
                        column.rowid = true;
                        column.unique = true;
                    }
                    column.primaryKeyOrdinal = objectInfo.keyCounter++;
                }
                // handle relationships
                applyRelationship(objectInfo, column);
                // Columns are stored by name; a later column with the same name replaces the
                // earlier one but keeps its position in the LinkedHashMap.
                objectInfo.columns.put(column.name, column);
            }
        }
    }
    
    /**
     * Decides whether the column is part of the object's key.
     * @param objectInfo
     * @param column
     */
    private final boolean isPrimaryKeyColumn(ObjectInfo objectInfo, Column column) 
    {
        if (column.name.equals("ID")) {
            return true;
        }
        
        // Billing objects also key on their BillTime column, e.g. column "BillTime" on
        // "Incident.BilledMinutes".
        if ((objectInfo.name.endsWith("TimeBilled") || objectInfo.name.equals("Incident.BilledMinutes")) && 
            column.name.endsWith("BillTime")){
            return true;
        }

        // Otherwise an ID-typed column is a key only when it is required on create, update and
        // destroy and its last class name is one ColumnTypeTable.isScalarName accepts.
        if ((column.nativeTypeCode == ColumnTypeTable.ID) && 
             column.usageOnCreate == Requirement.REQUIRED &&
             column.usageOnUpdate == Requirement.REQUIRED &&
             column.usageOnDestroy == Requirement.REQUIRED &&
            !column.metaDataClasses.isEmpty() && 
            ColumnTypeTable.isScalarName(column.metaDataClasses.getLast().getName().getTypeName())) {
            return true;
        }
        return false;
    }
    /**
     * Returns 0 for a column that cannot be filtered and 1023 otherwise; writeColumn emits the
     * value only when it is not 1023.
     */
    private final int filterableFlags(MetaDataClass metaDataClass, MetaDataAttribute field)
    {
        DataType dt = field.getDataType();
        // Binary and object types are never filterable.
        if (dt == DataType.BASE_64_BINARY || dt == DataType.OBJECT)
            return 0;
            
        // Strings longer than 256 are not filterable: maxLength 257 gives 0, while 256 or no
        // length gives 1023.
        if (dt == DataType.STRING) {
            Integer maxLength = field.getMaxLength();
            if (maxLength != null && maxLength.intValue() > 256)
                return 0;
        }
        
        // && binds tighter than ||, so DisplayName is excluded only on SiteInterface, while
        // PostalMask, PhoneMask and PhoneCode are excluded on any class.
        if (metaDataClass.getName().getTypeName().equals("SiteInterface") && field.getName().equals("DisplayName") ||
            field.getName().equals("PostalMask") || field.getName().equals("PhoneMask") || 
            field.getName().equals("PhoneCode"))
            return 0;
            
        return 1023;
    }
    /**
     * Exposes a NamedID list as a child object named parent + "." + path with exactly two columns,
     * ID and Name. The child can only be queried, and only if the parent can. Both columns take
     * their attributes from the NamedID descriptor at positions 0 and 1, so that descriptor must
     * exist and list ID before Name.
     */
    private final void addNamedIdColumns(ObjectInfo objectInfo, LinkedList<MetaDataClass> classPath, 
        LinkedList<MetaDataAttribute> fieldPath, List<String> naturalPath) 
    {
        MetaDataAttribute metaDataAttribute = fieldPath.getLast();
        int typeCode = ColumnTypeTable.soapSqlType(metaDataAttribute.getDataType(), metaDataAttribute.getMaxLength());
        
        String descriptorName = metaDataAttribute.getDataTypeName();
        if (descriptorName == null)
            descriptorName = ColumnTypeTable.typeName(typeCode);
        MetaDataClass descriptor = lookupDescriptor(descriptorName);
        
        ObjectInfo subObjectInfo = new ObjectInfo();
        subObjectInfo.parent = objectInfo;
        subObjectInfo.canInsert = false;
        subObjectInfo.canDelete = false;
        subObjectInfo.canQuery = objectInfo.canQuery;
        subObjectInfo.canUpdate = false;
        subObjectInfo.name = objectInfo.name + "." + joinPath(naturalPath);
        subObjectInfo.namespace = objectInfo.namespace;
        subObjectInfo.metaDataAttributes.add(metaDataAttribute);
        // The child's class list is the parent's classes followed by the list's descriptor.
        subObjectInfo.metaDataClasses.addAll(objectInfo.metaDataClasses);
        subObjectInfo.metaDataClasses.add(descriptor);
        
        LinkedList<MetaDataClass> newClassPath = new LinkedList<MetaDataClass>();
        newClassPath.addAll(classPath);
        newClassPath.add(descriptor);
        
        for (int i = 0; i < 2; i++) {
            Column column = new Column();
        
            // Position 0 is the ID column with the ID type; position 1 is the Name column with the
            // string type.
            if (i == 0) {
                column.name = "ID";
                typeCode = ColumnTypeTable.ID;
            } else if (i == 1) {
                column.name = "Name";
                typeCode = ColumnTypeTable.STRING;
            }
            
            column.metaDataAttributes.addAll(fieldPath);
            MetaDataAttribute namedIdAttribute = lookupDescriptor("NamedID").getAttributes().get(i);
            column.metaDataAttributes.add(namedIdAttribute);
            column.deprecated = metaDataAttribute.isDeprecated();
            column.usageOnCreate = metaDataAttribute.getUsageOnCreate();
            column.usageOnDestroy = metaDataAttribute.getUsageOnDestroy();
            column.usageOnGet = metaDataAttribute.getUsageOnGet();
            column.usageOnUpdate = metaDataAttribute.getUsageOnUpdate();
            // Only the Name column is nullable.
            column.nullable = typeCode != ColumnTypeTable.ID;
            column.maxLength = metaDataAttribute.getMaxLength();
            column.filterable = filterableFlags(descriptor, metaDataAttribute);
            column.minValue = metaDataAttribute.getMinValue();
            column.maxValue = metaDataAttribute.getMaxValue();
            column.pattern = metaDataAttribute.getPattern();
            column.nativeTypeCode = typeCode;
            column.nativeType = ColumnTypeTable.typeName(typeCode);
            String sqlType = SqlTypeNames.nameOf(ColumnTypeTable.sqlType(column.nativeTypeCode));
            if (sqlType == null)
                sqlType = SqlTypeNames.nameOf(Types.OTHER);
            column.sqlType = sqlType;
                
            // The column's class list holds one descriptor per attribute on the path, each
            // resolved from its data type name or, if that is null, from its type code's name.
            for (int j = 0, size = fieldPath.size(); j < size; j++) {
                MetaDataAttribute otherMetaDataAttribute = fieldPath.get(j);
                String name = otherMetaDataAttribute.getDataTypeName();
                if (name == null)
                    name = ColumnTypeTable.typeName(ColumnTypeTable.soapSqlType(otherMetaDataAttribute.getDataType(), otherMetaDataAttribute.getMaxLength()));
                MetaDataClass otherDescriptor = lookupDescriptor(name);
                column.metaDataClasses.add(otherDescriptor);
                
            }
            if (column.name.equals("ID"))
                column.rowid = true;

            // The ID column is always a key, so it takes ordinal 0 of the child; Name is a string
            // and not a key.
            if (isPrimaryKeyColumn(subObjectInfo, column)) {
                column.primaryKeyOrdinal = subObjectInfo.keyCounter++;               
            }
            
            // handle relationships
            applyRelationship(objectInfo, column);
            
            subObjectInfo.columns.put(column.name, column);            
        }
        // Registered as a child so addChildRelations later copies the parent's key columns into
        // it.
        objectInfo.children.put(subObjectInfo.name, subObjectInfo);
    }
    /**
     * Joins with dots in the shared buffer, e.g. ["Threads", "Text"] gives "Threads.Text" and an
     * empty list gives ""; the returned String is independent of later buffer use.
     */
    private final String joinPath(List<String> path)
    {
        buffer.setLength(0);
        
        for (int i = 0, size = path.size(); i < size; i++) {
            if (i > 0) {
                buffer.append('.');
            }
            buffer.append(path.get(i));
        }
        return buffer.toString();
    }
    
    /**
     * Attaches to a column every relationship of the object's first class whose first key
     * attribute names that column. A key attribute of reference type gets ".ID" appended, so
     * "Organization" matches column "Organization.ID". Nothing matches unless the object's name
     * equals that class's qualified name, which holds for root objects.
     */
    private final void  applyRelationship(ObjectInfo objectInfo, Column column) 
    {
        MetaDataClass metaDataClass = objectInfo.metaDataClasses.getFirst();
        List<Relationship> relationships = metaDataClass.getRelationships();
        
        for (int i = 0; relationships.size() > 0 && relationships.size() > i; i++) {
            String fieldName;
            Relationship relationship = relationships.get(i);
            String fieldPath = relationship.getKeyAttributes().get(0);
            
            if (ColumnTypeTable.isReferenceType(fieldTypeOf(metaDataClass, fieldPath)))
                fieldPath += ".ID";
            
            if (!objectInfo.name.equals(RightNowDatabaseMetaData.getQualifiedName(metaDataClass.getName())) || !fieldPath.equals(column.name))
                continue;
        
            // found it
            fieldPath = relationship.getOtherKeyAttributes().get(0);
            QualifiedTypeName otherClassName = relationship.getOtherClass();
            // Relationships to classes isExposed rejects are ignored, so no relation points at an
            // unwritten object.
            if(!isExposed(otherClassName))
            {
                continue;
            }
            String otherClass = RightNowDatabaseMetaData.getQualifiedName(otherClassName);
            fieldName = relationship.getName();
            Relation relation = new Relation();
            Navigability relationshipType = relationship.getNavigability();
            
            // Incoming relationships become child relations, navigable except LinkedAnswers;
            // outgoing and any other navigability become navigable parent relations.
            if(relationshipType == Navigability.INCOMING ) {
                relation.direction = Relation.CHILD;
                if (fieldName.equals("LinkedAnswers"))
                    relation.canNavigate = false;
                else
                    relation.canNavigate = true;
            }
            else if (relationshipType == Navigability.OUTGOING) {
                relation.direction = Relation.PARENT;
                relation.canNavigate = true;
            }
            else {             
                relation.direction = Relation.PARENT;
                relation.canNavigate = true;
            }
            
            // A one-element array acts as an output flag, set when any attribute along the target
            // path is a named-ID attribute.
            boolean[] areNames = { false };
            int fieldTypeCode = lookupFieldTypeFlagged(otherClass, fieldPath, areNames);
            if (ColumnTypeTable.isReferenceType(fieldTypeCode))
                fieldPath += ".ID";
            // A named-ID target lives in a child object, so the path is split into object and
            // field. Example: class "A" with path "Product.ID", where Product is a NamedID, gives
            // target object "A.Product" and field "ID". A segment accepted by isIndexSegment also
            // ends the object part and is itself dropped.
            if (areNames[0]) {
                // split the path into the target object and the field within it
                String[] parts = fieldPath.split("\\.");
                int t;
                int max = -1;
                
                buffer.setLength(0);
                buffer.append(otherClass);
                
                for (t = 0; t < parts.length; t++) {
                    boolean indexSegment = ColumnTypeTable.isIndexSegment(parts[t]);
                    boolean dataSource = false;
                    
                    if (!indexSegment && max == -1) {
                        fieldTypeCode = lookupFieldType(otherClass, parts[t]);
                        dataSource = fieldTypeCode == ColumnTypeTable.NAMED_ID || fieldTypeCode == ColumnTypeTable.NAMED_ID_HIERARCHY;
                    }
                    if (!indexSegment && !dataSource) {
                        if (t > max)
                            buffer.append('.');
                        buffer.append(parts[t]);
                        continue;
                    }
                    if (max != -1) {
                        buffer.insert(0, '.');
                        buffer.insert(0, otherClass);
                    }
                    if (dataSource)  {
                        buffer.append('.');
                        buffer.append(parts[t]);
                    }
                    otherClass = buffer.toString();
                    buffer.setLength(0);
                    max = t+1;
                }
                fieldPath = buffer.toString();
            }
            relation.name = fieldName;
            relation.targetObject = otherClass;
            relation.targetField = fieldPath;
            
            KeyType keyType = relationship.getKeyType();
            
            // Primary keys mark the column as rowid and give it an ordinal if it has none; the
            // three foreign kinds mark it as a reference; any other key type clears both flags.
            if (keyType == KeyType.PRIMARY || keyType == KeyType.PRIMARY_COMPOSITE) {
                relation.primary = true;
                relation.foreign = false;
                column.rowid = true;
                column.refid = false;
                if (column.primaryKeyOrdinal == -1) {
                    column.primaryKeyOrdinal = objectInfo.keyCounter++;
                }
            }
            else if (keyType == KeyType.FOREIGN_AGGREGATION || keyType == KeyType.FOREIGN_COMPOSITION || 
                keyType == KeyType.FOREIGN_RELATION) {
                relation.primary = false;
                relation.foreign = true;
                column.rowid = false;
                column.refid = true;
            }
            else {
                relation.primary = false;
                relation.foreign = false;
                column.rowid = false;
                column.refid = false;
            }
            // Relations are keyed by name, so a second relationship with the same name replaces
            // the first.
            column.relations.put(relation.name, relation);
        }
    }
    /**
     * Builds a child object for a list or hierarchy attribute and walks every attribute of its
     * element descriptor into it. When the found descriptor is neither an object type nor a
     * NamedID class, it is treated as a wrapper whose first attribute is the element, and the
     * caller's classPath and fieldPath are extended in place with it. Nothing is added when either
     * descriptor lookup fails.
     */
    private final void addNamedIdHierarchy(ObjectInfo parent, LinkedList<MetaDataClass> classPath, LinkedList<MetaDataAttribute> fieldPath, 
        List<String> naturalPath)
    {
        MetaDataAttribute metaDataAttribute = fieldPath.getLast();    
        int typeCode = ColumnTypeTable.soapSqlType(metaDataAttribute.getDataType(), metaDataAttribute.getMaxLength());
        
        String descriptorName = metaDataAttribute.getDataTypeName();
        if (descriptorName == null)
            descriptorName = ColumnTypeTable.typeName(typeCode);
        MetaDataClass descriptor = lookupDescriptor(descriptorName);
        ObjectInfo subObject = null;
        
        if (descriptor != null) {
            if (!ColumnTypeTable.isObjectType(typeCode) && !ColumnTypeTable.isNamedIdClass(descriptor)) {
                classPath.add(descriptor);
                MetaDataAttribute listAttribute = descriptor.getAttributes().get(0);
                fieldPath.add(listAttribute);
                
                descriptorName = listAttribute.getDataTypeName();
                if (descriptorName == null) {
                    descriptorName = ColumnTypeTable.typeName(owner.getSoapSqlType(metaDataAttribute));
                }
                
                // A NamedIDHierarchyList element typed NAMED_ID_HIERARCHY_LIST is resolved as the
                // NamedIDHierarchy descriptor.
                if ((listAttribute.getName().equals("NamedIDHierarchyList") && descriptorName.equals("NAMED_ID_HIERARCHY_LIST"))) {
                    descriptorName = "NAMED_ID_HIERARCHY";
                } 
                descriptor = lookupDescriptor(descriptorName);
            }
            
            if (descriptor != null) {
                classPath.add(descriptor);
                subObject = new ObjectInfo();
                subObject.metaDataAttributes.addAll(fieldPath);
                subObject.metaDataClasses.addAll(classPath);
                subObject.parent = parent;
                subObject.canQuery = parent.canQuery;
                // == compares references, so it holds for the literal assigned above: that child
                // is query-only. Otherwise the child copies the parent's insert, update and delete
                // flags.
                if (descriptorName == "NAMED_ID_HIERARCHY") {
                    subObject.canInsert = false;
                    subObject.canDelete = false;
                    subObject.canUpdate = false;
                }
                else {
                    subObject.canInsert = parent.canInsert;
                    subObject.canDelete = parent.canDelete;
                    subObject.canUpdate = parent.canUpdate;
                }
                // Child names extend the parent's, e.g. "Incident" and path "Threads" give
                // "Incident.Threads".
                subObject.name = parent.name + "." + joinPath(naturalPath);
                subObject.namespace = parent.namespace;
                
                List<MetaDataAttribute> attributes = descriptor.getAttributes();
                
                // Each attribute gets fresh copies of the paths and a one-element name list, so
                // column names inside the child are relative to it.
                for (int i = 0, size = attributes.size(); i < size; i++) {
                    LinkedList<MetaDataClass> list = new LinkedList<MetaDataClass>(classPath);
                    LinkedList<MetaDataAttribute> path = new LinkedList<MetaDataAttribute>(fieldPath);
                    path.add(attributes.get(i));
                    List<String> names = new ArrayList<String>();
                    names.add(attributes.get(i).getName());
                    walkField(subObject, list, path, names);
                }
                parent.children.put(subObject.name, subObject);
            }
        }
    }
    /**
     * Only direct children are handled here; inheritColumns calls back into this method for its
     * target, so keys spread down the whole subtree from the top.
     */
    private final void addChildRelations(ObjectInfo objectInfo)
    {
        for (String key : objectInfo.children.keySet())
            inheritColumns(objectInfo, objectInfo.children.get(key));
    }
    /**
     * Copies the key columns of parent and every ancestor into target, root first, so root keys
     * get the lowest of the new ordinals. Copies are references required on create, update and
     * destroy, and are marked qualified. A key named "ID" is renamed with its owner's name, e.g.
     * "Incident.ID", and names already in target are skipped.
     */
    private final void inheritColumns(ObjectInfo parent, ObjectInfo target)
    {
        Stack<ObjectInfo> parents = new Stack<ObjectInfo>();
        
        while (parent != null) {
            parents.push(parent);
            parent = parent.parent;
        }
        // A size of 1 means parent is a root object; relations are created only in that case.
        int referencesSize = parents.size();
        
        while (!parents.empty()) {
            ObjectInfo ancestor = parents.pop();
            List<Column> parentColumns = getPrimaryKeyColumns(ancestor);
            int size = parentColumns.size();
            
            for (int i = 0; i < size; i++) {
                Column column = parentColumns.get(i);
                String name;
                
                if (column.name.equals("ID"))
                    name = ancestor.name + "." + column.name;
                else
                    name = column.name;

                if (target.columns.containsKey(name))
                    continue;
                    
                Column newColumn = new Column();
                newColumn.name = name;
                newColumn.deprecated = column.deprecated;
                newColumn.refid = true;
                newColumn.rowid = false;
                newColumn.sqlType = column.sqlType;
                newColumn.nullable = column.nullable;
                newColumn.maxLength = column.maxLength;
                newColumn.maxValue = column.maxValue;
                newColumn.minValue = column.minValue;
                newColumn.pattern = column.pattern;
                newColumn.metaDataClasses.addAll(ancestor.metaDataClasses);
                newColumn.metaDataAttributes.addAll(column.metaDataAttributes);
                newColumn.nativeTypeCode = column.nativeTypeCode;
                newColumn.nativeType = column.nativeType;
                newColumn.usageOnCreate = Requirement.REQUIRED;
                newColumn.usageOnDestroy = Requirement.REQUIRED;
                newColumn.usageOnGet = column.usageOnGet;
                newColumn.usageOnUpdate = Requirement.REQUIRED;
                newColumn.unique = false;

                // Without class or attribute information the copy keeps the default flags of 1023.
                if (ancestor.metaDataClasses.size() == 0 || column.metaDataAttributes.size() == 0)
                    newColumn.filterable = 1023;
                else   
                    newColumn.filterable = filterableFlags(ancestor.metaDataClasses.getLast(),
                        column.metaDataAttributes.getLast());
                // Ordinals continue after the target's own keys. Example: "Incident.Threads" with
                // its own "ID" at 0 gets "Incident.ID" at 1.
                newColumn.primaryKeyOrdinal = target.keyCounter++;          
                newColumn.qualified = true;
                target.columns.put(newColumn.name, newColumn);
                
                if (referencesSize == 1) {
                    // child to parent
                    Relation childRelation = new Relation();
                    // so the relations map is keyed by name
                    if (ancestor.metaDataClasses.size() == 0 )                    
                        childRelation.name = ancestor.name;
                    else
                        childRelation.name = ancestor.metaDataClasses.getFirst().getName().getTypeName();        
                    
                    childRelation.targetField = column.name;
                    childRelation.primary = false;
                    childRelation.foreign = true;
                    childRelation.targetObject = ancestor.name;
                    childRelation.direction = Relation.PARENT;
                    childRelation.canNavigate = true;
                    childRelation.cascadeDelete = false;

                    newColumn.relations.put(childRelation.name, childRelation);
                    
                    // parent to child
                    Relation parentRelation = new Relation();
                    // so the relations map is keyed by name
                    if (target.metaDataClasses.size() == 0) {
                        String tmpName = target.name;
                        
                        // substring from lastIndexOf keeps the dot, so "A.B" gives ".B".
                        parentRelation.name = tmpName.substring(tmpName.lastIndexOf('.'));
                    } else {
                        parentRelation.name = target.metaDataClasses.getLast().getName().getTypeName();
                    }
                    parentRelation.targetField = newColumn.name;
                    parentRelation.primary = true;
                    parentRelation.foreign = false;
                    parentRelation.targetObject = target.name;
                    parentRelation.direction = Relation.CHILD;                 
                    parentRelation.canNavigate = false;
                    parentRelation.cascadeDelete = true;
                    // The parent-to-child relation is stored on the ancestor's own key column, so
                    // it is written with the ancestor's object; it cascades deletes and is not
                    // navigable.
                    column.relations.put(parentRelation.name, parentRelation);
                }
            }
        }
        addChildRelations(target);
    }
    /**
     * Returns the columns with an ordinal in map order, not sorted by ordinal; an object with no
     * keys gives an empty list.
     */
    private final List<Column> getPrimaryKeyColumns(ObjectInfo objectInfo)
    {
        int size = objectInfo.columns.size();
        List<Column> keyColumns = new ArrayList<Column>(size);
        
        for (String key : objectInfo.columns.keySet()) {
            Column column = objectInfo.columns.get(key);
            
            if (column.primaryKeyOrdinal != -1)
                keyColumns.add(column);
        }
        return keyColumns;
    }
    
    /**
     * Flattens a nested object's attributes into the current object as dotted columns, e.g.
     * "Address" and "City" give "Address.City". Reference fields on custom objects or under
     * CustomFields follow extra rules by syntax level, and CreatedByAccount and UpdatedByAccount
     * become just an ID and a name column. Nothing is added when the field's descriptor is
     * unknown.
     */
    private final void addSubObjects(ObjectInfo objectInfo, LinkedList<MetaDataClass> classPath, 
        LinkedList<MetaDataAttribute> fieldPath, List<String> naturalPath)
    {   
        // At syntax level 0 a bare "describe" is sent first; both its reply and any failure are
        // discarded.
        if(this.connection.getSyntaxLevel() == 0) {
            // the reply is not used
            try {
                this.connection.queryCsv("describe", true);
            }
            catch (AdapterException ae) {
            }
        }
        MetaDataAttribute field = fieldPath.getLast();
        int typeCode = ColumnTypeTable.soapSqlType(field.getDataType(), field.getMaxLength());
        String descriptorName = field.getDataTypeName();
        if (descriptorName == null)
            descriptorName = ColumnTypeTable.typeName(typeCode);
        MetaDataClass descriptor = lookupDescriptor(descriptorName);
        
        if (descriptor != null) {
            boolean customObject;
            boolean customField;
            
            MetaDataClass metaDataClass = objectInfo.metaDataClasses.getFirst();
            String namespace = metaDataClass.getName().getNamespace();
            
            // customObject depends on the owning object's namespace, customField on the field's
            // type code being a reference type.
            customObject = RightNowDatabaseMetaData.isCustomNamespace(namespace);
            customField = ColumnTypeTable.isReferenceType(typeCode);
            
            // classPath is extended in place; walkField passes a list made fresh for each
            // attribute, so callers are unaffected.
            classPath.add(descriptor);
            List<MetaDataAttribute> metaDataAttributes = descriptor.getAttributes();

            for (int i = 0, size = metaDataAttributes.size(); i < size; i++) {
                LinkedList<MetaDataClass> list = new LinkedList<MetaDataClass>(classPath);
                MetaDataAttribute metaDataAttribute = metaDataAttributes.get(i);
                
                // With custom named ID fields not mapped, reference fields under CustomFields or on
                // custom objects are dropped completely; the return comes before any attribute is walked.
                if (customField && mapCustomNamedIdFields == RightNowSettings.MAP_DISABLED && (field.getName().startsWith("CustomFields.") || customObject))
                   return;
              
                // Only the descriptor's first two attributes are walked, as "<path>.ID" and
                // "<path>.Name" ("LookupName" on custom objects), e.g. "CreatedByAccount.ID"; the
                // descriptor must have at least two attributes.
                if(field.getName().equals("CreatedByAccount") || field.getName().equals("UpdatedByAccount")) {
                    LinkedList<MetaDataAttribute> path = new LinkedList<MetaDataAttribute>(fieldPath);
                    path.add(metaDataAttribute);
                    List<String> path1 = new ArrayList<String>();
                    path1.addAll(naturalPath);
                    path1.add("ID");
                    walkField(objectInfo, list, path, path1);
                    
                    path = new LinkedList<MetaDataAttribute>(fieldPath);
                    path.add(metaDataAttributes.get(++i));
                    path1 = new ArrayList<String>();
                    path1.addAll(naturalPath);
                    if (customObject)
                        path1.add("LookupName");
                    else
                        path1.add("Name");
                    walkField(objectInfo, list, path, path1);
                    return;
                }
                
                // At syntax level 1 the custom reference field's real type is read from the
                // server. Example: object "Incident" and field "CustomFields.c.Foo" describe
                // "Incident.CustomFields.c" and then look for the row named "Foo"; "$" in the
                // object name is turned into ".".
                if (customField && connection.getSyntaxLevel() == 1 && 
                        (field.getName().startsWith("CustomFields.") || customObject)) {
                    // look up the field's type on the server
                    String descriptorName1; 
                    if (objectInfo.name.contains("CustomFields"))
                        descriptorName1 = objectInfo.name.substring(0,objectInfo.name.indexOf("CustomFields"));
                    else
                        descriptorName1 = objectInfo.name;
                    
                    String tempDescriptorName = descriptorName1.replace("$", ".");
                    String fieldName;
                    
                    int lastPeriod = field.getName().lastIndexOf(".");
                    if (lastPeriod > -1) // handle sub fields
                        fieldName = (new String("." + field.getName().substring(0, lastPeriod)));
                    else
                        fieldName = "";
                    tempDescriptorName+=fieldName;
                    CsvTables reply = null;
                        
                    try {
                       reply = this.connection.queryCsv("describe " + tempDescriptorName, true);
                    }
                    catch (AdapterException e) {
                       Logger log = Logger.getLogger("datadirect.cloud.adapter");
                       log.log(Level.CONFIG, "The following object did not exist when being described: " + tempDescriptorName, e);
                       return;
                    }
                    for(String row : reply.getTables().get(0).getRows()) {
                        String[] parts = row.split(",");
                        
                        if (parts[0].equals(field.getName().substring(field.getName().lastIndexOf(".")+1))) {
                            String fieldType = parts[1];
                            // An Integer field becomes one column named by the path itself,
                            // without an ".ID" suffix.
                            if(fieldType.equals("Integer")) {
                                LinkedList<MetaDataAttribute> path = new LinkedList<MetaDataAttribute>(fieldPath);
                                path.add(metaDataAttribute);
                                List<String> path1 = new ArrayList<String>();
                                path1.addAll(naturalPath);
                                walkField(objectInfo, list, path, path1);
                                return;
                            }                       
                            // Rows of other non-table types are passed over, and the search
                            // continues with the next row.
                            if(!fieldType.equals("SubTable") && !fieldType.equals("Table"))
                                continue;
                            
                            // For a table type, the referenced type is described and its ID and
                            // Name rows decide which of "<path>.ID" and "<path>.Name" are created;
                            // a Name that is itself a table is skipped.
                            String subtable = parts[2];
                            CsvTables reply1 = null;
                            
                            try {
                               reply1 = this.connection.queryCsv("describe " + subtable, true);
                            }
                            catch (AdapterException e) {
                               Logger log = Logger.getLogger("datadirect.cloud.adapter");
                               log.log(Level.CONFIG, "The following object did not exist when being described: " + tempDescriptorName, e);
                               return;
                            }
                            
                            Boolean nameExists = false;
                            Boolean IDExists = false;
                            for(String row2 : reply1.getTables().get(0).getRows()) {
                               String[] parts2 = row2.split(",");
                               String fieldName2 = parts2[0];
                               String fieldType2 = parts2[1];
                               if(fieldName2.equals("ID")) {
                                   LinkedList<MetaDataAttribute> path = new LinkedList<MetaDataAttribute>(fieldPath);
                                   MetaDataAttribute attribute = metaDataAttributes.get(0);
                                   path.add(attribute);
                                   List<String> path1 = new ArrayList<String>();
                                   path1.addAll(naturalPath);
                                   path1.add("ID");
                                   walkField(objectInfo, list, path, path1);
                                   IDExists = true;
                               }
                               else if (fieldName2.equals("Name")) {
                                   nameExists = true;
                                   if((fieldType2.equals("Table")) || (fieldType2.equals("SubTable"))) {
                                       continue;   
                                   }
                                   LinkedList<MetaDataAttribute> path = new LinkedList<MetaDataAttribute>(fieldPath);
                                   MetaDataAttribute attribute = metaDataAttributes.get(1);
                                   path.add(attribute);
                                   List<String> path1 = new ArrayList<String>();
                                   path1.addAll(naturalPath);
                                   path1.add("Name");
                                   walkField(objectInfo, list, path, path1);
                               }
                               // Stops as soon as both were found; otherwise it returns after the
                               // last row, so the generic walk below never runs for this field.
                               if((IDExists)&&(nameExists)){
                                  return;
                               }
                            }
                            return;
                        }
                    }
                }
                else if ((customObject || field.getName().startsWith("CustomFields.")) && customField && 
                        connection.getSyntaxLevel() == 2 && metaDataAttribute.getName().equals("Name")) {
                    continue;
                }
                
                LinkedList<MetaDataAttribute> path = new LinkedList<MetaDataAttribute>(fieldPath);
                path.add(metaDataAttribute);
                List<String> path1 = new ArrayList<String>();
                path1.addAll(naturalPath);
                path1.add(metaDataAttribute.getName());
                walkField(objectInfo, list, path, path1);
            }
        }
    }

    /**
     * Custom namespaces are exposed by namespace alone, through includedNames, and ignore
     * excludedNames; other names are exposed only when not excluded by type name and in an object
     * namespace.
     */
    private final boolean isExposed(QualifiedTypeName name)
    {
        String namespace = name.getNamespace();
        if (RightNowDatabaseMetaData.isCustomNamespace(namespace)) {
            if (includedNames.isEmpty() || includedNames.contains(namespace))
                return true;
            return false;
        }
        if (excludedNames != null && excludedNames.contains(name.getTypeName()))
            return false;        
        if (RightNowDatabaseMetaData.isObjectNamespace(namespace))
            return true;
        return false;
    }
    private final int lookupFieldType(String namedType, String fullPath)
    {
        return fieldTypeOf(lookupDescriptor(namedType), fullPath);
    }
    /**
     * When the path cannot be resolved, a path ending in ".ID" is typed ID and anything else
     * string.
     */
    private final int fieldTypeOf(MetaDataClass descriptor, String fullPath)
    {
        if (descriptor != null) {
            MetaDataAttribute field = findField(descriptor, fullPath);
            if (field != null)
                return ColumnTypeTable.soapSqlType(field.getDataType(), field.getMaxLength());
        }
        if (fullPath.endsWith(".ID"))
            return ColumnTypeTable.ID;
        return ColumnTypeTable.STRING;
    }
    /**
     * Resolves a dotted path by finding the first segment on base, looking up its type's
     * descriptor and recursing on the rest, e.g. "Organization.ID". If a step fails, an attribute
     * whose own name equals the whole dotted path is tried on base instead.
     */
    private final MetaDataAttribute findField(MetaDataClass base, String fullPath)
    {
        int period = fullPath.indexOf('.');
        
        if (period != -1) {
            MetaDataAttribute firstAttribute = findField(base, fullPath.substring(0, period));
            
            if (firstAttribute != null) {
                String name = firstAttribute.getDataTypeName();
                if (name == null)
                    name = ColumnTypeTable.typeName(ColumnTypeTable.soapSqlType(firstAttribute.getDataType(), firstAttribute.getMaxLength()));
                MetaDataClass descriptor = lookupDescriptor(name);
                if (descriptor != null)
                    return findField(descriptor, fullPath.substring(period+1));
            }
        }
        List<MetaDataAttribute> attributes = base.getAttributes();
        for (int i = 0, size = attributes.size(); i < size; i++) {
            MetaDataAttribute metaDataAttribute = attributes.get(i);
            if (metaDataAttribute.getName().equals(fullPath))
                return metaDataAttribute;
        }
        return null;
    }
    private final int lookupFieldTypeFlagged(String namedType, String fullPath, boolean[] areNames)
    {
        return fieldTypeFlagged(lookupDescriptor(namedType), fullPath, areNames);
    }
    /**
     * Same fallbacks as fieldTypeOf, but findFieldFlagged also raises the named-ID flag along the
     * way.
     */
    private final int fieldTypeFlagged(MetaDataClass descriptor, String fullPath, boolean[] areNames)
    {
        if (descriptor != null) {
            MetaDataAttribute field = findFieldFlagged(descriptor, fullPath, areNames);
            if (field != null)
                return ColumnTypeTable.soapSqlType(field.getDataType(), field.getMaxLength());
        }
        if (fullPath.endsWith(".ID"))
            return ColumnTypeTable.ID;
        return ColumnTypeTable.STRING;
    }
    /**
     * Maps upper-case type code names to descriptor names, e.g. "NAMED_ID_LIST" to "NamedIDList",
     * and returns the indexed class or null. "ID", unknown names and any call before writeMetadata
     * fills the map also give null.
     */
    private final MetaDataClass lookupDescriptor(String name)
    {
        if (namedObjects != null) {
            if(name.equals("ID")) {
                return null;
            }
            if (name.equals("NAMED_ID"))
                name = "NamedID";
            else if (name.equals("NAMED_ID_LIST"))
                name = "NamedIDList";
            else if (name.equals("NAMED_ID_HIERARCHY"))
                name = "NamedIDHierarchy";
            else if (name.equals("NAMED_ID_HIERARCHY_LIST"))
                name = "NamedIDHierarchyList";

            if (!namedObjects.containsKey(name))
                return null;
            return namedObjects.get(name);
        }
        return null;
    }
    /**
     * Works like findField but sets areNames[0] whenever a matched attribute at any depth is a
     * named-ID attribute; the flag is never cleared, so the caller must start it as false.
     */
    private final MetaDataAttribute findFieldFlagged(MetaDataClass base, String fullPath, 
        boolean[] areNames)
    {
        int period = fullPath.indexOf('.');
        
        if (period != -1) {
            MetaDataAttribute firstAttribute = findFieldFlagged(base, fullPath.substring(0, period), areNames);
            if (firstAttribute != null) {
                String name = firstAttribute.getDataTypeName();
                if (name == null)
                    name = ColumnTypeTable.typeName(ColumnTypeTable.soapSqlType(firstAttribute.getDataType(), firstAttribute.getMaxLength()));
                MetaDataClass descriptor = lookupDescriptor(name);
                if (descriptor != null)
                    return findFieldFlagged(descriptor, fullPath.substring(period+1), areNames);
            }
        }
        List<MetaDataAttribute> attributes = base.getAttributes();
        for (int i = 0, size = attributes.size(); i < size; i++) {
            MetaDataAttribute metaDataAttribute = attributes.get(i);
            if (metaDataAttribute.getName().equals(fullPath)) {
                if (ColumnTypeTable.isNamedIdAttribute(metaDataAttribute))
                    areNames[0] = true; 
                return metaDataAttribute;
            }
        }
        return null;
    }

    /**
     * Looks up object name plus "." plus field path, e.g. "Incident" and "ReferenceNumber" give
     * 13, and overwrites the attribute's max length only on a hit.
     */
    private final void applyMaxLength(String objectName, String fieldName, MetaDataAttribute field)
    {
        Integer length = MAX_LENGTHS.get(objectName + "." + fieldName);
        if (length != null) {
            field.setMaxLength(length);
        }
    }
    /** Fixed maximum lengths of fields, keyed by object and field name */
    private static final HashMap<String, Integer> MAX_LENGTHS = new HashMap<String,Integer>();
    static {
      // Keys must match exactly, object name included, so a nested field on a child object is
      // listed under the child's full dotted name.
      MAX_LENGTHS.put("Account.Signature", 4000);
      MAX_LENGTHS.put("AnalyticsReport.Columns.Description", 1048576);
      MAX_LENGTHS.put("AnalyticsReport.Columns.Heading", 1048576);
      MAX_LENGTHS.put("AnalyticsReport.Filters.Values", 1048576);
      MAX_LENGTHS.put("Answer.Comments", 4000);
      MAX_LENGTHS.put("Answer.Comment", 4000);
      MAX_LENGTHS.put("Answer.CommonComments", 4000);
      MAX_LENGTHS.put("Answer.CommonComment", 4000);
      MAX_LENGTHS.put("Answer.Keywords", 4000);
      MAX_LENGTHS.put("Answer.Question", 1048576);
      MAX_LENGTHS.put("Answer.Solution", 1048576);
      MAX_LENGTHS.put("Answer.URL", 4000);
      MAX_LENGTHS.put("Asset.Description", 4000);
      MAX_LENGTHS.put("Answer.Banner.Text", 4000);
      MAX_LENGTHS.put("Contact.Banner.Text", 4000);
      MAX_LENGTHS.put("Incident.Banner.Text", 4000);
      MAX_LENGTHS.put("Opportunity.Banner.Text", 4000);
      MAX_LENGTHS.put("Organization.Banner.Text", 4000);
      MAX_LENGTHS.put("ConnectError.ErrorDescription", 1048576);
      MAX_LENGTHS.put("ConnectErrorDetail.ErrorMessage", 1048576);
      MAX_LENGTHS.put("DistributionEmailAddress.Comment", 4000);
      MAX_LENGTHS.put("DistributionEmailList.Comment", 4000);
      MAX_LENGTHS.put("DistributionEmailListAddress.Comment", 4000);
      MAX_LENGTHS.put("Account.Emails.Certificate", 4000);
      MAX_LENGTHS.put("Contact.Emails.Certificate", 4000);
      MAX_LENGTHS.put("EventSubscription.EndPoint", 4000);
      MAX_LENGTHS.put("EventSubscription.ObjectShape", 1048576);
      MAX_LENGTHS.put("EventSubscription.ObjectShapeXml", 1048576);
      MAX_LENGTHS.put("Answer.FileAttachments.ContentType", 128);
      MAX_LENGTHS.put("Contact.FileAttachments.ContentType", 128);
      MAX_LENGTHS.put("Incident.FileAttachments.ContentType", 128);
      MAX_LENGTHS.put("Opportunity.FileAttachments.ContentType", 128);
      MAX_LENGTHS.put("Organization.FileAttachments.ContentType", 128);
      MAX_LENGTHS.put("Answer.FileAttachments.URL", 4000);
      MAX_LENGTHS.put("Contact.FileAttachments.URL", 4000);
      MAX_LENGTHS.put("Incident.FileAttachments.URL", 4000);
      MAX_LENGTHS.put("Opportunity.FileAttachments.URL", 4000);
      MAX_LENGTHS.put("Organization.FileAttachments.URL", 4000);
      MAX_LENGTHS.put("Incident.ReferenceNumber", 13);
      MAX_LENGTHS.put("Variable.InterfaceValues.Value", 4000);
      MAX_LENGTHS.put("SalesProduct.Descriptions.LabelText", 4000);
      MAX_LENGTHS.put("ServiceCategory.Descriptions.LabelText", 4000);
      MAX_LENGTHS.put("ServiceDisposition.Descriptions.LabelText", 4000);
      MAX_LENGTHS.put("ServiceProduct.Descriptions.LabelText", 4000);
      MAX_LENGTHS.put("MailMessageBody.Html", 1048576);
      MAX_LENGTHS.put("MailMessageBody.Text", 1048576);
      MAX_LENGTHS.put("Answer.Notes.Text", 1048576);
      MAX_LENGTHS.put("Contact.Notes.Text", 1048576);
      MAX_LENGTHS.put("Incident.Notes.Text", 1048576);
      MAX_LENGTHS.put("Opportunity.Notes.Text", 1048576);
      MAX_LENGTHS.put("Organization.Notes.Text", 1048576);
      MAX_LENGTHS.put("Opportunity.LeadRejectDescription", 4000);
      MAX_LENGTHS.put("Opportunity.Summary", 4000);
      MAX_LENGTHS.put("Opportunity.WinLossDescription", 4000);
      MAX_LENGTHS.put("Opportunity.Quotes.Comment", 4000);
      MAX_LENGTHS.put("Opportunity.Quotes.SentTo", 4000);
      MAX_LENGTHS.put("Opportunity.Quotes.LineItems.AdjustedDescription", 4000);
      MAX_LENGTHS.put("Opportunity.Quotes.LineItems.Comment", 4000);
      MAX_LENGTHS.put("Opportunity.Quotes.LineItems.OriginalDescription", 4000);
      MAX_LENGTHS.put("PurchasedProduct.Comment", 4000);
      MAX_LENGTHS.put("SalesProduct.Schedules.Comment", 4000);
      MAX_LENGTHS.put("SalesTerritory.Comment", 4000);
      MAX_LENGTHS.put("SSOIdentityProvider.EntityID", 4000);
      MAX_LENGTHS.put("SSOIdentityProvider.LogoutServiceURL", 4000);
      MAX_LENGTHS.put("SSOIdentityProvider.SSOServiceURL", 4000);
      MAX_LENGTHS.put("SSOServiceProvider.AssertionAudienceRestriction", 4000);
      MAX_LENGTHS.put("SSOServiceProvider.AssertionConsumerServiceURL", 4000);
      MAX_LENGTHS.put("SSOServiceProvider.EntityIDURL", 4000);
      MAX_LENGTHS.put("SSOServiceProvider.LogoutServiceURL", 4000);
      MAX_LENGTHS.put("SSOServiceApplication.ApplicationURL", 4000);
      MAX_LENGTHS.put("SSOServiceApplication.Description", 4000);
      MAX_LENGTHS.put("Task.Comment", 4000);
      MAX_LENGTHS.put("Incident.Threads.MailHeader", 1048576);
      MAX_LENGTHS.put("Incident.Threads.Text", 1048576);
      MAX_LENGTHS.put("Incident.BilledMinutes.Comment", 4000);
      MAX_LENGTHS.put("Country.Abbreviation", 3);
      MAX_LENGTHS.put("Country.ISOCode", 2);
      MAX_LENGTHS.put("Country.PhoneCode", 10);
      MAX_LENGTHS.put("Country.PhoneMask", 80);
      MAX_LENGTHS.put("Configuration.Name", 1048576);
      MAX_LENGTHS.put("Configuration.Value", 1048576);
      MAX_LENGTHS.put("MessageBase.Name", 1048576);
      MAX_LENGTHS.put("MessageBase.Value", 1048576);
      MAX_LENGTHS.put("SystemInformation.XdbcDriverInformation.OperationParameters.Value", 4000);
    }
    /**
     * Report header names for hierarchy levels start with this text and carry one or two more
     * characters.
     */
    public static final String LEVEL = "Level";
    /**
     * 6 characters, i.e. "Level" plus one digit.
     */
    public static final int LEVEL_PREFIX_LENGTH = LEVEL.length() + 1;
    /**
     * 7 characters, i.e. "Level" plus two digits.
     */
    public static final int LEVEL_NAME_LENGTH = LEVEL_PREFIX_LENGTH + 1;
    
    /** Managed data about an object is kept here */
    public class ObjectInfo
    {
        /**
         * Next key ordinal to hand out; incremented each time a column of this object becomes a
         * key, including inherited ones.
         */
        public int keyCounter = 0;
        /**
         * Dotted object name; child names extend their parent's, and the name is the key in the
         * flattened object map.
         */
        public String name;
        public String namespace;
        /**
         * Null for root objects; inheritColumns and root walk this chain upward.
         */
        public ObjectInfo parent;
        /**
         * For objects built from descriptors the first entry is the root class, which
         * applyRelationship and the hierarchy scan rely on.
         */
        public LinkedList<MetaDataClass> metaDataClasses = new LinkedList<MetaDataClass>();
        /**
         * Attribute path leading into this child, empty for roots; its length is the index
         * walkField uses to find a column's top attribute.
         */
        public LinkedList<MetaDataAttribute> metaDataAttributes = new LinkedList<MetaDataAttribute>();
        public boolean canDelete;
        public boolean canUpdate;
        public boolean canInsert;
        public boolean canQuery;
        /**
         * Insertion order here is the order columns are written out.
         */
        public HashMap<String, Column> columns = new LinkedHashMap<String, Column>();
        public HashMap<String, ObjectInfo> children = new LinkedHashMap<String, ObjectInfo>();
        public boolean hasParent()
        {
            return parent != null;
        }
        /**
         * Follows parent links to the top; writeObject uses it to name the primary object of a
         * child.
         */
        public ObjectInfo root()
        {
            ObjectInfo result = this;
            
            while (result.parent != null)
                result = result.parent;
            return result;
        }
        @Override
        public String toString()
        {
            return name;
        }
    }

    public class Column
    {
        /**
         * Set for ID-typed columns that cannot be supplied on create.
         */
        public boolean generated;
        /**
         * 0 means not filterable; 1023 is the default and is not written.
         */
        public int filterable;
        public String name;
        public LinkedList<MetaDataClass> metaDataClasses;
        public LinkedList<MetaDataAttribute> metaDataAttributes;
        public HashMap<String, Relation> relations;
        public Requirement usageOnUpdate;
        public Requirement usageOnGet;
        public Requirement usageOnDestroy;
        public Requirement usageOnCreate;
        public String pattern;
        public Integer minValue;
        public Integer maxValue;
        public Integer maxLength;
        public boolean deprecated;
        public boolean refid;
        public boolean rowid;
        public boolean nullable;
        public String sqlType;
        public int nativeTypeCode;
        public String nativeType;
        public boolean unique;
        /**
         * Set only on key columns copied from ancestors.
         */
        public boolean qualified;
        /**
         * -1 marks a column that is not part of the key; anything else is its key position.
         */
        public int primaryKeyOrdinal = -1; 
        
        public Column()
        {
            relations = new HashMap<String, Relation>();
            metaDataClasses = new LinkedList<MetaDataClass>();
            metaDataAttributes = new LinkedList<MetaDataAttribute>();
        }
        @Override
        public String toString()
        {
            return name;
        }
    }
      
    public class Relation
    {
        public boolean cascadeDelete;
        public boolean foreign;
        public boolean primary;
        public boolean canNavigate;
        public String targetField;
        public String targetObject;
        public String name;
        public int direction;
        
        /**
         * A PARENT relation is written as a Parent element, any other direction as a Child
         * element.
         */
        public static final int PARENT = 0;
        public static final int CHILD = 1;
        
        @Override
        public String toString()
        {
            return name;
        }
    }
    
    /**
     * Writes one Object element with its flags, class and attribute lists and then every column.
     * For a child object canQuery comes from its first class rather than its own flag, and
     * primaryObject names the root. Custom namespaces are registered as used and flagged custom;
     * their classes are written as "namespace$Type", e.g. "ns$Order".
     */
    private final void writeObject(ObjectInfo objectInfo) throws XMLStreamException 
    {
        MetaDataClass metaDataClass = null;

        if (objectInfo.hasParent())
            metaDataClass = objectInfo.metaDataClasses.getFirst();
        startElement("Object");
        writeElement("name", objectInfo.name);
        writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "namespace", objectInfo.namespace);
        if (RightNowDatabaseMetaData.isCustomNamespace(objectInfo.namespace)) {
            RightNowDatabaseMetaData.registerUsedName(objectInfo.namespace);
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "custom", true);
        }
        if (metaDataClass != null) 
            writeBooleanElement("canQuery", metaDataClass.isCanGet());
        else
            writeBooleanElement("canQuery", objectInfo.canQuery);
        writeBooleanElement("canInsert", objectInfo.canInsert);
        writeBooleanElement("canUpdate", objectInfo.canUpdate);
        writeBooleanElement("canDelete", objectInfo.canDelete);
        ObjectInfo root = objectInfo.root();
        if (root != objectInfo)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "primaryObject", root.name);
        if (objectInfo.metaDataClasses != null && !objectInfo.metaDataClasses.isEmpty()) {
            buffer.setLength(0);
            for (int i = 0, size = objectInfo.metaDataClasses.size(); i < size; i++) {
                if (i != 0)
                    buffer.append(',');
                QualifiedTypeName qualifiedName = objectInfo.metaDataClasses.get(i).getName();
                String namespace = qualifiedName.getNamespace();
                if (RightNowDatabaseMetaData.isCustomNamespace(namespace)) {
                    buffer.append(namespace);
                    buffer.append("$");
                }
                buffer.append(qualifiedName.getTypeName());
            }
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "metaDataClasses", buffer.toString());
        }
        if (objectInfo.metaDataAttributes != null && !objectInfo.metaDataAttributes.isEmpty()) {
            buffer.setLength(0);
            for (int i = 0, size = objectInfo.metaDataAttributes.size(); i < size; i++) {
                if (i != 0)
                    buffer.append(',');
                buffer.append(objectInfo.metaDataAttributes.get(i).getName());
            }
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "metaDataAtributes", buffer.toString());
        }

        for (String key : objectInfo.columns.keySet()) 
            writeColumn(objectInfo.columns.get(key));
        endElement();
    }
    /**
     * A column with relations opens a Field element so its Parent and Child elements nest inside,
     * and closes it at the end; a column without relations uses an empty element.
     */
    private final void writeColumn(Column column) throws XMLStreamException
    {
        int size = column.relations.size();

        if (size > 0)
            startElement("Field");
        else
            writeEmptyElement("Field");
        writeElement("name", column.name);
        writeElement("nativeType", column.nativeType);
        writeElement("sqlType", column.sqlType);
        writeBooleanElement("nullable", column.nullable);
        if (ColumnTypeTable.isCaseSensitive(column.nativeTypeCode))
            writeBooleanElement("caseSensitive", false);
        
        if (column.generated)
            writeBooleanElement("generated", true);
        
        if (column.qualified)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "qualified", column.qualified);

        if (!column.metaDataClasses.isEmpty()) {
            buffer.setLength(0);
            for (int i = 0, limit = column.metaDataClasses.size(); i < limit; i++) {
                if (i != 0)
                    buffer.append(',');
                QualifiedTypeName qualifiedName = column.metaDataClasses.get(i).getName();
                String namespace = qualifiedName.getNamespace();
                if (RightNowDatabaseMetaData.isCustomNamespace(namespace)) {
                    buffer.append(namespace);
                    buffer.append("$");
                }
                buffer.append(qualifiedName.getTypeName());
            }
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "metaDataClasses", buffer.toString());
        }
        if (!column.metaDataAttributes.isEmpty()) {
            buffer.setLength(0);
            for (int i = 0, limit = column.metaDataAttributes.size(); i < limit; i++) {
                if (i != 0)
                    buffer.append(',');
                buffer.append(column.metaDataAttributes.get(i).getName());
            }
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "metaDataAtributes", buffer.toString());
        }
        if (column.rowid)
            writeBooleanElement("rowid", true);                
        if (column.unique)
            writeBooleanElement("unique", true);
        if (column.primaryKeyOrdinal != -1)
            writeIntElement("primaryKeyOrdinal", column.primaryKeyOrdinal);        
        if (column.refid)
            writeBooleanElement("refid", true);
        if (column.deprecated)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow","isDepricated", true);
        // A long-text column always reports MAX_TEXT_LENGTH; a string column with no known length
        // reports 255. Both the qualified maxLength and the plain length are written with the same
        // value.
        if (column.maxLength != null) {
            int maxLength = column.maxLength.intValue();
            if (column.nativeTypeCode == ColumnTypeTable.LONGTEXT)
                maxLength = ColumnTypeTable.MAX_TEXT_LENGTH;
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "maxLength", maxLength);
            writeIntElement("length", maxLength);
        }
        else if (column.nativeTypeCode == ColumnTypeTable.STRING) {
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "maxLength", 255);
            writeIntElement("length", 255);
        }
        if (column.maxValue != null)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "maxValue", column.maxValue.intValue());
        if (column.minValue != null)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "minValue", column.minValue.intValue());
        if (column.pattern != null)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "pattern", column.pattern);
        // Each usage is written only when it is not ALLOWED, so a fully open column carries none
        // of the four elements.
        Requirement usageOnCreate = column.usageOnCreate;
        if (usageOnCreate != Requirement.ALLOWED)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "usageOnCreate", usageOnCreate.name());
        Requirement usageOnDestroy = column.usageOnDestroy;
        if (usageOnDestroy != Requirement.ALLOWED)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "usageOnDestroy", usageOnDestroy.name());
        Requirement usageOnGet = column.usageOnGet;
        if (usageOnGet != Requirement.ALLOWED)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow","usageOnGet", usageOnGet.name());
        Requirement usageOnUpdate = column.usageOnUpdate;
        if (usageOnUpdate != Requirement.ALLOWED)
            writeQualifiedElement(NAMESPACE_PREFIX, "http://datadirect.com/cloud/native/rightnow", "usageOnUpdate", usageOnUpdate.name());
        // 1023 is the default and is left out, so only restricted columns carry a filterable
        // element.
        if (column.filterable != 1023)
            writeIntElement("filterable", column.filterable);
        if (size > 0) {
            for (String key : column.relations.keySet())
                writeRelation(column.relations.get(key));
            endElement();
        }
    }
    /**
     * The direction chooses the element and its field names; navigation and cascade-delete flags
     * are written for both kinds.
     */
    private final void writeRelation(Relation relation) throws XMLStreamException
    {
        if (relation.direction == Relation.PARENT) {
            writeEmptyElement("Parent");
            writeElement("name", relation.name);
            writeElement("parentObject", relation.targetObject);
            writeElement("parentField", relation.targetField);
        } 
        else {
            writeEmptyElement("Child");
            writeElement("name", relation.name);
            writeElement("childObject", relation.targetObject);
            writeElement("childField", relation.targetField);
        }
        writeBooleanElement("canNavigate", relation.canNavigate);
        writeBooleanElement("cascadeDelete", relation.cascadeDelete);        
    }
}
