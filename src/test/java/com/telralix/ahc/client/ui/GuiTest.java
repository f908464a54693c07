/*
 * Drives the real Swing window that AhcGuiClient.main starts in this JVM. One MainFrame is built
 * once and shared by most tests, while some tests start extra windows with options of their own.
 * Every read or change of a component runs on the event dispatch thread through onEdt, and results
 * that come later are polled with waitFor. Private fields of the window and form are reached by
 * name with reflection, so renaming one breaks these tests. Tests that change the shared form put
 * it back, so no test depends on another's leftovers.
 */
package com.telralix.ahc.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.ahc.client.AhcGuiClient;
import com.telralix.ahc.client.TestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AhcServerStandIn;

/**
 * The GUI as AhcGuiClient starts it, under Xvfb, against the server stand-in.
 */
class GuiTest
{

    @TempDir
    static File dir;

    static AhcServerStandIn server;

    /**
     * app.war inside dir, the target given at start.
     */
    static File app;

    /** The window most tests share. */
    static MainFrame frame;

    @BeforeAll
    static void startServerAndWindow()
        throws Exception
    {
        // The property is set, and the node removed, before main reads preferences, so no settings
        // saved by an earlier run prefill the form.
        System.setProperty( "ahc.settings.nodepath", "/ahc-test/GuiTest" );
        Preferences.userRoot().node( "/ahc-test/GuiTest" ).removeNode();
        server = new AhcServerStandIn( 0, "1.0.0", "http://127.0.0.1/get" );
        server.start();
        app = TestSupport.makeApp( dir );
        // Email, output directory and app.war as target are given as options; the later tests
        // treat these as the form's starting state.
        frame = start( "-s", server.getUrl(), "-e", "ann@example.com", "-o", new File( dir, "out" ).getPath(),
                       app.getPath() );
    }

    @AfterAll
    static void stopServer()
    {
        server.stop();
    }

    /** Runs the program's main and answers its window. */
    static MainFrame start( String... args )
        throws Exception
    {
        // Frames already open are excluded, so a second start returns its new window rather than
        // the shared one.
        List<Frame> before = Arrays.asList( Frame.getFrames() );
        AhcGuiClient.main( args );
        // The window is not taken from main but found afterwards by polling for a showing
        // MainFrame.
        return waitFor( () -> {
            for ( Frame f : Frame.getFrames() )
            {
                if ( f instanceof MainFrame && f.isShowing() && !before.contains( f ) )
                {
                    return (MainFrame) f;
                }
            }
            return null;
        } );
    }

    static <T> T waitFor( Callable<T> found )
        throws Exception
    {
        // 600 tries 100 ms apart, about one minute in all. Null and Boolean.FALSE both mean not
        // yet, so a Callable<Boolean> works as a condition.
        for ( int i = 0; i < 600; i++ )
        {
            T value = onEdt( found );
            if ( value != null && !Boolean.FALSE.equals( value ) )
            {
                return value;
            }
            Thread.sleep( 100 );
        }
        throw new AssertionError( "Not seen within a minute" );
    }

    static <T> T onEdt( Callable<T> action )
        throws Exception
    {
        AtomicReference<T> result = new AtomicReference<T>();
        // invokeAndWait blocks until the action has run on the event dispatch thread; calling
        // onEdt from that thread itself throws an Error.
        SwingUtilities.invokeAndWait( () -> {
            try
            {
                result.set( action.call() );
            }
            catch ( Exception e )
            {
                // Checked exceptions are wrapped because a Runnable can't throw them;
                // invokeAndWait then reports the failure to the caller as an
                // InvocationTargetException.
                throw new IllegalStateException( e );
            }
        } );
        // Read after invokeAndWait has returned, so the value set on the other thread is seen
        // here.
        return result.get();
    }

    @SuppressWarnings( "unchecked" )
    static <T> T field( Object owner, String name )
        throws Exception
    {
        // getDeclaredField looks only at the owner's own class, not at superclasses; a wrong name
        // throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return (T) f.get( owner );
    }

    static <T extends Component> T find( Container root, Class<T> type, Predicate<T> test )
    {
        // Depth-first in component order: a component is tested before its children, the first
        // match wins, and null means none matched.
        for ( Component c : root.getComponents() )
        {
            if ( type.isInstance( c ) && test.test( type.cast( c ) ) )
            {
                return type.cast( c );
            }
            T inner = c instanceof Container ? find( (Container) c, type, test ) : null;
            if ( inner != null )
            {
                return inner;
            }
        }
        return null;
    }

    static void click( JComponent label )
    {
        // Posted with invokeLater and not awaited, so callers poll for the click's effect; it is a
        // single click at point (1,1) inside the component.
        SwingUtilities.invokeLater( () -> label.dispatchEvent(
            new MouseEvent( label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false ) ) );
    }

    static JButton button( MainFrame frame, String text )
    {
        return find( frame, JButton.class, b -> b.getText().equals( text ) );
    }

    static ScanSettingsPanel form( MainFrame frame )
        throws Exception
    {
        // contentPanel and settingsPanel are private fields, read by reflection.
        return field( field( frame, "contentPanel" ), "settingsPanel" );
    }

    static JEditorPane pane( MainFrame frame, String name )
        throws Exception
    {
        return field( field( frame, "contentPanel" ), name );
    }

    static void type( ScanSettingsPanel form, String field, String text )
        throws Exception
    {
        // The field object is read off the event thread; only the typing runs on it.
        Object input = field( form, field );
        onEdt( () -> {
            // Any field that is not a PasswordField must be a PlaceholderTextField, or the cast
            // below throws ClassCastException.
            if ( input instanceof PasswordField )
            {
                // As a user does: the field takes the focus, then the password is typed.
                ( (PasswordField) input ).focusGained( null );
                ( (PasswordField) input ).getPasswordField().setText( text );
            }
            else
            {
                ( (PlaceholderTextField) input ).setText( text );
            }
            return null;
        } );
    }

    static void target( ScanSettingsPanel form, String path )
        throws Exception
    {
        onEdt( () -> {
            form.setScanTarget( path );
            return null;
        } );
    }

    @Test
    void theWindowShowsTheFormPrefilledFromTheOptionsAndTheLogGoesToTheOutputDirectory()
        throws Exception
    {
        ScanSettingsPanel form = form( frame );
        // Email and target come from the start options, and the report name comes from the
        // target's file name.
        assertEquals( "ann@example.com", onEdt( form::getEmailAddress ) );
        assertEquals( app.getAbsolutePath(), onEdt( form::getScanTarget ) );
        assertEquals( "app.war", onEdt( form::getReportName ) );
        assertTrue( find( frame, JLabel.class, l -> l.getText() != null && l.getText().contains( "Need Help" ) ).isShowing() );
        // Log names are eight digits, a hyphen and six digits; exactly one such file is expected
        // in out.
        String[] logs = new File( dir, "out" ).list( ( d, name ) -> name.matches( "ahc-\\d{8}-\\d{6}\\.log" ) );
        assertEquals( 1, logs.length );
        // The stand-in offers no newer scanner: no server status shows.
        Thread.sleep( 2000 );
        assertFalse( onEdt( pane( frame, "serverStatusPane" )::isVisible ) );
    }

    @Test
    void startScanIsEnabledOnlyForACompleteFormAndTheReportNameFollowsTheTarget()
        throws Exception
    {
        ScanSettingsPanel form = form( frame );
        JButton start = button( frame, "START SCAN" );
        File other = new File( dir, "other.war" );
        Files.write( other.toPath(), TestSupport.zip( "index.html", "<html/>" ) );
        target( form, app.getPath() );
        // A known starting state: target app.war and an empty password, which alone keeps START
        // SCAN disabled.
        type( form, "reportPasswordField", "" );
        assertFalse( onEdt( start::isEnabled ) );

        type( form, "reportPasswordField", "secret" );
        assertTrue( onEdt( start::isEnabled ) );
        // A long top-level domain is accepted; a domain with no dot is not.
        type( form, "emailField", "ann@example.online" );
        assertTrue( onEdt( start::isEnabled ) );
        type( form, "emailField", "ann@example" );
        assertFalse( onEdt( start::isEnabled ) );
        type( form, "emailField", "ann@example.com" );
        // While no report name has been typed, the name follows the target's file name.
        target( form, other.getPath() );
        assertEquals( "other.war", onEdt( form::getReportName ) );
        assertTrue( onEdt( start::isEnabled ) );

        // A typed name stays when the target changes.
        type( form, "reportNameField", "My App" );
        target( form, app.getPath() );
        assertEquals( "My App", onEdt( form::getReportName ) );
        // A target that does not exist disables START SCAN even with every other field complete.
        target( form, new File( dir, "gone.war" ).getPath() );
        assertFalse( onEdt( start::isEnabled ) );
        // Clearing the typed name and setting app.war again returns the shared form to its
        // starting state for other tests.
        type( form, "reportNameField", "" );
        target( form, app.getPath() );
    }

    @Test
    void needHelpAndTheWarningsHelpLinkOpenTheHelpWhoseAnchorsScroll()
        throws Exception
    {
        // The help window belongs to the form and is opened by the Need Help label.
        HelpFrame help = field( form( frame ), "helpLauncher" );
        click( find( frame, JLabel.class, l -> l.getText() != null && l.getText().contains( "Need Help" ) ) );
        waitFor( help::isShowing );
        JEditorPane text = field( help, "helpPane" );
        assertTrue( onEdt( text::getText ).contains( "Recognised file types" ) );

        onEdt( () -> {
            // An anchor link with a description and no URL, as a link inside the help page fires.
            text.fireHyperlinkUpdate( new HyperlinkEvent( text, HyperlinkEvent.EventType.ACTIVATED, null, "#packages" ) );
            return null;
        } );
        // The view has left the top of the page, so the anchor was found and scrolled to.
        assertTrue( onEdt( () -> text.getVisibleRect().y ) > 0 );

        onEdt( () -> {
            // The help is hidden first, so the waitFor below sees it shown again by the warning's
            // link.
            help.setVisible( false );
            JEditorPane warning = pane( frame, "targetPane" );
            warning.fireHyperlinkUpdate( new HyperlinkEvent( warning, HyperlinkEvent.EventType.ACTIVATED,
                                                             new URL( "file://internal#help" ), "#help" ) );
            return null;
        } );
        waitFor( help::isShowing );
        // Hidden again to leave the shared window as the other tests expect it.
        onEdt( () -> {
            help.setVisible( false );
            return null;
        } );
    }

    @Test
    void aDroppedFileBecomesTheTargetAndTargetsThatAreNoApplicationAreWarned()
        throws Exception
    {
        ScanSettingsPanel form = form( frame );
        JEditorPane warning = pane( frame, "targetPane" );
        File jar = new File( dir, "lib.jar" );
        File notes = new File( dir, "notes.txt" );
        Files.write( jar.toPath(), TestSupport.zip( "a.txt", "a" ) );
        Files.write( notes.toPath(), new byte[] { 'n' } );

        // Dropped on the inner text field of the target input.
        drop( ( (PlaceholderTextField) field( form, "scanTargetField" ) ).getTextField(), jar );
        assertEquals( jar.getAbsolutePath(), onEdt( form::getScanTarget ) );
        // A single jar becomes the target but is warned about.
        assertTrue( waitFor( () -> warning.isVisible() && warning.getText().contains( "single jar file" ) ) );

        // Dropped on the whole form, which accepts files as well.
        drop( form, notes );
        assertEquals( notes.getAbsolutePath(), onEdt( form::getScanTarget ) );
        assertTrue( waitFor( () -> warning.isVisible() && warning.getText().contains( "may not be a Java" ) ) );

        target( form, new File( dir, "gone.war" ).getPath() );
        assertTrue( waitFor( () -> warning.isVisible() && warning.getText().contains( "does not exist" ) ) );

        target( form, app.getPath() );
        // A real war clears the warning and restores the shared form.
        assertTrue( waitFor( () -> !warning.isVisible() ) );
    }

    static void drop( JComponent target, File file )
        throws Exception
    {
        // Offers only the file-list flavor, holding the one file.
        Transferable files = new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported( DataFlavor flavor )
            {
                return DataFlavor.javaFileListFlavor.equals( flavor );
            }

            public Object getTransferData( DataFlavor flavor )
            {
                return Collections.singletonList( file );
            }
        };
        // importData with a TransferSupport built from a Transferable imports as a paste would;
        // true means the handler accepted the file.
        assertTrue( onEdt( () -> target.getTransferHandler().importData( new TransferHandler.TransferSupport( target,
                                                                                                             files ) ) ) );
    }

    @Test
    void aWebLinkWithoutABrowserShowsTheUrlToCopy()
        throws Exception
    {
        // The test relies on no browser being opened here, so LinkOpener falls back to its dialog.
        click( find( frame, JLabel.class, l -> l.getText() != null && l.getText().contains( "Looking for an example" ) ) );
        ErrorDialog dialog = waitFor( () -> {
            for ( Window w : Window.getWindows() )
            {
                if ( w instanceof ErrorDialog && w.isShowing() )
                {
                    return (ErrorDialog) w;
                }
            }
            return null;
        } );
        // The dialog is owned by the frame that holds the clicked label.
        assertEquals( frame, dialog.getOwner() );
        // The dialog's only text area holds the URL to copy.
        assertEquals( "http://links.vendor.example/products/clm/ahc/app-samples",
                      onEdt( () -> find( dialog, JTextArea.class, t -> true ).getText() ) );
        onEdt( () -> {
            dialog.dispose();
            return null;
        } );
    }

    @Test
    void theServerStatusTellsOfANewerScannerAndOfAServerOutOfReach()
        throws Exception
    {
        // Reports version 2.0.0, so the new window's status pane should offer this server's update
        // URL.
        AhcServerStandIn newer = new AhcServerStandIn( 0, "2.0.0", "http://127.0.0.1/get" );
        newer.start();
        try
        {
            // A second window with no email and no target; start returns it, not the shared frame.
            MainFrame window = start( "-s", newer.getUrl(), "-o", new File( dir, "out" ).getPath() );
            JEditorPane status = pane( window, "serverStatusPane" );
            assertTrue( waitFor( () -> status.isVisible() && status.getText().contains( "This scanner is outdated" )
                && status.getText().contains( "http://127.0.0.1/get" ) ) );

            // A proxy that nothing listens on: the server can't be contacted through it.
            ScanSettingsPanel form = form( window );
            // The status changes after typing, so editing the proxy fields makes the window
            // contact the server again.
            type( form, "proxyPortField", "9" );
            type( form, "proxyHostField", "127.0.0.1" );
            assertTrue( waitFor( () -> status.isVisible() && status.getText().contains( "Could not contact" ) ) );
        }
        finally
        {
            newer.stop();
        }
    }

    @Test
    void aScanFromTheWindowIsUploadedAndItsSettingsComeBackAtTheNextStart()
        throws Exception
    {
        File out = new File( dir, "scans" );
        // Two dots in a row in the email: the server refuses it, so the first submission fails.
        MainFrame window = start( "-s", server.getUrl(), "-e", "ann@example..com", "-o", out.getPath(), app.getPath() );
        ScanSettingsPanel form = form( window );
        JEditorPane status = pane( window, "scanStatusPane" );
        type( form, "reportPasswordField", "secret" );
        // The packages set here are checked again at the next start, read back from the saved
        // settings.
        onEdt( () -> {
            ( (JTextArea) field( form, "proprietaryPackagesArea" ) ).setText( "com.acme" );
            button( window, "START SCAN" ).doClick();
            return null;
        } );
        assertTrue( waitFor( () -> status.getText().contains( "An error occurred submitting the scan" ) ) );
        onEdt( () -> {
            button( window, "NEW SCAN" ).doClick();
            return null;
        } );
        // After a failed scan, NEW SCAN keeps the target.
        assertEquals( app.getAbsolutePath(), onEdt( form::getScanTarget ) );

        type( form, "emailField", "ann@example.com" );
        type( form, "reportPasswordField", "secret" );
        onEdt( () -> {
            button( window, "START SCAN" ).doClick();
            return null;
        } );
        assertTrue( waitFor( () -> status.getText().contains( "The scan has finished" ) ) );
        LogPane log = field( field( window, "contentPanel" ), "logPanel" );
        assertTrue( waitFor( () -> ( (JTextPane) log.getViewport().getView() ).getText()
            .contains( "Scan results have been written to " + out.getAbsolutePath() ) ) );
        // The written scan is named scan-, then 32 hex digits, then .xml.gz.
        String[] scans = out.list( ( d, name ) -> name.matches( "scan-[0-9a-f]{32}\\.xml\\.gz" ) );
        assertEquals( 1, scans.length );
        onEdt( () -> {
            button( window, "NEW SCAN" ).doClick();
            return null;
        } );
        // After a finished scan, NEW SCAN clears the target.
        assertEquals( "", onEdt( form::getScanTarget ) );

        // A third window started without an email, whose email and packages come back from the
        // settings saved in this test's preferences node.
        MainFrame next = start( "-s", server.getUrl(), "-o", out.getPath() );
        // form(next) reads the new window's panel, not that of the earlier windows.
        assertEquals( "ann@example.com", onEdt( form( next )::getEmailAddress ) );
        assertEquals( "com.acme", onEdt( form( next )::getProprietaryPackages ) );
    }

}
