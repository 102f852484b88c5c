package com.ellefen.mongodbcloud.sql.lib;

import java.util.ArrayList;

/** The ORDER BY items of a query (OrderByItem). */
public class OrderByList extends ArrayList<Object>
{
}
