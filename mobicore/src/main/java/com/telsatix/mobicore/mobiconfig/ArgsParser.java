/*
 * Takes options out of a copied argument list one at a time. Each tryOption or tryOptionArg call
 * looks for the first token equal to the short or long form and removes it; an option that takes a
 * value also removes the next token and keeps it for getLastArg. Later calls and done() see only
 * the tokens that are left. done() throws if any token remains and then clears the state, so it
 * must be the last call. Usage errors are reported as ArgsParserException.
 */
package com.telsatix.mobicore.mobiconfig;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class ArgsParser
{
    private LinkedList<String> m_args;
    private String m_lastArg;

    public ArgsParser(final String[] args) {
        // The tokens are copied into a LinkedList because the list returned by Arrays.asList has a
        // fixed size, and the iterator removals below need a list that can shrink.
        this.m_args = new LinkedList<String>(Arrays.asList(args));
        this.m_lastArg = null;
    }

    public boolean tryOption(final String shortOpt, final String longOpt) {
        final Iterator<String> iter = this.tryOptionImpl(shortOpt, longOpt);
        if (iter != null) {
            // tryOptionImpl returns the iterator positioned just after the match, so remove()
            // deletes exactly that token.
            iter.remove();
            return true;
        }
        return false;
    }

    public boolean tryOptionArg(final String shortOpt, final String longOpt) {
        final Iterator<String> iter = this.tryOptionImpl(shortOpt, longOpt);
        if (iter != null) {
            iter.remove();
            // The value is whatever token follows the option, even one that looks like an option:
            // for ["-o","-v"], "-o" consumes "-v" as its value.
            if (iter.hasNext()) {
                this.m_lastArg = iter.next();
                iter.remove();
                return true;
            }
            // The option token has already been removed when this is thrown.
            final String err = "Missing required argument to option " + this.getShortLongOptions(shortOpt, longOpt);
            throw new ArgsParserException(err);
        }
        return false;
    }

    public String getOptionArg(final String shortOpt, final String longOpt) {
        if (!this.tryOptionArg(shortOpt, longOpt)) {
            final String err = "Missing required option " + this.getShortLongOptions(shortOpt, longOpt);
            throw new ArgsParserException(err);
        }
        // Each successful tryOptionArg overwrites this field, so read it before the next such
        // call.
        return this.getLastArg();
    }

    public String getLastArg() {
        return this.m_lastArg;
    }

    public void done() {
        if (this.remainingArgs() != 0) {
            final StringBuffer err = new StringBuffer("Extra arguments given:");
            for (final String o : this.m_args) {
                err.append(" ").append(o);
            }
            throw new ArgsParserException(err.toString());
        }
        // After this, m_args is null, so no parser method that touches the list may be called.
        this.m_args = null;
        this.m_lastArg = null;
    }

    public int remainingArgs() {
        return this.m_args.size();
    }

    private Iterator<String> tryOptionImpl(String shortOpt, String longOpt) {
        // An empty string counts as no option. Only the first matching token is returned, so a
        // repeated option stays in the list for the next call or for done().
        if (shortOpt != null && shortOpt.equals("")) {
            shortOpt = null;
        }
        if (longOpt != null && longOpt.equals("")) {
            longOpt = null;
        }
        if (shortOpt == null && longOpt == null) {
            throw new IllegalArgumentException("Either short option or long option must be provided");
        }
        final Iterator<String> iter = this.m_args.iterator();
        while (iter.hasNext()) {
            final String o = iter.next();
            if ((shortOpt != null && o.equals(shortOpt)) || (longOpt != null && o.equals(longOpt))) {
                return iter;
            }
        }
        return null;
    }

    /**
     * Builds the option name for messages, for example "-o,--out", or just one form if the other
     * is null.
     */
    private String getShortLongOptions(final String shortOpt, final String longOpt) {
        final StringBuffer sb = new StringBuffer();
        if (shortOpt != null) {
            sb.append(shortOpt);
            if (longOpt != null) {
                sb.append(",");
            }
        }
        if (longOpt != null) {
            sb.append(longOpt);
        }
        return sb.toString();
    }
}
