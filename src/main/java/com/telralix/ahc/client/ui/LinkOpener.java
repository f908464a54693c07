/*
 * Static helper with no instances: it asks the desktop to browse a URL and, when that is
 * unsupported or fails, shows the URL in a dialog instead.
 */
package com.telralix.ahc.client.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens web links in the system browser.
 */
public class LinkOpener {

  private static final Logger log = LoggerFactory.getLogger(LinkOpener.class);

  private LinkOpener() {
  }

  /**
   * Where no browser can be opened, an ErrorDialog owned by the parent's frame shows the URL to
   * copy.
   */
  public static void open(final String url, final Component parent) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
        // Returning here is the only path that skips the dialog.
        return;
      }
    } catch (final Exception e) {
      // Any exception, such as a malformed URI or a failed browser launch, is logged and then
      // falls through to the dialog.
      log.warn("Could not open {} in a browser: {}", url, e.getMessage());
    }
    // getFrameForComponent walks up to the frame holding the parent, and that frame owns the
    // dialog.
    final ErrorDialog dialog = new ErrorDialog(JOptionPane.getFrameForComponent(parent), url);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }
}
