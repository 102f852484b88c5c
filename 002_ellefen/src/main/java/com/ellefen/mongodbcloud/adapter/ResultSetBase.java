package com.ellefen.mongodbcloud.adapter;

import com.ellefen.mongodbcloud.adapter.metadata.MetaDataResult;

/**
 * Base of the adapter's view of a metadata result.
 */
public class ResultSetBase
{
    protected final MetaDataResult result;

    public ResultSetBase(MetaDataResult result)
    {
        this.result = result;
    }
}
