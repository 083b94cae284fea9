/*
 * Unchecked error for bad or leftover command-line arguments.
 */
package com.telsatix.mobicore.mobiconfig;

public class ArgsParserException extends RuntimeException
{
    public ArgsParserException(final String err) {
        super(err);
    }
}
