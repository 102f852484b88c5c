package com.ellefen.mongodbcloud.adapter;

/**
 * Converts values between the adapter and the engine; the adapter itself is one.
 */
public interface ValueConverter
{
}
