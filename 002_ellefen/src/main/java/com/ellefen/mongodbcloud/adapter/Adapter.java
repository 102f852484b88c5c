package com.ellefen.mongodbcloud.adapter;

/**
 * An adapter as seen by the session's socket layer.
 */
public interface Adapter
{
}
