/*
 * Shows logback events from the shared GuiAppender observable as coloured text, each event
 * followed by its stack trace if it has one. The constructor registers the pane as an observer and
 * removeNotify unregisters it. update may be called on any logging thread, so it only queues
 * appendEvent on the Swing event thread. appendEvent formats the event, picks a style by level,
 * inserts the text before the document end and then queues a scroll to the bottom.
 */
package com.telralix.ahc.client.ui;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * Wraps a {@link JTextPane} and shows the log events published by {@link GuiAppender}.
 */
public class LogPane extends JScrollPane implements Observer {
  private static final long serialVersionUID = 8606505628231579954L;

  private JTextPane textPane;
  /**
   * The three styles are added to the pane's document once, in the constructor, and reused for
   * every append.
   */
  private Style infoStyle;
  private Style warnStyle;
  private Style errorStyle;

  private static final String errorStyleName = "error";
  private static final String warnStyleName = "warn";
  private static final String infoStyleName = "info";

  /**
   * A Position moves with inserts and removals, so its offset keeps tracking the document end.
   */
  private final Position endPosition;

  public LogPane() {
    setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(10, 20, 10, 20),
        BorderFactory.createEtchedBorder()));

    textPane = new JTextPane();
    this.textPane.setEditable(false);

    infoStyle = this.textPane.getStyledDocument().addStyle(infoStyleName, null);
    StyleConstants.setForeground(infoStyle, Color.BLACK);
    warnStyle = this.textPane.getStyledDocument().addStyle(warnStyleName, null);
    StyleConstants.setForeground(warnStyle, new Color(255, 128, 0)); // orange-ish
    errorStyle = this.textPane.getStyledDocument().addStyle(errorStyleName, null);
    StyleConstants.setForeground(errorStyle, Color.RED);

    this.endPosition = this.textPane.getStyledDocument().getEndPosition();
    setViewportView(textPane);

    // Hook LogPane into the GuiAppender's eventSource.
    GuiAppender.eventSource.addObserver(this);
  }

  @Override
  public void removeNotify() {
    super.removeNotify();

    // Without this the static observable would keep the pane reachable and keep queuing appends to
    // it after it leaves the component tree.
    GuiAppender.eventSource.deleteObserver(this);
  }

  private void appendEvent(final ILoggingEvent event) {
    synchronized (textPane) {
      try {
        final StringWriter str = new StringWriter(1024);

        final PrintWriter writer = new PrintWriter(str);
        writer.println(event.getFormattedMessage());
        // Only logback's ThrowableProxy exposes the real Throwable; other proxy kinds get the
        // message line alone.
        if (event.getThrowableProxy() instanceof ThrowableProxy) {
          ((ThrowableProxy) event.getThrowableProxy()).getThrowable().printStackTrace(writer);
        }

        final String message = str.toString();

        // ERROR is shown red, WARN orange, and every other level, including DEBUG and TRACE,
        // black.
        Style logStyle = infoStyle;
        if (Level.ERROR.equals(event.getLevel())) {
          logStyle = errorStyle;
        }
        else if (Level.WARN.equals(event.getLevel())) {
          logStyle = warnStyle;
        }

        // The end position lies one past the last character, after the document's implied
        // newline, so text goes in just before it.
        textPane.getStyledDocument().insertString(endPosition.getOffset() - 1, message, logStyle);

        // The scroll is queued behind the insert, so the scroll bar maximum already includes the
        // new text.
        scrollToBottom();
      }
      catch (final BadLocationException e) {
      }
    }
  }

  /**
   * Scrolls LogPane to the very bottom. This method uses invokeLater to ensure it happens after
   * other EDT-queued requests, such as appending text to it.
   */
  private void scrollToBottom() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        LogPane.this.getVerticalScrollBar().setValue(
            LogPane.this.getVerticalScrollBar().getMaximum());
      }
    });
  }

  @Override
  public void update(final Observable o, final Object arg) {
    if (arg instanceof ILoggingEvent) {
      final ILoggingEvent event = (ILoggingEvent) arg;
      // The Swing document is only touched on the event thread. Arguments that are not logging
      // events are ignored.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          appendEvent(event);
        }
      });
    }
  }

  public void clear() {
    // endPosition keeps tracking the end of the emptied document, so later appends still land at
    // the end.
    textPane.setText("");
  }

}
