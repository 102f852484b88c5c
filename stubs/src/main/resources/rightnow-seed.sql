-- Seed of the stand-in for the SOAP customer-service web service (stubs.rightnow.RightNowStandIn).
-- A table is an object ("CO.Widget": custom object of package CO), a dotted column an attribute path, a table
-- "<Object>.<Field>" with "_Parent" a child list. Names starting with "_" are the service's own bookkeeping.

CREATE TABLE "Contact"("ID" BIGINT AUTO_INCREMENT PRIMARY KEY, "LookupName" VARCHAR,
  "CreatedTime" TIMESTAMP DEFAULT LOCALTIMESTAMP, "UpdatedTime" TIMESTAMP DEFAULT LOCALTIMESTAMP ON UPDATE LOCALTIMESTAMP,
  "Name.First" VARCHAR, "Name.Last" VARCHAR, "Disabled" BOOLEAN DEFAULT FALSE,
  "ContactType.ID" BIGINT, "ContactType.Name" VARCHAR,
  "CustomFields.c.shoe_size" INTEGER, "CustomFields.c.birthday" DATE, "CustomFields.c.vip" BOOLEAN);
INSERT INTO "Contact"("LookupName", "CreatedTime", "UpdatedTime", "Name.First", "Name.Last", "Disabled", "ContactType.ID", "ContactType.Name",
  "CustomFields.c.shoe_size", "CustomFields.c.birthday", "CustomFields.c.vip") VALUES
  ('Ada Lovelace', '2024-01-02 03:04:05', '2024-02-03 04:05:06', 'Ada', 'Lovelace', FALSE, 1, 'Customer', 38, '1815-12-10', TRUE),
  ('Alan Turing', '2024-01-05 10:00:00', '2024-01-05 10:00:00', 'Alan', 'Turing', FALSE, 2, 'Partner', 44, '1912-06-23', FALSE),
  ('Grace Hopper', '2024-03-01 08:30:00', '2024-03-02 09:00:00', 'Grace', 'Hopper, "Amazing"', TRUE, 1, 'Customer', NULL, '1906-12-09', NULL);

CREATE TABLE "Contact.Interests"("ID" BIGINT, "Name" VARCHAR,
  "_Parent" BIGINT REFERENCES "Contact"("ID") ON DELETE CASCADE);
INSERT INTO "Contact.Interests" VALUES (1, 'Sports', 1), (3, 'Travel', 1), (2, 'Music', 2);

CREATE TABLE "Contact.FileAttachments"("ID" BIGINT AUTO_INCREMENT PRIMARY KEY, "FileName" VARCHAR,
  "ContentType" VARCHAR, "Data" VARBINARY(1000000), "Size" INTEGER GENERATED ALWAYS AS (OCTET_LENGTH("Data")),
  "CreatedTime" TIMESTAMP DEFAULT LOCALTIMESTAMP, "_Parent" BIGINT REFERENCES "Contact"("ID") ON DELETE CASCADE);
INSERT INTO "Contact.FileAttachments"("FileName", "ContentType", "Data", "CreatedTime", "_Parent") VALUES
  ('notes.txt', 'text/plain', STRINGTOUTF8('Notes on the analytical engine.' || CHAR(10)), '2024-01-02 03:10:00', 1),
  ('bombe.csv', 'text/csv', STRINGTOUTF8('rotor,position' || CHAR(10) || 'I,17' || CHAR(10)), '2024-01-06 11:00:00', 2);

CREATE TABLE "Incident"("ID" BIGINT AUTO_INCREMENT PRIMARY KEY, "LookupName" VARCHAR,
  "CreatedTime" TIMESTAMP DEFAULT LOCALTIMESTAMP, "UpdatedTime" TIMESTAMP DEFAULT LOCALTIMESTAMP ON UPDATE LOCALTIMESTAMP,
  "Subject" VARCHAR, "PrimaryContact.ID" BIGINT, "PrimaryContact.Name" VARCHAR,
  "Category.ID" BIGINT, "Category.Name" VARCHAR, "Category.Level1" BIGINT, "Category.Level2" BIGINT);
INSERT INTO "Incident"("LookupName", "CreatedTime", "UpdatedTime", "Subject", "PrimaryContact.ID", "PrimaryContact.Name",
  "Category.ID", "Category.Name", "Category.Level1", "Category.Level2") VALUES
  ('240102-000001', '2024-01-02 12:00:00', '2024-01-03 12:00:00', 'Engine will not start', 1, 'Ada Lovelace', 2, 'Laptops', 1, 2),
  ('240110-000002', '2024-01-10 09:15:00', '2024-01-10 09:15:00', 'Cannot read the tape', 2, 'Alan Turing', 5, 'Drivers', 4, 5),
  ('240301-000003', '2024-03-01 17:45:00', '2024-03-04 08:00:00', 'Found a moth', 3, 'Grace Hopper', 1, 'Hardware', 1, NULL);

CREATE TABLE "Incident.Threads"("ID" BIGINT AUTO_INCREMENT PRIMARY KEY, "Text" VARCHAR,
  "EntryType.ID" BIGINT, "EntryType.Name" VARCHAR, "CreatedTime" TIMESTAMP DEFAULT LOCALTIMESTAMP,
  "_Parent" BIGINT REFERENCES "Incident"("ID") ON DELETE CASCADE);
INSERT INTO "Incident.Threads"("Text", "EntryType.ID", "EntryType.Name", "CreatedTime", "_Parent") VALUES
  ('It clicks, then nothing.', 3, 'Customer', '2024-01-02 12:00:00', 1),
  ('Please check the crank.', 2, 'Response', '2024-01-03 12:00:00', 1),
  ('Tape is smudged.', 3, 'Customer', '2024-01-10 09:15:00', 2);

CREATE TABLE "CO.Widget"("ID" BIGINT AUTO_INCREMENT PRIMARY KEY, "LookupName" VARCHAR,
  "CreatedTime" TIMESTAMP DEFAULT LOCALTIMESTAMP, "UpdatedTime" TIMESTAMP DEFAULT LOCALTIMESTAMP ON UPDATE LOCALTIMESTAMP,
  "Name" VARCHAR, "Weight" INTEGER, "Color.ID" BIGINT, "Color.Name" VARCHAR);
INSERT INTO "CO.Widget"("LookupName", "CreatedTime", "UpdatedTime", "Name", "Weight", "Color.ID", "Color.Name") VALUES
  ('Gear', '2024-01-01 00:00:00', '2024-01-01 00:00:00', 'Gear', 12, 1, 'Red'),
  ('Lever', '2024-01-01 00:00:00', '2024-01-01 00:00:00', 'Lever', 3, 2, 'Blue');

CREATE TABLE "SystemInformation"("ID" BIGINT PRIMARY KEY);
INSERT INTO "SystemInformation" VALUES (1);
CREATE TABLE "SystemInformation.XdbcDriverInformation.OperationParameters"("ID" INTEGER PRIMARY KEY,
  "Name" VARCHAR, "Value" INTEGER, "_Parent" BIGINT REFERENCES "SystemInformation"("ID"));
INSERT INTO "SystemInformation.XdbcDriverInformation.OperationParameters" VALUES
  (1, 'MaxBatchSize', 1000, 1), (2, 'MaxRows', 10000, 1), (3, 'MaxCursors', 50, 1);
CREATE TABLE "SystemInformation.RoqlInformation.RowLimits"("ID" INTEGER PRIMARY KEY,
  "Name" VARCHAR, "Value" INTEGER, "_Parent" BIGINT REFERENCES "SystemInformation"("ID"));
INSERT INTO "SystemInformation.RoqlInformation.RowLimits" VALUES
  (1, 'OperationalRowLimit', 10000, 1), (2, 'ReportRowLimit', 10000, 1);

-- Analytics reports: "_Query" is ROQL run like QueryCSV; filters apply to its output columns ("Column").
CREATE TABLE "AnalyticsReport"("ID" BIGINT PRIMARY KEY, "LookupName" VARCHAR, "Name" VARCHAR,
  "CreatedTime" TIMESTAMP, "UpdatedTime" TIMESTAMP, "_Query" VARCHAR);
INSERT INTO "AnalyticsReport" VALUES
  (100001, 'Contacts by type', 'Contacts by type', '2024-01-01 00:00:00', '2024-01-01 00:00:00',
   'SELECT Contact.ID, Contact.Name.First, Contact.Name.Last, Contact.ContactType.Name FROM Contact ORDER BY Contact.ID'),
  (100002, 'Incidents opened', 'Incidents opened', '2024-01-01 00:00:00', '2024-02-01 00:00:00',
   'SELECT Incident.ID, Incident.Subject, Incident.CreatedTime FROM Incident ORDER BY Incident.ID');
CREATE TABLE "_ReportColumn"("Report" BIGINT, "Pos" INTEGER, "Heading" VARCHAR, "Description" VARCHAR, "DataType" INTEGER);
INSERT INTO "_ReportColumn" VALUES
  (100001, 1, 'Contact ID', 'Contact ID', 3), (100001, 2, 'First Name', 'First name', 5),
  (100001, 3, 'Last Name', 'Last name', 5), (100001, 4, 'Contact Type', 'Contact type', 5),
  (100002, 1, 'Reference #', 'Incident ID', 3), (100002, 2, 'Subject', 'Subject', 5),
  (100002, 3, 'Date Created', 'Date created', 4);
CREATE TABLE "_ReportFilter"("Report" BIGINT, "Pos" INTEGER, "Name" VARCHAR, "Column" VARCHAR,
  "Operator" INTEGER, "DataType" INTEGER, "Editable" BOOLEAN, "Required" BOOLEAN);
INSERT INTO "_ReportFilter" VALUES
  (100001, 1, 'Contact Type', 'ContactType.Name', 1, 5, TRUE, FALSE),
  (100001, 2, 'Last Name', 'Name.Last', 7, 5, TRUE, FALSE),
  (100002, 1, 'Date Created', 'CreatedTime', 6, 4, TRUE, FALSE);

-- NamedID value lists and one hierarchy (GetValuesForNamedID / GetValuesForNamedIDHierarchy).
CREATE TABLE "_NamedID"("Package" VARCHAR, "Field" VARCHAR, "ID" BIGINT, "Name" VARCHAR);
INSERT INTO "_NamedID" VALUES
  (NULL, 'Contact.ContactType', 1, 'Customer'), (NULL, 'Contact.ContactType', 2, 'Partner'),
  (NULL, 'Contact.Interests', 1, 'Sports'), (NULL, 'Contact.Interests', 2, 'Music'),
  (NULL, 'Contact.Interests', 3, 'Travel'), (NULL, 'Incident.Threads.EntryType', 2, 'Response'),
  (NULL, 'Incident.Threads.EntryType', 3, 'Customer'), ('CO', 'Widget.Color', 1, 'Red'),
  ('CO', 'Widget.Color', 2, 'Blue');
CREATE TABLE "_Hierarchy"("Field" VARCHAR, "ID" BIGINT, "Name" VARCHAR, "ParentID" BIGINT);
INSERT INTO "_Hierarchy" VALUES
  ('Incident.Category', 1, 'Hardware', NULL), ('Incident.Category', 2, 'Laptops', 1),
  ('Incident.Category', 3, 'Phones', 1), ('Incident.Category', 4, 'Software', NULL),
  ('Incident.Category', 5, 'Drivers', 4);

-- Metadata (GetMetaData, GetMetaDataForClass). "Namespace" NULL means urn:objects.ws.rightnow.com/v1_2,
-- 'base' means urn:base.ws.rightnow.com/v1_2, anything else is a custom package.
CREATE TABLE "_Class"("Pos" INTEGER AUTO_INCREMENT, "Namespace" VARCHAR, "Name" VARCHAR, "CanCreate" BOOLEAN DEFAULT FALSE,
  "CanDestroy" BOOLEAN DEFAULT FALSE, "CanGet" BOOLEAN DEFAULT TRUE, "CanUpdate" BOOLEAN DEFAULT FALSE, "MetaDataLink" VARCHAR);
INSERT INTO "_Class"("Namespace", "Name") VALUES (NULL, 'Contact'), (NULL, 'Incident'), ('CO', 'Widget'),
  (NULL, 'AnalyticsReport'), (NULL, 'PersonName'), (NULL, 'ContactCustomFieldsc'), (NULL, 'Thread'),
  (NULL, 'FileAttachmentCommon'), ('base', 'NamedID'), ('base', 'NamedIDList'), ('base', 'NamedIDHierarchy');
UPDATE "_Class" SET "MetaDataLink" = CASE "Name" WHEN 'ContactCustomFieldsc' THEN 'Contact.CustomFields.c' ELSE "Name" END;
UPDATE "_Class" SET "CanCreate" = TRUE, "CanDestroy" = TRUE, "CanUpdate" = TRUE WHERE "Name" IN ('Contact', 'Incident', 'Widget');
CREATE TABLE "_Attribute"("Pos" INTEGER AUTO_INCREMENT, "Class" VARCHAR, "Name" VARCHAR, "DataType" VARCHAR,
  "DataTypeName" VARCHAR, "MaxLength" INTEGER, "MetaDataLink" VARCHAR, "Nullable" BOOLEAN DEFAULT TRUE,
  "UsedAsName" BOOLEAN DEFAULT FALSE, "UsageOnCreate" VARCHAR DEFAULT 'ALLOWED', "UsageOnUpdate" VARCHAR DEFAULT 'ALLOWED',
  "UsageOnGet" VARCHAR DEFAULT 'ALLOWED', "UsageOnDestroy" VARCHAR DEFAULT 'NOT_ALLOWED');
INSERT INTO "_Attribute"("Class", "Name", "DataType", "DataTypeName", "MaxLength") SELECT C, N, T, TN, ML FROM
  (VALUES 'Contact', 'Incident', 'Widget') K(C), (VALUES (1, 'ID', 'ID', 'ID', NULL), (2, 'LookupName', 'STRING', 'string', 80),
  (3, 'CreatedTime', 'DATETIME', 'dateTime', NULL), (4, 'UpdatedTime', 'DATETIME', 'dateTime', NULL)) A(P, N, T, TN, ML) ORDER BY C, P;
INSERT INTO "_Attribute"("Class", "Name", "DataType", "DataTypeName", "MaxLength") VALUES
  ('Contact', 'Name', 'OBJECT', 'PersonName', NULL), ('Contact', 'Disabled', 'BOOLEAN', 'boolean', NULL),
  ('Contact', 'ContactType', 'NAMED_ID', 'NamedID', NULL), ('Contact', 'CustomFields', 'OBJECT', 'GenericObject', NULL),
  ('Contact', 'Interests', 'NAMED_ID_LIST', 'NamedIDList', NULL),
  ('Contact', 'FileAttachments', 'OBJECT_LIST', 'FileAttachmentCommon', NULL),
  ('PersonName', 'First', 'STRING', 'string', 80), ('PersonName', 'Last', 'STRING', 'string', 80),
  ('ContactCustomFieldsc', 'shoe_size', 'INTEGER', 'int', NULL),
  ('ContactCustomFieldsc', 'birthday', 'DATE', 'date', NULL),
  ('ContactCustomFieldsc', 'vip', 'BOOLEAN', 'boolean', NULL), ('FileAttachmentCommon', 'ID', 'ID', 'ID', NULL),
  ('FileAttachmentCommon', 'FileName', 'STRING', 'string', 100),
  ('FileAttachmentCommon', 'ContentType', 'STRING', 'string', 100),
  ('FileAttachmentCommon', 'Size', 'INTEGER', 'int', NULL),
  ('FileAttachmentCommon', 'Data', 'BASE_64_BINARY', 'base64Binary', NULL),
  ('Incident', 'Subject', 'STRING', 'string', 240), ('Incident', 'PrimaryContact', 'NAMED_ID', 'NamedID', NULL),
  ('Incident', 'Category', 'NAMED_ID_HIERARCHY', 'NamedIDHierarchy', NULL),
  ('Incident', 'Threads', 'OBJECT_LIST', 'Thread', NULL), ('Thread', 'ID', 'ID', 'ID', NULL),
  ('Thread', 'Text', 'STRING', 'string', 4000), ('Thread', 'EntryType', 'NAMED_ID', 'NamedID', NULL),
  ('Thread', 'CreatedTime', 'DATETIME', 'dateTime', NULL), ('Widget', 'Name', 'STRING', 'string', 80),
  ('Widget', 'Weight', 'INTEGER', 'int', NULL), ('Widget', 'Color', 'NAMED_ID', 'NamedID', NULL),
  ('AnalyticsReport', 'ID', 'ID', 'ID', NULL), ('AnalyticsReport', 'LookupName', 'STRING', 'string', 80),
  ('AnalyticsReport', 'Name', 'STRING', 'string', 80), ('NamedID', 'ID', 'ID', 'ID', NULL),
  ('NamedID', 'Name', 'STRING', 'string', 80), ('NamedIDList', 'NamedIDList', 'NAMED_ID', 'NamedID', NULL),
  ('NamedIDHierarchy', 'ID', 'ID', 'ID', NULL), ('NamedIDHierarchy', 'Name', 'STRING', 'string', 80),
  ('NamedIDHierarchy', 'Parents', 'NAMED_ID_LIST', 'NamedIDList', NULL);
UPDATE "_Attribute" SET "MetaDataLink" = 'Contact.CustomFields' WHERE "Class" = 'Contact' AND "Name" = 'CustomFields';
UPDATE "_Attribute" SET "Nullable" = FALSE, "UsageOnCreate" = 'NOT_ALLOWED', "UsageOnUpdate" = 'REQUIRED', "UsageOnDestroy" = 'REQUIRED'
  WHERE "DataType" = 'ID' AND "Class" NOT LIKE 'Named%';
UPDATE "_Attribute" SET "UsageOnCreate" = 'NOT_ALLOWED', "UsageOnUpdate" = 'NOT_ALLOWED'
  WHERE "Name" IN ('LookupName', 'CreatedTime', 'UpdatedTime', 'Size', 'Parents') OR "Class" = 'AnalyticsReport';
UPDATE "_Attribute" SET "UsageOnCreate" = 'REQUIRED' WHERE "Name" IN ('Subject', 'Text', 'FileName');
UPDATE "_Attribute" SET "UsedAsName" = TRUE WHERE "Name" = 'LookupName' OR "Class" LIKE 'Named%' AND "Name" = 'Name';
CREATE TABLE "_Relationship"("Class" VARCHAR, "Name" VARCHAR, "MyCardinality" VARCHAR, "MyKeyAttributes" VARCHAR,
  "MyKeyType" VARCHAR, "Navigability" VARCHAR, "OtherClassCardinality" VARCHAR, "OtherClassKeyAttributes" VARCHAR,
  "OtherClassKeyType" VARCHAR, "OtherClassNamespace" VARCHAR, "OtherClassName" VARCHAR);
INSERT INTO "_Relationship" VALUES
  ('Incident', 'PrimaryContact', 'ZERO_OR_MORE', 'PrimaryContact', 'FOREIGN_RELATION', 'OUTGOING', 'ONE', 'ID', 'PRIMARY', NULL, 'Contact'),
  ('Incident', 'Threads', 'ONE', 'ID', 'PRIMARY', 'OUTGOING', 'ZERO_OR_MORE', 'ID', 'FOREIGN_COMPOSITION', NULL, 'Thread');
