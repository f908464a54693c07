/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package scanner;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands scan events on to every listening component.
 */
@Named
@Singleton
public class EventNotifier
{

    /**
     * A component that wants scan events; Sisu finds the @Named implementations.
     */
    public interface Listener
    {
        void onEvent( Object event );
    }

    private static final Logger logger = LoggerFactory.getLogger( EventNotifier.class );

    private final List<Listener> listeners;

    @Inject
    public EventNotifier( List<Listener> listeners )
    {
        this.listeners = listeners;
    }

    public void fire( Object event )
    {
        logger.debug( "Event {} to {} listener(s)", event, listeners.size() );
        for ( Listener listener : listeners )
        {
            listener.onEvent( event );
        }
    }

}
