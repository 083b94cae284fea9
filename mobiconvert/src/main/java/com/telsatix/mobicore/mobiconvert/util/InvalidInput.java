/*
 * Reports bad command input as a ParseException whose message String.format builds.
 */
package com.telsatix.mobicore.mobiconvert.util;

import org.apache.commons.cli.ParseException;

public class InvalidInput extends ParseException {
    public InvalidInput(String format, Object... args) {
        super(String.format(format, args));
    }
}
