/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package com.telralix.insight.scan.model.io;

import java.io.File;
import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Opens scan files for writing.
 */
@Named
@Singleton
public class ScanWriterFactory
{

    public ScanWriter newWriter( File file )
        throws IOException
    {
        return new ScanWriter( file );
    }

}
