/*
 * Builds a Swing form for a scan: an email address, a target file, a report name and password, and
 * a collapsible section for proxy settings and proprietary packages. The constructor lays out the
 * fields and prefills them from the client configuration. Only after that does it create the
 * FormState. From then on, each edit in a listened field re-runs the validity check and notifies
 * FormState observers with the edited field's tag. A document filter keeps the report name in step
 * with the target's file name. Public getters read the current values, and saveSettings writes a
 * subset of them to the settings store.
 */
package com.telralix.ahc.client.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import com.telralix.ahc.client.GuiOptions;

/**
 * Injectable panel that listens to the documents of its own text fields, through the
 * DocumentListener methods below, so it can re-check the form on every edit.
 */
@Named
public class ScanSettingsPanel
    extends JPanel
    implements DocumentListener
{
    private static final long serialVersionUID = 2383602693061339407L;

    /**
     * Document property key whose value names the setting a document belongs to; onDocumentChanged
     * reads it and passes it to FormState observers.
     */
    private static final String insightFieldKey = "insight.field";

    /**
     * Tag put on the scan target document and also passed to FileDropTransferHandler.install for
     * this panel.
     */
    public static final String scanTargetKey = "scanTarget";

    /**
     * Tag for the proxy host document; the port, username and password documents get their own
     * tags below.
     */
    public static final String proxyHostKey = "proxy.host";

    public static final String proxyPortKey = "proxy.port";

    public static final String proxyUsernameKey = "proxy.username";

    public static final String proxyPasswordKey = "proxy.password";

    private PlaceholderTextField emailField;

    private PlaceholderTextField proxyUsernameField;

    private PasswordField proxyPasswordField;

    private JTextArea proprietaryPackagesArea;

    private PlaceholderTextField proxyHostField;

    private PlaceholderTextField proxyPortField;

    private PlaceholderTextField reportNameField;

    private PlaceholderTextField scanTargetField;

    private PasswordField reportPasswordField;

    /**
     * The proxy and proprietary packages section, hidden at first and toggled by clicking the
     * "Optional Parameters" label.
     */
    private JComponent optionalPanel;

    /**
     * Taken once from the client configuration in the constructor; getUserName returns it
     * unchanged.
     */
    private String userName;

    /**
     * Column count given to every field made by addLabeledField.
     */
    private static final int defaultColumns = 10;

    private static final int passwordColumns = 10;

    private static final int buttonWidth = 90;

    /**
     * Owner frame for the file dialog, which needs a Frame parent; it is created in the
     * constructor and only used when SELECT is clicked.
     */
    private Frame dialogParent;

    private JButton browseButton;

    /**
     * Compiled once and used by isFormValid to check the email field.
     */
    private Pattern emailPattern;

    private UiFactory uiFactory;

    private ScannerSettings settingsStore;

    /**
     * Null while buildLayout and loadFields run, which makes onDocumentChanged skip the events
     * they fire.
     */
    private FormState formState;

    private GuiOptions clientConfig;

    /**
     * Colour of the rounded border drawn around the whole form.
     */
    private static Color borderColor = new Color( 193, 193, 193 );

    /**
     * Background of the bordered area; the terms-of-service HTML sets the same grey for its body.
     */
    private static Color backgroundColor = new Color( 245, 245, 245 );

    private final HelpFrame helpLauncher;

    private final ScanAnalytics analytics;

    /**
     * Stores the collaborators before building, because buildLayout and loadFields read uiFactory
     * and clientConfig.
     */
    @Inject
    public ScanSettingsPanel( final UiFactory uiFactory, final ScannerSettings settingsStore,
                              final HelpFrame helpLauncher, final ScanAnalytics analytics,
                              final GuiOptions clientConfig )
    {
        this.uiFactory = uiFactory;
        this.settingsStore = settingsStore;
        this.helpLauncher = helpLauncher;
        this.analytics = analytics;
        this.clientConfig = clientConfig;

        emailPattern = Pattern.compile( "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE );

        // The user name comes from the client configuration's email, not from the email field.
        userName = this.clientConfig.getEmail();

        // Creating the fields also fills them from the configuration, so document events fire
        // here; they are ignored because formState is still null.
        buildLayout();

        dialogParent = new Frame();

        // Seeds the state with the validity of the values just loaded, so observers start from the
        // real state and not from false.
        formState = new FormState( isFormValid() );
    }

    /**
     * Stacks the required section, the collapsible optional section and a terms notice inside a
     * grey bordered panel, then fills the fields.
     */
    private void buildLayout()
    {
        setBorder( BorderFactory.createEmptyBorder( 0, 20, 0, 20 ) );
        setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );

        final JPanel borderPanel = new JPanel();
        borderPanel.setLayout( new BoxLayout( borderPanel, BoxLayout.PAGE_AXIS ) );
        borderPanel.setBorder( new LineBorder( borderColor, 2, true ) );
        borderPanel.setBackground( backgroundColor );

        final JPanel contentPanel = new JPanel();
        contentPanel.setLayout( new BoxLayout( contentPanel, BoxLayout.PAGE_AXIS ) );
        contentPanel.setBorder( BorderFactory.createEmptyBorder( 10, 20, 10, 20 ) );
        contentPanel.setBackground( backgroundColor );

        // Add required section label
        JLabel requiredLabel = uiFactory.createTitleLabel( "Required Parameters" );
        requiredLabel.setBorder( BorderFactory.createEmptyBorder( 0, 2, 0, 0 ) );
        requiredLabel.setAlignmentX( LEFT_ALIGNMENT );
        contentPanel.add( requiredLabel );
        contentPanel.add( Box.createVerticalStrut( 15 ) );

        final JComponent requiredSection = buildRequiredSection();
        requiredSection.setAlignmentX( LEFT_ALIGNMENT );
        contentPanel.add( requiredSection );

        add( Box.createVerticalStrut( 20 ) );

        final JLabel optionalLabel = uiFactory.createTitleLabel( "Optional Parameters" );
        optionalLabel.setBorder( BorderFactory.createEmptyBorder( 10, 2, 0, 0 ) );
        optionalLabel.setIcon( uiFactory.getExpandIcon() );
        optionalLabel.setHorizontalTextPosition( SwingConstants.LEFT );
        optionalLabel.setAlignmentX( LEFT_ALIGNMENT );
        // Clicking the label shows or hides the optional section and swaps the expand/collapse
        // icon. It then packs the top-level window so the window's size follows the section.
        optionalLabel.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( final MouseEvent e )
            {
                optionalPanel.setVisible( !optionalPanel.isVisible() );
                optionalLabel.setIcon( optionalPanel.isVisible() ? uiFactory.getCollapseIcon()
                                                                 : uiFactory.getExpandIcon() );
                ((Window) SwingUtilities.getRoot( ScanSettingsPanel.this )).pack();
            }
        } );
        optionalLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        contentPanel.add( optionalLabel );
        contentPanel.add( Box.createVerticalStrut( 15 ) );

        optionalPanel = buildProxySection();
        optionalPanel.setAlignmentX( LEFT_ALIGNMENT );
        contentPanel.add( optionalPanel );

        // Read-only HTML notice whose link clicks are passed to HyperlinkHandler.
        final JEditorPane pane =
            new JEditorPane( "text/html",
                             "<html><style>*{font-size:14px} body{background-color: #F5F5F5} a{color:#2476c3;" +
                             "text-decoration:none}div{text-align:center}</style><div>" +
                             "<span>Use of this software indicates acceptance of the </span><br>" +
                             "<a href='http://links.vendor.example/products/clm/ahc/tos'>Terms of Service</a></div></html>" );

        pane.setEditable( false );
        pane.setAlignmentX( LEFT_ALIGNMENT );
        pane.setForeground( Color.GRAY );
        pane.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
        pane.setFont( new Font( "Verdana", Font.BOLD, 11 ) );
        pane.addHyperlinkListener( new HyperlinkHandler( pane ) );
        // Caps the notice's size so BoxLayout does not stretch it to fill the extra space.
        pane.setMaximumSize( new Dimension( 500, 15 ) );
        contentPanel.add( pane );

        borderPanel.add( contentPanel );
        add( borderPanel );

        loadFields();
    }

    /**
     * Rows of required fields, each in its own horizontal box. Most rows end in a 100-pixel strut,
     * which keeps the right margin the same.
     */
    private JComponent buildRequiredSection()
    {
        final JComponent section = Box.createVerticalBox();

        // Add the email field
        Box box = Box.createHorizontalBox();
        section.add( box );

        emailField = addLabeledField( box, "Your Email Address" );
        box.add( Box.createHorizontalStrut( 100 ) );

        box = Box.createHorizontalBox();
        section.add( box );

        box.add( uiFactory.createHintLabel( "(Used for username and receives the report link)" ) );
        box.add( Box.createHorizontalStrut( 100 ) );

        section.add( Box.createVerticalStrut( 10 ) );

        // Add the scan target field
        box = Box.createHorizontalBox();
        section.add( box );

        scanTargetField = addLabeledField( box, "Type, Browse or Drag File to Scan" );
        // Drag-and-drop of files is installed on the whole panel and on the text field; the
        // document tag makes target edits reach observers as scanTarget.
        FileDropTransferHandler.install( this, ScanSettingsPanel.scanTargetKey );
        FileDropTransferHandler.install( scanTargetField.getTextField() );
        scanTargetField.getTextField().getDocument().putProperty( insightFieldKey, ScanSettingsPanel.scanTargetKey );

        // Add the file browse button
        browseButton =
            uiFactory.createButton( "SELECT", buttonWidth, scanTargetField.getTextField().getPreferredSize().height,
                                    UiFactory.ButtonStyle.GRAY );

        box.add( Box.createHorizontalStrut( 10 ) );
        box.add( browseButton );
        browseButton.setToolTipText( "Browse for a file to scan" );

        browseButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( final ActionEvent e )
            {
                // Opens a native load dialog. If the field already names an existing file, the
                // dialog starts in that file's folder with the file preselected.
                final FileDialog fDialog = new FileDialog( dialogParent, "Select Scan Target", FileDialog.LOAD );
                fDialog.setIconImage( uiFactory.getFaviconImage() );

                if ( scanTargetField.getText().length() > 0 )
                {
                    final File file = new File( scanTargetField.getText() );

                    if ( file.exists() )
                    {
                        fDialog.setDirectory( file.getParent() );
                        fDialog.setFile( file.getName() );
                    }
                }

                fDialog.setVisible( true );

                final String fileName = fDialog.getFile();

                // A null file name means the dialog was cancelled, so the target is left as it
                // was.
                if ( fileName != null )
                {
                    // Going through setScanTarget runs the document filter below, so the report
                    // name can follow the new file.
                    setScanTarget( fDialog.getDirectory() + fileName );
                }
                fDialog.dispose();
            }
        } );

        box = Box.createHorizontalBox();
        section.add( box );

        final JLabel helpLabel = uiFactory.createHintLabel(
            "<html><style>a{color:#2476c3;text-decoration:none}</style><a href='#'>Looking for an example" +
            " to scan?</a></html>" );
        helpLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        helpLabel.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( final MouseEvent e )
            {
                // Opens the sample link through LinkOpener, with this panel passed along with the
                // address.
                LinkOpener.open( "http://links.vendor.example/products/clm/ahc/app-samples", ScanSettingsPanel.this );
            }
        } );
        // Caps the link label at its preferred size; the glue on both sides then centres it in the
        // row.
        helpLabel.setMaximumSize( helpLabel.getPreferredSize() );
        box.add( Box.createHorizontalGlue() );
        box.add( helpLabel );
        box.add( Box.createHorizontalGlue() );
        box.add( Box.createHorizontalStrut( 100 ) );
        section.add( Box.createVerticalStrut( 10 ) );

        // Add the report name field
        box = Box.createHorizontalBox();
        section.add( box );

        reportNameField = addLabeledField( box, "Name for Report" );
        box.add( Box.createHorizontalStrut( 100 ) );

        // Add the document filter to monitor scan target changes
        ( (AbstractDocument) scanTargetField.getTextField().getDocument() ).setDocumentFilter( new DocumentFilter()
        {
            // Each filter method first applies the edit through the bypass and only then updates
            // the report name. This order lets updateReportName see the new target text.
            @Override
            public void insertString( final DocumentFilter.FilterBypass fb, final int offset , final String text,
                                      final AttributeSet attrs )
                throws BadLocationException
            {
                super.insertString( fb, offset, text, attrs );
                updateReportName( fb.getDocument() );
            }

            @Override
            public void remove( final DocumentFilter.FilterBypass fb, final int offset, final int length )
                throws BadLocationException
            {
                super.remove( fb, offset, length );
                updateReportName( fb.getDocument() );
            }

            @Override
            public void replace( final DocumentFilter.FilterBypass fb, final int offset, final int length,
                                 final String text, final AttributeSet attrs )
                throws BadLocationException
            {
                super.replace( fb, offset, length, text, attrs );
                updateReportName( fb.getDocument() );
            }

            // Replaces the report name with the new target's file name, but only if the name is
            // empty or still equals the file name of the previous target. For example, if the old
            // target was "/a/app.jar", the name "app.jar" and the new target "/b/lib.war", the
            // name becomes "lib.war"; a name typed by the user, such as "My Report", is kept.
            private void updateReportName( final Document doc )
            {
                // The previous target text is kept as a document property. It is null before the
                // first edit, so at first only an empty name gets replaced.
                final String oldTextProperty = (String) doc.getProperty( "insight.oldText" );
                final String newText = scanTargetField.isEmpty() ? "" : scanTargetField.getTextField().getText();
                final File oldValue = new File( oldTextProperty != null ? oldTextProperty : "" );
                final String currentTextField = reportNameField.getText();

                // Update if nothing is in the text field, or if the text field matches the last scan target's file
                // name.
                if ( currentTextField == null || currentTextField.isEmpty()
                    || currentTextField.equals( oldValue.getName() ) )
                {
                    // Update the name to match
                    reportNameField.setText( new File( newText ).getName() );
                }

                // Records the text after each edit, so a report name that follows the target keeps
                // following it keystroke by keystroke.
                doc.putProperty( "insight.oldText", newText );
            }
        } );

        box = Box.createHorizontalBox();
        section.add( box );

        box.add( uiFactory.createHintLabel( "(Example: Hello World Application)" ) );
        box.add( Box.createHorizontalStrut( 100 ) );
        section.add( Box.createVerticalStrut( 10 ) );

        // Add the report password field
        box = Box.createHorizontalBox();
        section.add( box );

        // The report password is listened to but carries no field tag, so its edits reach
        // observers with a null field, as email and report name edits do.
        reportPasswordField = uiFactory.createPasswordField( "Password for Report" );

        box.add( reportPasswordField.getPasswordField() );
        reportPasswordField.getPasswordField().setColumns( passwordColumns );
        reportPasswordField.getPasswordField().getDocument().addDocumentListener( this );
        box.add( Box.createHorizontalStrut( 100 ) );

        box = Box.createHorizontalBox();
        section.add( box );

        box.add( uiFactory.createHintLabel( "(This password is required to access your report)" ) );
        box.add( Box.createHorizontalStrut( 100 ) );

        return section;
    }

    /**
     * Builds the proxy and packages rows. The section is returned hidden and is shown by the label
     * toggle in buildLayout.
     */
    private JComponent buildProxySection()
    {
        final JComponent section = Box.createVerticalBox();
        section.add( Box.createVerticalStrut( 10 ) );

        // Add proxy server header
        Box box = Box.createHorizontalBox();
        section.add( box );

        box.add( uiFactory.createSectionLabel( "Proxy Server Settings" ) );
        box.add( Box.createHorizontalGlue() );

        // Add proxy server username/password
        box = Box.createHorizontalBox();
        section.add( box );

        proxyUsernameField = addLabeledField( box, "Username" );
        // Each proxy field gets its own tag, so observers can tell which proxy value changed.
        proxyUsernameField.getTextField().getDocument().putProperty( insightFieldKey, proxyUsernameKey );

        proxyPasswordField = uiFactory.createPasswordField( "Password" );
        proxyPasswordField.getPasswordField().getDocument().putProperty( insightFieldKey, proxyPasswordKey );
        proxyPasswordField.getPasswordField().setColumns( passwordColumns );
        // Caps the password width so the username field takes the rest of the row.
        proxyPasswordField.getPasswordField().setMaximumSize( new Dimension( 96, 100 ) );

        proxyPasswordField.getPasswordField().getDocument().addDocumentListener( this );
        box.add( proxyPasswordField.getPasswordField() );
        box.add( Box.createHorizontalStrut( 100 ) );
        section.add( Box.createVerticalStrut( 10 ) );

        // Add proxy host and port
        box = Box.createHorizontalBox();
        section.add( box );

        proxyHostField = addLabeledField( box, "Proxy Host" );
        proxyHostField.getTextField().getDocument().putProperty( insightFieldKey, proxyHostKey );

        proxyPortField = addLabeledField( box, "Port" );
        proxyPortField.getTextField().getDocument().putProperty( insightFieldKey, proxyPortKey );
        proxyPortField.getTextField().setColumns( 4 );
        proxyPortField.getTextField().setMaximumSize( new Dimension( 56, 100 ) );

        // Filters typed keys only. Non-digit characters other than backspace are consumed with a
        // beep, and so are keys typed once the text has reached five characters.
        proxyPortField.getTextField().addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyTyped( final KeyEvent e )
            {
                // Only numbers or a backspace, and at most five characters
                if ( ( e.getKeyChar() < '0' || e.getKeyChar() > '9' ) && e.getKeyChar() != '\b'
                    || ( (JTextField) e.getComponent() ).getText().length() >= 5 )
                {
                    e.consume();
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        } );

        // Accepts a whole number from 1 to 65535, or an empty field. For example "8080" passes,
        // while "0" and "70000" fail; "" fails to parse and passes through the catch. Swing keeps
        // focus in the field while the check fails.
        proxyPortField.getTextField().setInputVerifier( new InputVerifier()
        {
            @Override
            public boolean verify( final JComponent input )
            {
                final String text = ( (JTextField) input ).getText();

                try
                {
                    final int intVal = Integer.parseInt( text );
                    return intVal > 0 && intVal <= 65535;
                }
                catch ( final Exception ex )
                {
                    // Verify that it is empty too. Not a number, but still valid
                    return text.isEmpty();
                }
            }
        } );

        box.add( proxyPortField.getTextField() );
        box.add( Box.createHorizontalStrut( 100 ) );
        section.add( Box.createVerticalStrut( 10 ) );

        // Add proprietary packages header
        box = Box.createHorizontalBox();
        section.add( box );

        box.add( uiFactory.createSectionLabel( "Proprietary Packages" ) );
        box.add( Box.createHorizontalGlue() );

        // Add the proprietary packages text area
        box = Box.createHorizontalBox();
        section.add( box );

        proprietaryPackagesArea = uiFactory.createTextArea();
        proprietaryPackagesArea.setLineWrap( true );

        final JScrollPane areaScrollPane = new JScrollPane( proprietaryPackagesArea );
        areaScrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
        // Fixes the scroll pane's height at its preferred value while leaving its width free, so
        // the text area does not grow taller in the vertical box.
        final Dimension panePref = areaScrollPane.getPreferredSize();
        areaScrollPane.setPreferredSize( panePref );
        areaScrollPane.setMaximumSize( withHeight( areaScrollPane.getMaximumSize(), panePref.height ) );
        areaScrollPane.setMinimumSize( withHeight( areaScrollPane.getMinimumSize(), panePref.height ) );

        box.add( areaScrollPane );
        box.add( Box.createHorizontalStrut( 100 ) );

        box = Box.createHorizontalBox();
        section.add( box );

        box.add( uiFactory.createHintLabel( "(Example: com.company, org.company)" ) );
        box.add( Box.createHorizontalStrut( 100 ) );

        box = Box.createHorizontalBox();
        section.add( box );

        // Add the help link
        final JLabel syntaxLink = uiFactory.createHintLabel(
            "<html><style>a{color:#2476c3;text-decoration:none}</style><body>" +
            "<a href='#'>More help for proprietary packages here</a>.</p></body></html>" );

        syntaxLink.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        syntaxLink.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( final MouseEvent e )
            {
                // Records the help view through the analytics service before opening the help
                // frame.
                analytics.trackHelpPage();
                helpLauncher.display();
            }
        } );

        box.add( syntaxLink );
        box.add( Box.createHorizontalStrut( 100 ) );
        section.add( Box.createVerticalStrut( 10 ) );

        // Starts hidden, matching the expand icon first set on the optional label.
        section.setVisible( false );

        return section;
    }

    /**
     * Changes the given Dimension in place and returns that same object.
     */
    private Dimension withHeight( final Dimension size, final int height )
    {
        size.height = height;
        return size;
    }

    /**
     * Copies configuration values into the fields. When the configuration lists several targets,
     * only the first one's absolute path is used.
     */
    private void loadFields()
    {
        // Setup the email field
        emailField.setText( clientConfig.email );

        // Setup the scan target
        if ( clientConfig.targets != null && !clientConfig.targets.isEmpty() )
        {
            // Goes through setScanTarget, so the document filter sets the report name from the
            // file name. A configured report label set just after then replaces that derived name.
            setScanTarget( clientConfig.targets.get( 0 ).getAbsolutePath() );
        }

        // Setup the report name
        if ( clientConfig.reportLabel != null )
        {
            reportNameField.setText( clientConfig.reportLabel );
        }

        proxyUsernameField.setText( clientConfig.getProxyUsername() );
        proxyPasswordField.setText( clientConfig.getProxyPassword() );
        proxyHostField.setText( clientConfig.getProxyHost() );
        proxyPortField.setText( clientConfig.getProxyPort() );
        proprietaryPackagesArea.setText( clientConfig.proprietaryPackages );
        // The report password is never prefilled, so each new panel asks for it again.
        reportPasswordField.setText( "" ); // clear the field by default
    }

    public void focusBrowseButton()
    {
        browseButton.requestFocusInWindow();
    }

    @Override
    public void insertUpdate( final DocumentEvent e )
    {
        onDocumentChanged( e );
    }

    @Override
    public void removeUpdate( final DocumentEvent e )
    {
        onDocumentChanged( e );
    }

    @Override
    public void changedUpdate( final DocumentEvent e )
    {
        onDocumentChanged( e );
    }

    /**
     * Re-runs the whole validity check on every edit and reports it with the edited document's
     * tag. Observers are notified even when validity has not changed.
     */
    private void onDocumentChanged( final DocumentEvent e )
    {
        if ( formState != null )
        {
            String field = (String) e.getDocument().getProperty( insightFieldKey );
            formState.setValid( isFormValid(), field );
        }
    }

    /**
     * All five checks must hold: a matching email, a non-empty report name, a non-empty target
     * that exists as a file, and a non-empty report password. The proxy fields play no part.
     */
    private boolean isFormValid()
    {
        return emailPattern.matcher( emailField.getText() ).find() && !reportNameField.isEmpty()
            && !scanTargetField.isEmpty() && fileExists( getScanTarget() ) && !reportPasswordField.isEmpty();
    }

    /**
     * Makes a hint field, adds it to the given row and registers this panel on its document, so
     * each field made here takes part in validation.
     */
    private PlaceholderTextField addLabeledField( final JComponent parent, final String name )
    {
        final PlaceholderTextField textField = uiFactory.createHintField( name );
        parent.add( textField.getTextField() );
        textField.getTextField().setColumns( defaultColumns );
        textField.getTextField().getDocument().addDocumentListener( this );
        return textField;
    }

    public boolean fileExists( final String fileName )
    {
        final File file = new File( fileName );
        return file.exists();
    }

    public String getEmailAddress()
    {
        return emailField.getText();
    }

    public String getScanTarget()
    {
        return scanTargetField.getText();
    }

    public String getReportName()
    {
        return reportNameField.getText();
    }

    public String getUserName()
    {
        return userName;
    }

    public String getProxyHost()
    {
        return proxyHostField.getText();
    }

    /**
     * Falls back to "80" when the field is empty, so this never returns an empty port.
     */
    public String getProxyPort()
    {
        final String port;
        if ( proxyPortField.getText() != null && proxyPortField.getText().length() > 0 )
        {
            port = proxyPortField.getText();
        }
        else
        {
            port = "80";
        }
        return port;
    }

    public String getProxyUsername()
    {
        return proxyUsernameField.getText();
    }

    public char[] getProxyPassword()
    {
        return proxyPasswordField.getPassword();
    }

    public char[] getReportPassword()
    {
        return reportPasswordField.getPassword();
    }

    /**
     * Turns each run of line breaks or tabs into ", ". For example "com.a\n\ncom.b" becomes
     * "com.a, com.b".
     */
    public String getProprietaryPackages()
    {
        String packages = proprietaryPackagesArea.getText();

        if ( packages != null )
        {
            packages = packages.replaceAll( "[\r\n\t]+", ", " );
        }
        return packages;
    }

    public List<String> getConfigProperties()
    {
        // This returns the configuration entries (-D), not the text typed in the proprietary
        // packages area.
        return clientConfig.properties;
    }

    public FormState getFormState()
    {
        return formState;
    }

    /**
     * Saves values that are kept between sessions.
     */
    public void saveSettings()
    {
        // Save the properties
        settingsStore.setSetting( ScannerSettings.mailAddressKey, nullIfEmpty( getEmailAddress() ) );
        settingsStore.setSetting( ScannerSettings.proprietaryPackagesKey, nullIfEmpty( getProprietaryPackages() ) );

        // Save the proxy server settings
        if ( !(getProxyHost() + ':' + getProxyPort()).equals( clientConfig.defaultProxy ) )
        {
            // Only save the host and port if they differ from the default proxy
            settingsStore.setSetting( ScannerSettings.proxyHostKey, nullIfEmpty( getProxyHost() ) );
            // No nullIfEmpty here, because getProxyPort never returns an empty string.
            settingsStore.setSetting( ScannerSettings.proxyPortKey, getProxyPort() );
        }
        settingsStore.setSetting( ScannerSettings.proxyUserKey, nullIfEmpty( getProxyUsername() ) );
    }

    private String nullIfEmpty( final String val )
    {
        return val == null || val.isEmpty() ? null : val;
    }

    /**
     * Setting the text runs the document filter, which may rename the report. A null or empty path
     * then always clears the report name, even one the user typed.
     */
    public void setScanTarget( final String path )
    {
        scanTargetField.setText( path );

        if ( path == null || path.isEmpty() )
        {
            reportNameField.setText( "" );
        }
    }

    public String getTargetPath()
    {
        return scanTargetField.getText();
    }

    /**
     * Only the scan target's background changes; callers pass the colour.
     */
    public void setFieldBackground( final Color color )
    {
        scanTargetField.getTextField().setBackground( color );
    }

    /**
     * Observable wrapper around the last validity result. Every setValid call marks it changed and
     * notifies observers, passing the field tag, which may be null, as the argument.
     */
    class FormState
        extends Observable
    {
        private boolean valid;

        /**
         * The starting value comes from the constructor's first check and does not notify anyone.
         */
        public FormState( final boolean valid )
        {
            this.valid = valid;
        }

        public void setValid( final boolean valid, final String field )
        {
            this.valid = valid;
            setChanged();
            notifyObservers( field );
        }

        public boolean isValid()
        {
            return valid;
        }
    }
}
