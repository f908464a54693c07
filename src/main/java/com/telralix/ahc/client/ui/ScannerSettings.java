/*
 * Persists scanner settings in a java.util.prefs user node at nodePath and reports settings
 * activity through ScanAnalytics. The instance id is created lazily as a random 32-character hex
 * UUID, and the class remembers whether it created the id during its lifetime. The "proxy" key is
 * virtual: it is stored as separate host and port entries and rejoined on read. Proxy updates also
 * rebuild the analytics client, so the analytics object must already be initialized. Flush
 * failures are reported as analytics events rather than thrown.
 */
package com.telralix.ahc.client.ui;

import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Singleton
public class ScannerSettings {

  private static final String instanceIdPrefKey = "instanceId";

  private static final String tosAcceptancePrefKey = "tosAcceptance";

  public static final String mailAddressKey = "mailAddress";

  public static final String proxyKey = "proxy";

  public static final String proxyHostKey = "proxy.host";

  public static final String proxyPortKey = "proxy.port";

  public static final String proxyUserKey = "proxy.user";

  public static final String proprietaryPackagesKey = "proprietaryPackages";

  private static final Logger log = LoggerFactory.getLogger(ScannerSettings.class);

  private final ScanAnalytics analytics;

  private final String nodePath;

  /**
   * Set only when this object generates a new id and never reset, even by clearSettings.
   */
  private boolean instanceIdGenerated;

  /**
   * Becomes true on the first real value change made through setSetting and is never reset.
   */
  private boolean settingsChanged;

  @Inject
  public ScannerSettings(
      ScanAnalytics analytics,
      @Named("${ahc.settings.nodepath:-/com/telralix/clm/ahc}")
          String nodePath) {
    this.analytics = analytics;
    this.nodePath = nodePath;
  }

  private Preferences getPreferences() {
    return Preferences.userRoot().node(nodePath);
  }

  public boolean isTosAccepted() {
    return getPreferences().getBoolean(tosAcceptancePrefKey, false);
  }

  public void setTosAccepted(boolean tosAccepted) {
    Preferences prefs = getPreferences();
    prefs.putBoolean(tosAcceptancePrefKey, tosAccepted);
    analytics.setTosAccepted(tosAccepted);
  }

  public String getOrCreateInstanceId() {
    Preferences prefs = getPreferences();
    String instanceId = prefs.get(instanceIdPrefKey, "");
    if (instanceId.isEmpty()) {
      instanceIdGenerated = true;
      // A UUID with its dashes removed leaves 32 hex characters. It is flushed right away so that
      // later runs read the same id.
      instanceId = UUID.randomUUID().toString().replace("-", "");
      prefs.put(instanceIdPrefKey, instanceId);
      flushPreferences(prefs);
    }
    return instanceId;
  }

  public void clearSettings() {
    try {
      getPreferences().removeNode();
    } catch (BackingStoreException e) {
      log.warn("Could not clear settings", e);
    }
  }

  /**
   * Calls getOrCreateInstanceId so the flag reflects whether this object had to create the id on
   * this or an earlier call.
   */
  public boolean isInstanceIdNew() {
    getOrCreateInstanceId();
    return instanceIdGenerated;
  }

  public boolean isSettingsChanged() {
    return settingsChanged;
  }

  /**
   * For "proxy", a stored host "h" and port "8080" read back as "h:8080". A host with no port
   * reads back as "h", and a missing host reads back as null.
   */
  public String getSetting(final String key) {
    if (proxyKey.equals(key)) {
      return joinHostPort(
          getSetting(proxyHostKey), getSetting(proxyPortKey));
    } else {
      return getPreferences().get(key, null);
    }
  }

  /**
   * Proxy values are split at the last colon, so "h:8080" gives host "h" and port "8080", while
   * "h" gives port null, which removes the stored port. The recursive host and port calls set
   * settingsChanged. updateProxy throws if analytics has not been initialized.
   */
  public void setSetting(final String key, final String value) {
    if (proxyKey.equals(key)) {
      String proxyInfo[] = parseProxy(value);
      setSetting(proxyHostKey, proxyInfo[0]);
      setSetting(proxyPortKey, proxyInfo[1]);
      analytics.updateProxy(getSetting(proxyHostKey), getSetting(proxyPortKey));
      analytics.setProxy(value);
    } else {
      String oldValue = getSetting(key);
      // Null-safe comparison, so nothing is written and the changed flag stays as it is when the
      // value is unchanged.
      if (oldValue == null ? value != null : !oldValue.equals(value)) {
        settingsChanged = true;
        putSetting(key, value);
      }
    }
  }

  private void putSetting(final String key, final String value) {
    Preferences prefs = getPreferences();
    // A null value deletes the key, matching getSetting's null for a missing key.
    if (value == null) {
      prefs.remove(key);
    } else {
      prefs.put(key, value);
    }
    flushPreferences(prefs);
  }

  private void flushPreferences(final Preferences prefs) {
    try {
      prefs.flush();
    } catch (BackingStoreException bse) {
      analytics.trackSettingsFailure(bse);
    }
  }

  private String[] parseProxy(final String proxy) {
    String proxyInfo[] = new String[2];
    // A null or empty proxy leaves both entries null, so both the host and port keys are removed.
    if (proxy != null && !proxy.isEmpty()) {
      int pos = proxy.lastIndexOf(':');
      if (pos < 0) {
        proxyInfo[0] = proxy;
      } else {
        proxyInfo[0] = proxy.substring(0, pos);
        proxyInfo[1] = proxy.substring(pos + 1);
      }
    }
    return proxyInfo;
  }

  private String joinHostPort(
      final String host, final String port) {
    String proxy = host;
    if (host != null && !host.isEmpty()
        && port != null && !port.isEmpty()) {
      proxy += ":" + port;
    }
    return proxy;
  }
}
