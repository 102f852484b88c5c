package com.ellefen.lanlaren.sql;

/** A value bound to a named statement parameter. */
public class ParameterBinding {
}
