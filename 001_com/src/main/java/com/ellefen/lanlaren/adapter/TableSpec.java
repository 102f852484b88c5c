package com.ellefen.lanlaren.adapter;

/** The description of a table to create. */
public class TableSpec {
}
