package com.telralix.ahc.client.ui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * A text field that contains placeholder text if it is empty. If the text field has a placeholder,
 * its <strong>actual</strong> value will be an empty string.
 * 
 * As a result, use this class's {@link #getText()} method instead of operating on the wrapped text
 * field directly.
 */
public class PlaceholderTextField implements FocusListener {
  private JTextField textField;
  private final Color textColor;
  private final Color placeholderColor;
  private final String placeholder;

  public PlaceholderTextField(final String placeholder, final Color placeholderColor,
      final Color textColor) {
    this.placeholderColor = placeholderColor;
    this.textColor = textColor;
    this.placeholder = placeholder;

    this.textField = new JTextField();
    showPlaceholder();
    textField.addFocusListener(this);
  }

  public String getText() {
    // Placeholder state is recognised by the foreground colour being the same Color object, so the
    // placeholder and text colours must be distinct objects, or typed text would read as empty.
    if (textField.getForeground() == placeholderColor) {
      return "";
    }
    return textField.getText();
  }

  public void setText(final String value) {
    // A null or empty value brings the placeholder back rather than leaving an empty field.
    if (value == null || value.length() == 0) {
      showPlaceholder();
    } else {
      textField.setForeground(textColor);
      textField.setText(value);
    }
  }

  public boolean isEmpty() {
    // Compares the text, not the colour, so text equal to the placeholder counts as empty whatever
    // its colour.
    return textField.getText().equals(placeholder) || textField.getText().length() == 0;
  }

  private void showPlaceholder() {
    textField.setForeground(placeholderColor);
    textField.setText(placeholder);
  }

  @Override
  public void focusLost(final FocusEvent e) {
    if (textField.getText().length() == 0) {
      showPlaceholder();
    }
  }

  @Override
  public void focusGained(final FocusEvent e) {
    // Only the placeholder is cleared, so real input survives refocusing; the colour switches to
    // the text colour either way.
    if (textField.getText().equals(placeholder)) {
      textField.setText("");
    }
    textField.setForeground(textColor);
  }

  public JTextField getTextField() {
    return textField;
  }
}
