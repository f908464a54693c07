package com.telralix.ahc.client.ui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.JPasswordField;

/**
 * A password field that contains placeholder text if it is empty. If the password field has a
 * placeholder, its <strong>actual</strong> password will be an empty array.
 * 
 * As a result, use this class's {@link #getPassword()} method instead of operating on the wrapped
 * password field directly.
 */
public class PasswordField implements FocusListener {
  private JPasswordField passwordField = new JPasswordField();
  /**
   * This flag, not the colour, decides whether the content is the placeholder. Every path that
   * shows or hides the placeholder must update it.
   */
  private boolean placeholderShown;
  private String placeholder;
  private Color placeholderColor;
  private Color textColor;
  private char echoChar;

  public PasswordField(final Color placeholderColor, final Color textColor,
      final String placeholder) {
    this.placeholder = placeholder;
    this.placeholderColor = placeholderColor;
    this.textColor = textColor;
    // Captured before showPlaceholder sets the echo char to 0, so the original mask can be
    // restored later.
    this.echoChar = passwordField.getEchoChar(); // keeps track of mask character
    passwordField.setForeground(textColor);
    showPlaceholder();
    passwordField.addFocusListener(this);
  }

  public void setText(final String value) {
    if (value == null || value.length() == 0) {
      showPlaceholder();
    } else {
      passwordField.setEchoChar(echoChar);
      passwordField.setForeground(textColor);
      passwordField.setText(value);
      placeholderShown = false;
    }
  }

  /**
   * Returns the password. If the UI is currently showing a placeholder, an empty array is returned.
   * 
   * @return password
   */
  public char[] getPassword() {
    if (placeholderShown) {
      // A fresh empty array, so callers may wipe what they receive without affecting anything
      // else.
      return new char[0];
    }
    // The password field hands back a copy, which the caller should zero after use.
    return passwordField.getPassword();
  }

  private void showPlaceholder() {
    placeholderShown = true;

    if (placeholder == null) {
      // With no placeholder, a dummy string is shown masked so the field looks filled. The flag
      // still makes getPassword return an empty array.
      passwordField.setText("fakeString"); // shows default mask
    } else {
      // Echo char 0 disables masking, so the placeholder is readable.
      passwordField.setEchoChar((char) 0);
      passwordField.setForeground(placeholderColor);
      passwordField.setText(placeholder);
    }
  }

  @Override
  public void focusLost(final FocusEvent e) {
    // An empty field on blur brings the placeholder back. The count comes from a copy that is
    // wiped first.
    if (wipeAndCount() == 0) {
      showPlaceholder();
    }
  }

  private int wipeAndCount() {
    final char[] pw = passwordField.getPassword();

    for (int i = 0; i < pw.length; i++) {
      pw[i] = (char) 0; // wipe the copied password
    }

    return pw.length;
  }

  @Override
  public void focusGained(final FocusEvent e) {
    // Clearing happens only in placeholder state, so real input survives refocusing.
    if (placeholderShown) {
      placeholderShown = false;
      passwordField.setText("");
      passwordField.setForeground(textColor);
      passwordField.setEchoChar(echoChar);
    }
  }

  public JPasswordField getPasswordField() {
    return passwordField;
  }

  public boolean isEmpty() {
    if (placeholderShown) {
      return true;
    }
    // Zeroed in the finally block whatever the result, so the copy does not linger in the heap.
    char[] p = getPassword();
    try {
      return p.length == 0;
    } finally {
      // This isn't perfect, as we aren't the only entity that has a handle on this array, but still better to avoid
      // leaving the password around in the heap where it can be read.
      Arrays.fill(p, (char) 0);
    }
  }
}
