package com.ellefen.lanlaren.adapter.metadata;

/**
 * The definition of a table a statement creates or alters.
 */
public class TableMetadata {
}
