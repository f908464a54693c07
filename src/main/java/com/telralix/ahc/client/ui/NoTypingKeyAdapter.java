package com.telralix.ahc.client.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Disallows typing on whatever component it's applied to.
 */
class NoTypingKeyAdapter extends KeyAdapter {
  /**
   * Only keyTyped events are consumed, so actions bound to key presses are not blocked by this
   * adapter.
   */
  @Override
  public void keyTyped(final KeyEvent e) {
    e.consume();
  }
}
