/*
 * Builds the main window content: a fixed header with a description and help link, a card area
 * that swaps the settings form for a log view, and a footer of status panes and scan buttons. It
 * observes the form state, so each change re-enables START SCAN by validity. Target and proxy
 * changes also queue delayed background checks on a daemon Timer, and their results are posted
 * back to the event thread. A scan runs on its own thread from a ScanJob built from the form. When
 * it ends, the footer swaps to NEW SCAN and EXIT, and resetScanView restores the form.
 */
package com.telralix.ahc.client.ui;

import com.telralix.ahc.client.ClientOptions;
import com.telralix.ahc.client.ScanService;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class HealthCheckPanel extends JPanel implements ActionListener, Observer {

    private static final Logger log = LoggerFactory.getLogger(HealthCheckPanel.class);

    private static final long serialVersionUID = 9023693834289442686L;

    /**
     * Each triple is ordered text color, background color, border color, the order styledMessage
     * reads them in.
     */
    private static final String[] errorColors = new String[] { "#B94A48", "#F2DEDE", "#EED3D7"};

    private static final String[] warningColors = new String[] { "#C09853", "#FCF8E3", "#FBEED5"};

    private static final String[] successColors = new String[] { "#468847", "#DFF0D8", "#D6E9C6"};

    private static final String[] infoColors = new String[] { "#3A87AD", "#D9EDF7", "#BCE8F1"};

    /**
     * The same color as warningColors[1]. It tints the form fields while a target warning is
     * shown.
     */
    private static final Color warningBackground = new Color(0xFCF8E3);

    private HelpFrame helpFrame;

    private UiFactory uiFactory;

    /**
     * Height in pixels of the black title strip. The about and help labels are positioned directly
     * below this offset.
     */
    private static final int headerHeight = 40;

    private JButton startButton;

    private JButton exitButton;

    private JButton newScanButton;

    private ScanSettingsPanel settingsPanel;

    private LogPane logPanel;

    private JPanel cardPanel;

    /**
     * buildScanJob calls get and fills the result from the form. The job is used both for real
     * scans and for update checks.
     */
    private Provider<ScanJob> scanJobProvider;

    private ScanService client;

    private JPanel buttonPanel;

    private JEditorPane serverStatusPane;

    private JEditorPane targetPane;

    private JEditorPane scanStatusPane;

    private ScanAnalytics analytics;

    /**
     * The most recently scheduled update check. Its job's proxy settings are compared with a
     * freshly built job to skip redundant checks.
     */
    private UpdateCheckTask updateCheckTask;

    /**
     * The most recently scheduled target check. Its target string is compared with the current
     * form value to skip repeat checks.
     */
    private ScanTargetTask targetCheckTask;

    /**
     * A single daemon thread, so it does not keep the JVM alive. Both task kinds run on it one
     * after another.
     */
    private Timer timer;

    @Inject
    public HealthCheckPanel(UiFactory uiFactory, Provider<ScanJob> scanJobProvider,
                            ScanService client, ScanSettingsPanel settingsPanel,
                            HelpFrame helpFrame, ScanAnalytics analytics) {
        this.uiFactory = uiFactory;
        this.scanJobProvider = scanJobProvider;
        this.client = client;
        this.settingsPanel = settingsPanel;
        this.helpFrame = helpFrame;
        this.analytics = analytics;
        this.timer = new Timer("UI-Tasks", true);

        initLayout();
    }

    /**
     * createFooter must run before the startButton line below, because that button is created
     * there. The hierarchy listener starts the first server check only once the panel is actually
     * on screen.
     */
    private void initLayout() {
        setLayout(new BorderLayout());

        // designHeader
        add(createHeader(), BorderLayout.NORTH);

        // designFooter
        add(createFooter(), BorderLayout.SOUTH);

        // designMainPanel
        logPanel = new LogPane();
        // Matching the log pane to the settings form keeps the window the same size when the card
        // switches.
        logPanel.setPreferredSize(settingsPanel.getPreferredSize());

        cardPanel = new JPanel(new CardLayout());
        cardPanel.add(settingsPanel, "settings");
        cardPanel.add(logPanel, "log");
        add(cardPanel, BorderLayout.CENTER);

        settingsPanel.getFormState().addObserver(this);
        startButton.setEnabled(settingsPanel.getFormState().isValid());

        addHierarchyListener(new HierarchyListener() {

            public void hierarchyChanged(HierarchyEvent e) {
                // Hierarchy events fire for many changes, so both the SHOWING_CHANGED flag and
                // isShowing are tested. The listener removes itself, so the initial check runs
                // once.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                    removeHierarchyListener(this);
                    scheduleUpdateCheck();
                }
            }
        });
    }

    public void reloadSettings() {
        settingsPanel.focusBrowseButton();
    }

    /**
     * arg carries the key of the form field that changed, and o is assumed to be the form state.
     * Only a target change or one of the four proxy keys triggers a check, because only those
     * affect the target warning or server reachability. Other keys just refresh the button state.
     */
    @Override
    public void update(Observable o, Object arg) {
        startButton.setEnabled(((ScanSettingsPanel.FormState)o).isValid());

        if (ScanSettingsPanel.scanTargetKey.equals(arg)) {
            scheduleTargetCheck();
        }
        else if (ScanSettingsPanel.proxyHostKey.equals(arg) || ScanSettingsPanel.proxyPortKey.equals(arg)
                || ScanSettingsPanel.proxyUsernameKey.equals(arg) || ScanSettingsPanel.proxyPasswordKey.equals(arg)) {
            scheduleUpdateCheck();
        }
    }

    /**
     * Uses absolute positioning on a 540 px width, the same width MainFrame centers with. The
     * heights stack as 40 title, 90 about and 20 help, giving the preferred height of headerHeight
     * + 110 = 150.
     */
    private JComponent createHeader() {
        JPanel contentPane = new JPanel();
        contentPane.setLayout(null);

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(null);
        titlePanel.setBackground(Color.BLACK);
        titlePanel.setBounds(0, 0, 540, headerHeight);
        titlePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        JLabel logoLabel = new JLabel(uiFactory.getLogoIcon());
        titlePanel.add(logoLabel);
        logoLabel.setBounds(16, 0, 32, headerHeight);

        JLabel headlineLabel = uiFactory.createRightLabel("Examplesoft Application Health Check");
        headlineLabel.setBounds(56, 0, 490, headerHeight);
        titlePanel.add(headlineLabel);

        contentPane.add(titlePanel);

        String aboutMessage = "<html><body><h4>What does Application Health Check do?</h4>"
                + "<p>In minutes you'll analyze your application, understand its composition, and uncover potential security, licensing, and quality problems. You will receive an Application Health Check report that lets you quickly spot check your applications and code from your suppliers.</p>"
                + "</body></html>";

        JLabel aboutLabel = uiFactory.createSmallLabel(aboutMessage);
        aboutLabel.setBounds(0, headerHeight, 540, 90);
        aboutLabel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        contentPane.add(aboutLabel);

        String needHelpMessage = "<html><style>a{color:#2476c3;text-decoration:none}</style><body><p><a href='#'>Need Help</a>?</p>"
                + "</body></html>";

        // The link sits inside a label, so its href is never followed. The whole label gets the
        // hand cursor and a mouse listener that opens help instead.
        JLabel needHelpLabel = uiFactory.createSmallLabel(needHelpMessage);
        needHelpLabel.setBounds(0, headerHeight + 90, 540, 20);
        needHelpLabel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        needHelpLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        needHelpLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                showHelp();
            }
        });
        contentPane.add(needHelpLabel);

        contentPane.setPreferredSize(new Dimension(540, headerHeight + 110));

        return contentPane;
    }

    /**
     * Only START SCAN is placed at first. NEW SCAN and EXIT are created now but added only by
     * onScanFinished. The three message panes start hidden and stack above the buttons.
     */
    private JComponent createFooter() {
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 20));
        buttonPanel.setPreferredSize(new Dimension(470, 80));

        startButton = uiFactory.createButton("START SCAN", 150, 40, UiFactory.ButtonStyle.BLUE);
        buttonPanel.add(startButton);
        startButton.addActionListener(this);

        newScanButton = uiFactory.createButton("NEW SCAN", 0, 40, UiFactory.ButtonStyle.BLUE);
        newScanButton.addActionListener(this);

        exitButton = uiFactory.createButton("EXIT", 0, 40, UiFactory.ButtonStyle.RED);
        exitButton.addActionListener(this);

        serverStatusPane = createMessagePane();
        targetPane = createMessagePane();
        scanStatusPane = createMessagePane();

        Box contentPane = Box.createVerticalBox();
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        contentPane.add(serverStatusPane);
        contentPane.add(targetPane);
        contentPane.add(scanStatusPane);
        contentPane.add(buttonPanel);

        return contentPane;
    }

    private void showHelp() {
        analytics.trackHelpPage();
        helpFrame.display();
    }

    /**
     * Builds the read-only HTML pane shared by all three status messages. An editable JEditorPane
     * fires no hyperlink events, which is why editing is turned off. Setting a base URL lets a
     * relative href such as '#help' resolve to a URL whose ref is "help" instead of a null URL.
     * The first listener handles only that help link; the HyperlinkHandler added after it also
     * receives every event.
     */
    private JEditorPane createMessagePane() {
        JEditorPane messagePane = new JEditorPane("text/html; charset=UTF-8", "");
        messagePane.setEditable(false);
        messagePane.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 20));
        messagePane.setFont(UiFactory.defaultFont);
        messagePane.setVisible(false);

        try {
            ((HTMLDocument)messagePane.getDocument()).setBase(new URL("file://internal"));
        }
        catch (MalformedURLException e) {
            // The URL is a constant, so this branch marks an impossible state rather than a
            // runtime condition.
            throw new IllegalStateException(e);
        }

        messagePane.addHyperlinkListener(new HyperlinkListener() {

            public void hyperlinkUpdate(HyperlinkEvent e) {
                URL url = e.getURL();
                if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType()) && url != null
                    && "help".equals(url.getRef())) {
                    showHelp();
                }
            }
        });

        messagePane.addHyperlinkListener(new HyperlinkHandler(messagePane));

        return messagePane;
    }

    /**
     * Called from the scanner thread, so all UI work is posted to the event thread. The success
     * flag stored on newScanButton is later read by resetScanView to decide whether to clear the
     * target.
     */
    private void onScanFinished(final Throwable error) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (error != null) {
                    analytics.trackScanFailure(error);
                    scanStatusPane.setText(styledMessage(
                            "An error occurred submitting the scan. <a href='http://support.example/products/clm/ahc/support'>Contact Support</a> for assistance.",
                            errorColors));
                }
                else {
                    analytics.trackScanSuccess();
                    scanStatusPane.setText(styledMessage("The scan has finished and will be emailed to you shortly.", successColors));
                }
                newScanButton.putClientProperty("success", error == null);
                buttonPanel.remove(startButton);
                buttonPanel.add(newScanButton);
                buttonPanel.add(exitButton);
                buttonPanel.revalidate();

                repaintPanel();
            }
        });
    }

    /**
     * getClientProperty yields a Boolean or null. String.valueOf turns that into "true", "false"
     * or "null", and only "true" parses as true. So the target is cleared only after a successful
     * scan. The settings card is shown before the remembered pane visibility is restored, because
     * both setters show a pane only while the form is visible.
     */
    private void resetScanView() {
        analytics.trackScanRestart();
        buttonPanel.add(startButton);
        buttonPanel.remove(newScanButton);
        buttonPanel.remove(exitButton);
        buttonPanel.revalidate();

        if (Boolean.parseBoolean(String.valueOf(newScanButton.getClientProperty("success")))) {
            settingsPanel.setScanTarget("");
        }
        scanStatusPane.setVisible(false);

        ((CardLayout)cardPanel.getLayout()).show(cardPanel, "settings");
        setTargetPaneVisible(null); // show again if validation failed
        setServerPaneVisible(null);

        logPanel.clear();
        startButton.setEnabled(settingsPanel.getFormState().isValid());

        repaintPanel();
    }

    /**
     * Marks the whole panel dirty and paints it synchronously, instead of waiting for a queued
     * repaint. This makes card and button swaps appear at once on the event thread.
     */
    private void repaintPanel() {
        RepaintManager repainter = RepaintManager.currentManager(this);
        repainter.markCompletelyDirty(this);
        repainter.paintDirtyRegions();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == startButton) {
            startScan();
        }
        else if (e.getSource() == newScanButton) {
            resetScanView();
        }
        else if (e.getSource() == exitButton) {
            // Ends the JVM immediately with status 0, without disposing the frame.
            System.exit(0);
        }
    }

    /**
     * Analytics gets the proxy and package values before the start event is tracked. The button is
     * disabled to block a second concurrent scan. The job is built from the form before the
     * settings are saved.
     */
    private void startScan() {
        analytics.setProprietaryPackages(settingsPanel.getProprietaryPackages());
        analytics.setProxy(settingsPanel.getProxyHost());
        analytics.trackScanStart();

        startButton.setEnabled(false);
        serverStatusPane.setVisible(false);
        targetPane.setVisible(false);

        scanStatusPane.setText(styledMessage("The scan is in progress, see log above for details.", infoColors));
        scanStatusPane.setVisible(true);

        // clear log panel before flipping to it
        logPanel.clear();

        ((CardLayout)cardPanel.getLayout()).show(cardPanel, "log");
        repaintPanel();

        final ScanJob scanJob = buildScanJob();
        settingsPanel.saveSettings();

        Thread thread = new Thread("Scanner") {

            public void run() {
                try {
                    scanJob.execute();
                    onScanFinished(null);
                }
                catch (Exception e) {
                    // Ordinary exceptions end up as the error message in the status pane. Other
                    // throwables, such as Errors that execute rethrows, take the branch below and
                    // stop the process with status 2.
                    onScanFinished(e);
                }
                catch (Throwable error) {
                    // unrecoverable error of unanticipated proportions
                    error.printStackTrace();

                    log.error(error.getMessage(), error);

                    System.exit(2);
                }
            }
        };
        thread.start();
    }

    /**
     * Debounces target edits. A new task is scheduled 500 ms out only when the target differs from
     * the last scheduled one, and the previous task is cancelled and purged from the queue. For
     * example, typing "a.wa" then "a.war" within 500 ms cancels the first task, so only "a.war" is
     * checked. An unchanged target is never rechecked.
     */
    private void scheduleTargetCheck() {
        final String target = settingsPanel.getScanTarget();

        if (targetCheckTask == null || !targetCheckTask.target.equals(target)) {
            if (targetCheckTask != null) {
                targetCheckTask.cancel();
            }
            targetCheckTask = new ScanTargetTask(target);
            timer.purge();
            timer.schedule(targetCheckTask, 500);
        }
    }

    /**
     * Runs first on the timer thread and re-posts itself, so the configuration load and the rest
     * of the check happen on the event thread. Messages are chosen in order: missing file (error),
     * a case-insensitive ".jar" suffix (warning), then no recognized extension (warning). An empty
     * target leaves the text empty and hides the pane.
     */
    private void checkTarget(final String target) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    checkTarget(target);
                }
            });
            return;
        }

        ScanConfiguration configuration = new ScanConfiguration(client.loadConfiguration(settingsPanel.getConfigProperties(), ClientOptions.class));

        boolean warn = false;
        String text = "";
        String previousText = targetPane.getText();

        // Recognized extensions are reloaded from the configuration properties on every check.
        Set<String> extensions = client.scan(configuration);

        if (!target.isEmpty()) {
            if (!settingsPanel.fileExists(target)) {
                warn = true;
                text = styledMessage("It appears that the file you have selected does not exist.<br>"
                    + "Please enter a valid path to a file.", errorColors);
            }
            else if (target.regionMatches(true, target.length() - 4, ".jar", 0, 4)) {
                warn = true;
                text = styledMessage("It appears that you have selected only a single jar file to scan. We will be<br>"
                    + "able to tell you license and security information about this file, but the<br>"
                    + "report is designed for applications with many jars. You should consider<br>"
                    + "scanning a more complete application zip, war or ear. See the <a href='#help'>Help page</a><br>"
                    + "for the full list of recognized file types.", warningColors);
            }
            else if (!endsWithAny(target, extensions)) {
                warn = true;
                text = styledMessage("It appears that the file you have selected to scan may not be a Java<br>"
                    + "application. Currently, Application Health Check does not support<br>"
                    + "languages other than Java. This will typically be an ear, war or zip<br>"
                    + "containing other wars or jars. See the <a href='#help'>Help page</a> for the full list of<br>"
                    + "recognized file types.", warningColors);
            }
        }

        targetPane.setText(text);
        setTargetPaneVisible(warn);

        // Only one warning is shown at a time. A target warning hides the server message, which is
        // otherwise restored to its remembered state.
        if (warn) {
            serverStatusPane.setVisible(false);
        }
        else {
            setServerPaneVisible(null);
        }

        // The window is repacked only when the message changed, so repeated identical checks do
        // not resize it.
        if (!previousText.equals(targetPane.getText())) {
            repackWindow();
        }
    }

    /**
     * Each extension is prefixed with a dot and compared case-insensitively against the end of the
     * target. For example, "war" matches "App.WAR" but not "Appwar". An empty set yields false.
     */
    private boolean endsWithAny(String target, Set<String> extensions) {
        for (String ext : extensions) {
            String suffix = '.' + ext;
            if (target.regionMatches(true, target.length() - suffix.length(), suffix, 0, suffix.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first check runs immediately. Later checks run only when ScanJob.matches reports
     * different proxy settings; the pending task is then cancelled and the new one runs after 1000
     * ms. A change to fields that matches ignores, such as email, schedules nothing.
     */
    private void scheduleUpdateCheck() {
        ScanJob newJob = buildScanJob();
        if (updateCheckTask == null) {
            updateCheckTask = new UpdateCheckTask(newJob);
            timer.schedule(updateCheckTask, 0);
        }
        else if (!updateCheckTask.scanJob.matches(newJob)) {
            updateCheckTask.cancel();
            updateCheckTask = new UpdateCheckTask(newJob);
            timer.purge();
            timer.schedule(updateCheckTask, 1000);
        }
    }

    /**
     * Re-posts itself to the event thread when called from the timer. An exception takes
     * precedence over an update URL. With neither, the message is cleared and the pane hidden. The
     * window is repacked only while the settings form is showing, so the log view is not resized
     * during a scan.
     */
    private void showServerStatus(final String updateUrl, final Exception exception) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    showServerStatus(updateUrl, exception);
                }
            });
            return;
        }

        if (exception != null) {
            serverStatusPane.setText(styledMessage("Could not contact AHC Server, are the proxy settings correct?", warningColors));
            setServerPaneVisible(true);
        }
        else if (updateUrl != null) {
            serverStatusPane.setText(styledMessage("This scanner is outdated. Please update to the <a href='" + updateUrl
                    + "'>latest version</a>.", warningColors));
            setServerPaneVisible(true);
        }
        else {
            serverStatusPane.setText("");
            setServerPaneVisible(false);
        }

        if (settingsPanel.isShowing()) {
            repackWindow();
        }
    }

    /**
     * A null argument restores the remembered value, and an absent property counts as false. Any
     * other value is recorded first. Hiding is always applied, but showing happens only while the
     * form is visible and no target warning is shown. The recorded value lets resetScanView
     * re-show the pane after a scan.
     */
    private void setServerPaneVisible(Boolean show) {
        if (show == null) {
            show = Boolean.TRUE.equals(serverStatusPane.getClientProperty("visible"));
        }
        else {
            serverStatusPane.putClientProperty("visible", show);
        }
        if (!show || (settingsPanel.isVisible() && !targetPane.isVisible())) {
            serverStatusPane.setVisible(show);
        }
    }

    /**
     * Works like setServerPaneVisible, but does not depend on the server pane. The field tint
     * follows the requested state even when the pane itself is not shown yet.
     */
    private void setTargetPaneVisible(Boolean show) {
        if (show == null) {
            show = Boolean.TRUE.equals(targetPane.getClientProperty("visible"));
        }
        else {
            targetPane.putClientProperty("visible", show);
        }
        if (!show || settingsPanel.isVisible()) {
            targetPane.setVisible(show);
        }
        settingsPanel.setFieldBackground(show ? warningBackground : null);
    }

    /**
     * Copies every form value into the job, so changes the user makes after this call do not
     * affect it. An empty target becomes new File("").
     */
    private ScanJob buildScanJob() {
        ScanJob job = scanJobProvider.get();
        job.setEmail(settingsPanel.getEmailAddress());
        job.setScanLabel(settingsPanel.getReportName());
        job.setScanTarget(new File(settingsPanel.getScanTarget()));
        job.setReportPassword(settingsPanel.getReportPassword());
        job.setProprietaryPackages(settingsPanel.getProprietaryPackages());
        job.setProxyHost(settingsPanel.getProxyHost());
        job.setProxyPort(settingsPanel.getProxyPort());
        job.setProxyUsername(settingsPanel.getProxyUsername());
        job.setProxyPassword(settingsPanel.getProxyPassword());
        job.setConfigProperties(settingsPanel.getConfigProperties());

        return job;
    }

    /**
     * The message is inserted as raw HTML, so callers may include <br> and links. The colors array
     * must hold at least three entries.
     */
    private String styledMessage(String message, String[] colors) {
        return new StringBuilder().append("<html><head><style>body {margin: 0; color: ").append(colors[0])
                .append("; background-color: ").append(colors[1]).append("; border-style: solid; border-color: ")
                .append(colors[2]).append("; border-width: 1px} ").append("a {color: #0052d3} ").append("p {margin: 10px}")
                .append("</style></head>").append("<body><p>").append(message).append("</p></body></html>").toString();
    }

    /**
     * Resizes the enclosing window to the new preferred size after a message pane changed. The
     * user cannot resize it, since MainFrame is not resizable.
     */
    private void repackWindow() {
        ((Window)SwingUtilities.getRoot(this)).pack();
    }

    /**
     * Keeps its target so scheduleTargetCheck can tell whether a new value differs from the
     * pending one.
     */
    private class ScanTargetTask extends TimerTask {

        final String target;

        public ScanTargetTask(String target) {
            this.target = target;
        }

        public void run() {
            checkTarget(target);
        }
    }

    /**
     * Runs on the timer thread. Any exception from the server round trip is shown as the
     * could-not-contact warning rather than being propagated.
     */
    private class UpdateCheckTask extends TimerTask {

        final ScanJob scanJob;

        public UpdateCheckTask(ScanJob scanJob) {
            this.scanJob = scanJob;
        }

        public void run() {
            try {
                String updateUrl = scanJob.fetchUpdateUrl();
                showServerStatus(updateUrl, null);
            }
            catch (Exception e) {
                showServerStatus(null, e);
            }
        }
    }
}
