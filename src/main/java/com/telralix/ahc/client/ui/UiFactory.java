/*
 * Holds the fonts, colours and icons for the client UI and builds styled Swing components from
 * them. Image resources are loaded from this class's package once, when the instance is made, and
 * the getters hand out the same icon objects each time. Each create method returns a new
 * component. The two field methods return a PlaceholderTextField or PasswordField wrapper whose
 * inner field gets the default font and a padded border.
 */
package com.telralix.ahc.client.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * UI element factory to help standardize GUI look-and-feel.
 */
@Named
@Singleton
public class UiFactory {

  public static enum ButtonStyle {
    GRAY, BLUE, RED
  }

  private final ImageIcon logoIcon;
  /**
   * Loaded by its field initializer, which runs before the constructor body loads the other four
   * icons from the same package.
   */
  private final ImageIcon helpIcon = new ImageIcon(getClass().getResource("help.png"));
  private final ImageIcon faviconIcon;
  private final ImageIcon collapseIcon;
  private final ImageIcon expandIcon;

  private static final Color blueColor = new Color(0, 0x52, 0xD3);
  private static final Color lightBlueColor = new Color(0x24, 0x76, 0xfc);

  /**
   * Public so other classes can use the plain 12-point font; every other font is private to the
   * create methods.
   */
  public static final Font defaultFont = new Font("Verdana", Font.PLAIN, 12);
  private static final Font boldFont = new Font("Verdana", Font.BOLD, 12);
  private static final Font smallFont = new Font("Verdana", Font.PLAIN, 9);
  private static final Font mediumFont = new Font("Verdana", Font.PLAIN, 10);
  private static final Font largeFont = new Font("Verdana", Font.PLAIN, 18);
  private static final Font headerFont = new Font("Verdana", Font.BOLD, 18);
  private static final Font subHeaderFont = new Font("Verdana", Font.BOLD, 14);

  /**
   * One colour for labels, text areas and typed field text, while the placeholders in hint and
   * password fields are gray.
   */
  private static final Color textColor = Color.BLACK;

  public UiFactory() {
    logoIcon = new ImageIcon(getClass().getResource("sonatype-24.png"));
    faviconIcon = new ImageIcon(getClass().getResource("favicon.png"));
    collapseIcon = new ImageIcon(getClass().getResource("collapse.png"));
    expandIcon = new ImageIcon(getClass().getResource("expand.png"));
  }

  public JButton createButton(final String text, final int preferredWidth,
      final int preferredHeight, final ButtonStyle style) {
    final JButton button = new JButton(text);
    button.setFont(subHeaderFont);
    // A null style throws NullPointerException at the switch. Each enum constant has a case, so
    // there is no default.
    switch (style) {
      case BLUE:
        button.setBackground(blueColor);
        button.setForeground(Color.WHITE);
        break;
      case GRAY:
        button.setBackground(new Color(0xEE, 0xEE, 0xEE));
        button.setForeground(Color.BLACK);
        break;
      case RED:
        button.setBackground(new Color(0xBD, 0x36, 0x2F));
        button.setForeground(Color.WHITE);
        break;
    }

    // Starts from the size the look-and-feel computes for the text and font, then overrides only
    // positive dimensions. E.g. width 120 and height 0 fix the width at 120 and keep the computed
    // height.
    final Dimension preferredSize = button.getPreferredSize();
    if (preferredWidth > 0) {
      preferredSize.width = preferredWidth;
    }
    if (preferredHeight > 0) {
      preferredSize.height = preferredHeight;
    }
    // Setting the same size as preferred, minimum and maximum stops layouts that honour these
    // sizes from stretching or shrinking the button.
    button.setPreferredSize(preferredSize);
    button.setMinimumSize(preferredSize);
    button.setMaximumSize(preferredSize);
    return button;
  }

  public JLabel createRightLabel(final String text) {
    final JLabel label = new JLabel();
    label.setText(text);
    // Left aligned and white in the 18-point plain font.
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setForeground(Color.WHITE);
    label.setFont(largeFont);
    return label;
  }

  public JLabel createTitleLabel(final String text) {
    final JLabel label = new JLabel();
    label.setText(text);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    // Centered, light blue and in the 18-point bold font.
    label.setForeground(lightBlueColor);
    label.setFont(headerFont);
    return label;
  }

  public JLabel createHintLabel(final String text) {
    final JLabel label = new JLabel();
    label.setText(text);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setForeground(Color.GRAY);
    label.setFont(smallFont);
    return label;
  }

  public PlaceholderTextField createHintField(final String defaultText) {
    final PlaceholderTextField hint =
        new PlaceholderTextField(defaultText, Color.GRAY, textColor);
    hint.getTextField().setFont(defaultFont);
    // The field's own look-and-feel border is kept, with 5 pixels of empty padding added inside it
    // on each side.
    hint.getTextField().setBorder(
        BorderFactory.createCompoundBorder(hint.getTextField().getBorder(),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    return hint;
  }

  public JTextArea createTextArea() {
    final JTextArea textArea = new JTextArea();
    textArea.setFont(defaultFont);
    textArea.setForeground(textColor);
    return textArea;
  }

  public PasswordField createPasswordField(final String placeholder) {
    // The argument order is colours first and placeholder last, the reverse of
    // PlaceholderTextField's constructor.
    final PasswordField passwordField =
        new PasswordField(Color.GRAY, textColor, placeholder);
    passwordField.getPasswordField().setFont(defaultFont);
    passwordField.getPasswordField().setBorder(
        BorderFactory.createCompoundBorder(passwordField.getPasswordField().getBorder(),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    return passwordField;
  }

  public JLabel createLabel(final String label) {
    final JLabel jl = new JLabel(label);
    jl.setForeground(textColor);
    return jl;
  }

  public JLabel createSectionLabel(final String label) {
    final JLabel jl = new JLabel(label);
    jl.setFont(boldFont);
    jl.setForeground(textColor);
    return jl;
  }

  public JLabel createSmallLabel(final String label) {
    final JLabel jl = new JLabel(label);
    jl.setFont(mediumFont);
    jl.setForeground(textColor);
    return jl;
  }

  public Icon getLogoIcon() {
    return logoIcon;
  }

  public JComponent createHelpLabel(final String tooltip) {
    // The label shows only the help icon; the help text appears only as its tooltip.
    final JLabel label = new JLabel(helpIcon);
    label.setToolTipText(tooltip);
    label.setVerticalAlignment(SwingConstants.CENTER);

    return label;
  }

  public Image getFaviconImage() {
    // Returns the loaded image of the icon, which HelpFrame sets as its window icon.
    return faviconIcon.getImage();
  }

  public ImageIcon getExpandIcon() {
    return expandIcon;
  }

  public ImageIcon getCollapseIcon() {
    return collapseIcon;
  }

  public Color getTextColor() {
    return textColor;
  }
}
