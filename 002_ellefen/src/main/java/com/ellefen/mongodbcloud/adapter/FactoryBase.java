package com.ellefen.mongodbcloud.adapter;

/**
 * Base of the factory object an adapter hands to the engine.
 */
public class FactoryBase
{
}
