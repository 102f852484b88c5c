package com.ellefen.mongodbutil;

import java.nio.charset.StandardCharsets;

/** The converter of the wire protocol, whose strings are UTF-8. */
public class DefaultCharsetConverter extends CharsetConverter {
    public DefaultCharsetConverter() {
        super(StandardCharsets.UTF_8);
    }
}
