package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.ResultSetBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataResult;

/** The adapter's view of a metadata result; MongoDB adds nothing to the base. */
public class MongoDbResultSet extends ResultSetBase {
    public MongoDbResultSet(MetaDataResult result) {
        super(result);
    }
}
