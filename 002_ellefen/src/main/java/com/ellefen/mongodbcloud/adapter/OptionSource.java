package com.ellefen.mongodbcloud.adapter;

/**
 * Source of the options a session runs with.
 */
public interface OptionSource
{
}
