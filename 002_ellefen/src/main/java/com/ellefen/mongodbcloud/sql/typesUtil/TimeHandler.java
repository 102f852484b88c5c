package com.ellefen.mongodbcloud.sql.typesUtil;

/** TIME; the engine holds TIME values as TimestampValue too (seconds within the day). */
public class TimeHandler extends TimestampHandler
{
}
