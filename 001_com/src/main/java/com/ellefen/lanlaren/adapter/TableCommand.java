package com.ellefen.lanlaren.adapter;

/** Settings an adapter gives for a kind of table command. */
public class TableCommand {
    public enum Kind {
    }
}
