package com.ellefen.mongodbcloud.adapter;

/**
 * A statement an adapter prepares natively (none does yet).
 */
public class AdapterStatement
{
    /** Options of a native statement. */
    public static class Option
    {
    }
}
