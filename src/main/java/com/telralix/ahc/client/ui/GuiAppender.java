package com.telralix.ahc.client.ui;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.Observable;

/**
 * Custom logging appender that routes logs to an observable instance,
 * which then hands them to its observers. This also serves as an 
 * eventBus for all UI elements subscribed to logs.
 */
public class GuiAppender extends AppenderBase<ILoggingEvent> {

  /**
   * Static so that observers can subscribe without holding a reference to the appender instance
   * itself.
   */
  public static final LogEventObservable eventSource = new LogEventObservable();

  @Override
  protected void append(final ILoggingEvent record) {
    eventSource.publish(record);
  }

  /**
   * Exposes a method so that the appender can publish to the observable instance.
   */
  public static class LogEventObservable extends Observable {
    /**
     * Observable only notifies observers after setChanged, so it must come first or
     * notifyObservers does nothing.
     */
    private void publish(final ILoggingEvent event) {
      setChanged();
      notifyObservers(event);
    }
  }

}
