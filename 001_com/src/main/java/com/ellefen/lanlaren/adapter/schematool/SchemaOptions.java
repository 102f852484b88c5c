package com.ellefen.lanlaren.adapter.schematool;

/** Options of one table in a schema written by the schema tool. */
public class SchemaOptions {
}
