/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package scanner;

import com.telralix.insight.scan.model.Scan;

/**
 * Fired when the files of a scan are about to be scanned.
 */
public class ScanStartEvent
{

    private final Scan scan;

    public ScanStartEvent( Scan scan )
    {
        this.scan = scan;
    }

    public Scan getScan()
    {
        return scan;
    }

    @Override
    public String toString()
    {
        return "ScanStartEvent[" + scan.getApplication() + "]";
    }

}
