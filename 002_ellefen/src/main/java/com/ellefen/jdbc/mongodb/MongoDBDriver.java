package com.ellefen.jdbc.mongodb;

import com.ellefen.jdbc.mongodbcloud.CloudDriver;

/** The MongoDB driver; mongodb.properties lies beside it. */
public class MongoDBDriver extends CloudDriver
{
}
