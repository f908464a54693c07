/*
 * Shows a fixed apology above a text area holding a URL, so the user can copy it by hand. Both
 * constructors build the same layout through buildLayout. Only the one given a frame makes the
 * dialog modal, sets its title and disposes it on close.
 */
package com.telralix.ahc.client.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Incredibly simple error dialog to let users know they need to open a URL in a browser.
 */
public class ErrorDialog extends JDialog {

  private static final long serialVersionUID = 7216014773377070158L;
  private final JPanel panel = new JPanel();

  public ErrorDialog(final Frame frame, final String url) {
    super(frame, true);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setTitle("Error Opening Browser");
    buildLayout(url);
  }

  /**
   * With no owner frame the dialog is not modal, has no title and keeps JDialog's default close
   * behaviour.
   */
  public ErrorDialog(final String url) {
    buildLayout(url);
  }

  private void buildLayout(final String url) {
    setBounds(100, 100, 450, 150);
    getContentPane().setLayout(new BorderLayout());
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    getContentPane().add(panel, BorderLayout.CENTER);
    // Two rows and zero columns let GridLayout work out the column count, so the message and the
    // URL stack in one column and each get half the height.
    panel.setLayout(new GridLayout(2, 0, 0, 0));

    final JLabel messageLabel = new JLabel(
        "<html><body><p>"
            + "Apologies, an error occurred while attempting to open your system's web browser."
            + "</p><p>Please copy the URL below and visit it in your browser."
            + "</p></body></html>");
    messageLabel.setVerticalAlignment(SwingConstants.TOP);
    panel.add(messageLabel);

    final JTextArea textArea = new JTextArea(url);
    panel.add(textArea);

    // Typed characters are consumed before the text area inserts them, while the URL can still be
    // selected and copied.
    textArea.addKeyListener(new NoTypingKeyAdapter());
    // Wrapping lets a long URL run over the two rows instead of past the 450-pixel-wide dialog.
    textArea.setLineWrap(true);
    textArea.setColumns(10);
    textArea.setRows(2);
  }

}
