/*
 * Lets a component take a dropped or pasted file list by setting a bean property to the absolute
 * path of the first file. Every other transfer, and all export work, goes to the handler the
 * component had before. install wraps that existing handler. canImport and importData try either
 * the delegate or the file-list path, and the export methods only forward. StringTransferable
 * carries the path in the form the superclass property import reads.
 */
package com.telralix.ahc.client.ui;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * Supports importing files into text components.
 */
class FileDropTransferHandler extends TransferHandler {

  /**
   * For text components the property is text, so an import replaces the whole text with the path.
   */
  public static void install(final JTextComponent component) {
    install(component, "text");
  }

  /**
   * The component's current handler, possibly null, becomes the delegate, so any handler the
   * component relies on must be set before this runs.
   */
  public static void install(final JComponent component, final String property) {
    component.setTransferHandler(
        new FileDropTransferHandler(property, component.getTransferHandler()));
  }

  private final TransferHandler delegate;

  /**
   * Create a FileDropTransferHandler with an existing delegate, which may be null.
   */
  private FileDropTransferHandler(final String property, final TransferHandler delegate) {
    super(property);

    this.delegate = delegate;
  }

  @Override
  public boolean canImport(final TransferSupport support) {
    // The delegate is asked first, and a file list is still accepted when the delegate would
    // refuse it.
    if (delegate != null && delegate.canImport(support)) {
      return true;
    }

    if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      return true;
    }

    return false;
  }

  @Override
  public boolean importData(final TransferSupport support) {
    // A file list is imported as the absolute path of its first file; anything else
    // is left to the delegate.
    if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      try {
        @SuppressWarnings("unchecked")
        final List<File> files =
            (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

        // An empty list falls through to the delegate. With several files only the first counts,
        // e.g. dropping a.txt and b.txt imports only a.txt's absolute path.
        if (!files.isEmpty()) {
          final File file = files.get(0);
          final String absolutePath = file.getAbsolutePath();

          // The new support keeps the target component but swaps the data for the path as a
          // String, which the superclass then writes to the property.
          final TransferHandler.TransferSupport deliverySupport = new TransferSupport(
              support.getComponent(), new StringTransferable(absolutePath));

          // A failed property import returns false at once, without trying the delegate.
          if (!super.importData(deliverySupport)) {
            return false;
          }

          // If the transfer happened as a drop, focus the component
          if (support.isDrop()) {
            support.getComponent().requestFocus();
          }

          return true;
        }
      } catch (final Exception e) {
        // Ignore - We want to give the delegate process a chance
      }
    }

    // Reached for transfers without a file list, for an empty list, or after any exception while
    // reading the list. With no delegate the import fails.
    if (delegate != null && delegate.importData(support)) {
      return true;
    }

    return false;
  }

  @Override
  public void exportToClipboard(final JComponent comp, final Clipboard clip, final int action)
      throws IllegalStateException
  {
    // Export is only forwarded, so with no delegate nothing reaches the clipboard.
    if (delegate != null) {
      delegate.exportToClipboard(comp, clip, action);
    }
  }

  @Override
  public int getSourceActions(final JComponent comp) {
    // With no delegate the component offers no source actions, so nothing can be dragged or copied
    // out of it.
    if (delegate != null) {
      return delegate.getSourceActions(comp);
    }
    return NONE;
  }

  @Override
  public Icon getVisualRepresentation(final Transferable t) {
    if (delegate != null) {
      return delegate.getVisualRepresentation(t);
    }
    return null;
  }

  /**
   * String transferable.
   */
  static class StringTransferable implements Transferable {

    private final DataFlavor flavor;

    private final String value;

    public StringTransferable(final String value) {
      this.value = value;
      try {
        // A local object reference of class String is the kind of flavor the superclass property
        // import accepts for a String-typed property.
        this.flavor =
            new DataFlavor("application/x-java-jvm-local-objectref;class=java.lang.String");
      } catch (final ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
      // Only the single flavor built in the constructor matches. DataFlavor equality compares MIME
      // type and representation class.
      return this.flavor.equals(flavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { flavor };
    }

    @Override
    public Object getTransferData(final DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
    {
      if (this.flavor.equals(flavor)) {
        return value;
      }

      throw new UnsupportedFlavorException(flavor);
    }
  }
}
