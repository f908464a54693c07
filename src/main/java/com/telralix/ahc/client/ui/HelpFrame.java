/*
 * Builds one shared window that shows the bundled help.html page read-only and passes link events
 * to a HyperlinkHandler. The constructor loads and sizes everything once. display shows the window
 * centered the first time, restores it if minimized and brings it to the front on each call.
 */
package com.telralix.ahc.client.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Help and documentation frame.
 */
@Named
@Singleton
public class HelpFrame extends JFrame {
  private static final long serialVersionUID = -7095721097377218211L;
  private JEditorPane helpPane;

  @Inject
  public HelpFrame(final UiFactory uiFactory) {
    super("Sonatype CLM - Help");
    setIconImage(uiFactory.getFaviconImage());
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    this.helpPane = new JEditorPane();
    this.helpPane.setContentType("text/html; charset=UTF-8");
    try {
      // The page is found next to this class on the classpath; a failure to load it stops
      // construction with an IllegalStateException.
      this.helpPane.setPage(getClass().getResource("help.html"));
    } catch (final IOException e) {
      throw new IllegalStateException(e);
    }
    // JEditorPane fires hyperlink events only while it is not editable.
    this.helpPane.setEditable(false);
    this.helpPane.setPreferredSize(new Dimension(600, 500));
    this.helpPane.addHyperlinkListener(new HyperlinkHandler(this.helpPane));

    final JScrollPane pane = new JScrollPane(this.helpPane);
    pane.setBorder(null);
    add(pane);

    // pack sizes the frame from the 600 by 500 preferred size plus the insets, so that
    // centerOnScreen can use getWidth and getHeight.
    pack();
  }

  public void display() {
    // Centering only while hidden leaves a visible window where the user moved it.
    if (!isVisible()) {
      centerOnScreen();
      setVisible(true);
    }
    // ICONIFIED is one bit of the extended state, so it is masked out. Setting NORMAL also clears
    // any maximized bits.
    if ((getExtendedState() & Frame.ICONIFIED) != 0) {
      setExtendedState(JFrame.NORMAL);
    }
    toFront();
  }

  private void centerOnScreen() {
    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // E.g. a 1920 by 1080 screen and a 620 by 540 frame give location (650, 270).
    setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
  }
}
