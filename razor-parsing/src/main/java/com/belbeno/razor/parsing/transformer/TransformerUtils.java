/*
 * Static helpers shared by the transformers: lower-casing with a fixed locale, URL parsing that
 * turns the checked failure into an unchecked one, and integer parsing or testing that reports
 * failure as null or false rather than throwing.
 */
package com.belbeno.razor.parsing.transformer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TransformerUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger( TransformerUtils.class );

    private TransformerUtils() {
        // no instances allowed
    }

    /**
     * Locale.US keeps the result independent of the default locale, for example Turkish dotted and
     * dotless i.
     */
    public static String lower(final String value) {
        return value.toLowerCase( Locale.US );
    }

    /**
     * MalformedURLException is rethrown as IllegalArgumentException with the bad value in the
     * message, so callers need no checked-exception handling.
     */
    public static URL createAndValidateUrl(String value) {
        try {
            return new URL( value );
        } catch ( MalformedURLException e ) {
            throw new IllegalArgumentException( "Malformed URL Value: " + value );
        }
    }

    /**
     * Returns null on failure. A null value also fails inside Integer.parseInt, so it too gives
     * null.
     */
    public static Integer parseInt(final String value) {
        try {
            return Integer.parseInt( value );
        } catch ( NumberFormatException e ) {
            LOGGER.trace( "Unable to parse integer from string: " + value, e.getMessage() );
            return null;
        }
    }


    /**
     * IllegalArgumentException covers NumberFormatException. "12a", "2147483648" (overflow) and
     * null all give false.
     */
    public static boolean isInteger( final String value) {
        try {
            Integer.parseInt( value );
            return true;
        }
        catch ( IllegalArgumentException e ) {
            return false;
        }
    }

    public static String stripEmailDomain( final String value ) {
        int index = value.indexOf( '@' );
        if ( index >= 0 ) {
            return value.substring( 0, index );
        }
        return value;
    }

}
