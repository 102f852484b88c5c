package com.ellefen.mongodbcloud.adapter;

/**
 * Definition of an object to create (DDL; no adapter takes it yet).
 */
public class ObjectDefinition
{
}
