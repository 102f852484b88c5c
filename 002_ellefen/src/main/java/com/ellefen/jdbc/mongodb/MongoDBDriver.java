package com.ellefen.jdbc.mongodb;

import com.ellefen.jdbc.mongodbcloud.CloudDriver;

import java.sql.DriverManager;
import java.sql.SQLException;

/** The MongoDB driver (URL jdbc:ellefen:mongodb://host[:port][;key=value]...); mongodb.properties lies beside it. */
public class MongoDBDriver extends CloudDriver
{
    static
    {
        try
        {
            DriverManager.registerDriver(new MongoDBDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }
}
