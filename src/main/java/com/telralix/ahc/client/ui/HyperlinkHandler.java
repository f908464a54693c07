/*
 * Listens to one editor pane, given at construction, and acts only on activated links, routing
 * each one by its description: an in-page anchor or an outside link.
 */
package com.telralix.ahc.client.ui;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Follows activated links of an editor pane: a link to an anchor of the same page scrolls there,
 * any other link opens through {@link LinkOpener}.
 */
public class HyperlinkHandler implements HyperlinkListener {

  private final JEditorPane pane;

  public HyperlinkHandler(final JEditorPane pane) {
    this.pane = pane;
  }

  @Override
  public void hyperlinkUpdate(final HyperlinkEvent e) {
    // Entered and exited events arrive here too; only a click goes on.
    if (!HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
      return;
    }
    final String link = e.getDescription();
    if (link != null && link.startsWith("#")) {
      pane.scrollToReference(link.substring(1));
    } else {
      // getURL is null when the link text can't form a URL, so the raw description is passed on
      // instead.
      LinkOpener.open(e.getURL() != null ? e.getURL().toString() : link, pane);
    }
  }
}
