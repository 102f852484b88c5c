package com.ellefen.jdbc.mongodbcloud;

/** Base of the drivers built on the SQL engine; cloud.properties lies beside it. */
public class CloudDriver
{
}
