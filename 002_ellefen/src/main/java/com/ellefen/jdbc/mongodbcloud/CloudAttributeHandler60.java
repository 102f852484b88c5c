package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;
import com.ellefen.jdbc.mongodbbase.BaseStatementImpl;

/** Column attributes of the result sets of type 60, which depend on their statement. */
public class CloudAttributeHandler60 extends BaseAttributeHandler
{
    protected final BaseStatementImpl statement;

    public CloudAttributeHandler60(BaseConnectionInfo connection, BaseStatementImpl statement)
    {
        super(connection);
        this.statement = statement;
    }
}
