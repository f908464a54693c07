/*
 * Checks an output id while JCommander parses the options, which calls validate with the option's
 * name and its text. A thrown ParameterException stops the parse and prints its message.
 */
package com.telralix.ahc.client;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

import java.util.regex.Pattern;

/**
 * Refuses an output id that can't stand in a file name, since it becomes part of the output file
 * names.
 */
public class OutputIdValidator
    implements IParameterValidator
{

    /**
     * Path separators, characters that some file systems refuse, and control characters.
     */
    private static final Pattern forbidden = Pattern.compile( "[/\\\\:*?\"<>|\\p{Cntrl}]" );

    @Override
    public void validate( String name, String value )
        throws ParameterException
    {
        // An empty id is refused as well, though it contains no forbidden character.
        if ( value.isEmpty() || forbidden.matcher( value ).find() )
        {
            throw new ParameterException( "Parameter " + name + " must be usable in a file name: '" + value + "'" );
        }
    }

}
