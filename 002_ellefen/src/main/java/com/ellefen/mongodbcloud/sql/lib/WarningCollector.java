package com.ellefen.mongodbcloud.sql.lib;

/** The warnings of an adapter connection. */
public class WarningCollector
{
}
