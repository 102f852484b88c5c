package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.FactoryBase;

/** The factory object this adapter hands the engine; MongoDB adds nothing to the base. */
public class MongoDbFactory extends FactoryBase {
}
