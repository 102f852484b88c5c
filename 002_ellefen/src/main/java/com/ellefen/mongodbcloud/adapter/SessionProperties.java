package com.ellefen.mongodbcloud.adapter;

/**
 * Properties a session is opened with.
 */
public interface SessionProperties
{
}
