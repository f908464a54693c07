/*
 * Sends scanner usage analytics (page views and categorized events) through a Segment
 * AnalyticsClient that exists only after init() or the test constructor has run. init() stores the
 * instance id, server URL and product type, builds an optional HTTP proxy, and creates the client;
 * createClient derives the deployment environment and write key from the server URL. Every public
 * track method goes through trackPage and/or track, which require the client, attach the shared
 * properties (product type, scanner version, instance id, environment) and flush after each call.
 * updateProxy rebuilds the client with a new proxy, keeping the environment derived from the
 * stored server URL.
 */
package com.telralix.ahc.client.ui;

import com.github.segmentio.AnalyticsClient;
import com.github.segmentio.Config;
import com.github.segmentio.models.Props;

import java.io.InputStream;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Singleton
public class ScanAnalytics {

  static final String scannerCategory = "ac-scanner";

  static final String configCategory = "ac-config";

  static final String errorCategory = "ac-errors";

  static final String deploymentEnvKey = "deployment-env";

  static final String instanceIdKey = "instance-id";

  static final String productTypeKey = "product-type";

  static final String scannerVersionKey = "scanner-version";

  static final String scannerPathPrefix = "/app-check/scanner";

  private static final Logger log = LoggerFactory.getLogger(ScanAnalytics.class);

  private AnalyticsClient client;

  private String environment = "";

  private String serverUrl = "";

  private String instanceId = "";

  private String productType = "AC";

  private String scannerVersion = "";

  private String nonProdWriteKey = "NON_PROD_WRITE_KEY";

  private String prodWriteKey = "PROD_WRITE_KEY";

  /**
   * Loads only the scanner version from a classpath properties file. Any exception, including a
   * missing resource or load failure, is logged and leaves the version empty. The client stays
   * null until init() is called.
   */
  public ScanAnalytics() {
    try (
        InputStream is = getClass().getResourceAsStream("/com/telralix/insight/scan/scanner.properties")) {
      Properties props = new Properties();
      props.load(is);
      scannerVersion = props.getProperty("version", "");
    } catch (Exception e) {
      log.error("Could not read scanner version for Segmentio client.", e);
    }
  }

  /**
   * Package-private constructor that injects a ready client and all reported values, so the
   * instance can be used without calling init().
   */
  ScanAnalytics(final AnalyticsClient client,
                final String environment,
                final String serverUrl,
                final String instanceId,
                final String productType,
                final String scannerVersion) {
    this.client = client;
    this.environment = environment;
    this.serverUrl = serverUrl;
    this.instanceId = instanceId;
    this.productType = productType;
    this.scannerVersion = scannerVersion;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getEnvironment() {
    return environment;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public String getProductType() {
    return productType;
  }

  public String getScannerVersion() {
    return scannerVersion;
  }

  /**
   * Only the first call takes effect, because later calls find a non-null client and only log a
   * warning. The fields are assigned before createClient because it reads serverUrl to choose the
   * environment and key, and identify needs the client to exist.
   */
  public void init(final String instanceId,
                   final String serverUrl,
                   final String productType,
                   final String proxyHost,
                   final String proxyPort) {
    if (client == null) {
      this.productType = productType;
      this.instanceId = instanceId;
      this.serverUrl = serverUrl;
      Config config = new Config();
      HttpHost proxy = buildProxyHost(proxyHost, proxyPort);
      if (proxy != null) {
        config.setProxy(proxy);
      }
      createClient(config);
      identify(instanceId);
    } else {
      log.warn("Attempting to initialize Segmentio client more than once.");
    }

  }

  public void trackHelpPage() {
    trackPage("Help", scannerPathPrefix + "/desktop/help");
  }

  public void trackLaunchPage() {
    trackPage("Launch", scannerPathPrefix + "/desktop/launch");
  }

  public void setProprietaryPackages(String proprietaryPackages) {
    if (!StringUtils.isBlank(proprietaryPackages)) {
      track(configCategory, "configured_optional_proprietary_packages", proprietaryPackages);
    }
  }

  public void setProxy(final String proxy) {
    if (!StringUtils.isBlank(proxy)) {
      track(configCategory, "configured_optional_proxy", proxy);
    }
  }

  /**
   * Records a page view and then an error event labelled with the throwable's string form, or
   * "null" if t is null.
   */
  public void trackScanFailure(Throwable t) {
    trackPage("Scan Failure", scannerPathPrefix + "/scanner_failure");
    track(errorCategory, "scanner_failure", String.valueOf(t));
  }

  public void trackScanNoInput() {
    trackPage("Scan No Input", scannerPathPrefix + "/scan_no_input");
    track(scannerCategory, "scan_no_input", null);
  }

  public void trackScanRestart() {
    trackPage("Scan Restart", scannerPathPrefix + "/scan_restarted");
    track(scannerCategory, "scan_restarted", null);
  }

  public void trackScanStart() {
    trackPage("Scan Start", scannerPathPrefix + "/scan_started");
    track(scannerCategory, "scan_started", null);
  }

  public void trackScanSuccess() {
    trackPage("Scan Success", scannerPathPrefix + "/scan_upload_success");
    track(scannerCategory, "scan_upload_success", null);
  }

  public void trackSettingsFailure(Throwable t) {
    track(errorCategory, "scanner_settings_failure", String.valueOf(t));
  }

  /**
   * The label is the string form of the flag, "true" or "false", so both acceptance and refusal
   * are recorded.
   */
  public void setTosAccepted(boolean tosAccepted) {
    track(configCategory, "tos_accepted", Boolean.toString(tosAccepted));
  }

  /**
   * Throws IllegalStateException before init. A blank host or an unparsable port yields no proxy,
   * and the current client is then kept unchanged.
   */
  public void updateProxy(final String proxyHost, final String proxyPort) {
    ensureInitialized();
    HttpHost proxy = buildProxyHost(proxyHost, proxyPort);
    if (proxy != null) {
      // A new client replaces the old one, built from the existing client's options with the proxy
      // applied. createClient re-evaluates the environment from serverUrl.
      createClient(client.getOptions().setProxy(proxy));
    }
  }

  // Picks the deployment environment and write key from the server url
  private void createClient(final Config config) {
    if (StringUtils.isBlank(serverUrl) || serverUrl.contains("://localhost")) {
      environment = "dev";
      client = new AnalyticsClient(nonProdWriteKey, config);
    } else if (serverUrl.contains("://clmweb-staging.telralix.com")) {
      environment = "staging";
      client = new AnalyticsClient(nonProdWriteKey, config);
    } else {
      environment = "prod";
      client = new AnalyticsClient(prodWriteKey, config);
    }
  }

  /**
   * The flush in finally runs even if identify throws, so the identify call is pushed out right
   * away instead of waiting for batching.
   */
  private void identify(final String instanceId) {
    ensureInitialized();
    try {
      client.identify(instanceId);
    } finally {
      client.flush();
    }
  }

  /**
   * Returns null when the host is blank, and also when a port is given but is not an integer; the
   * NumberFormatException is logged, not thrown. For example, ("proxy", "3128") gives host and
   * port, ("proxy", "") gives a host without a port, and ("proxy", "x1") gives null.
   */
  private HttpHost buildProxyHost(final String hostName, final String port) {
    HttpHost proxy = null;
    if (!StringUtils.isBlank(hostName)) {
      if (!StringUtils.isBlank(port)) {
        try {
          proxy = new HttpHost(hostName, Integer.parseInt(port));
        } catch (NumberFormatException nfe) {
          log.error("Unable to parse port, please use a valid port range.", nfe);
        }
      } else {
        proxy = new HttpHost(hostName);
      }
    }
    return proxy;
  }

  /**
   * environment is only non-empty after createClient or the injecting constructor has set it.
   * Until then these properties carry the field defaults.
   */
  private void addCommonProps(final Props props) {
    props.put(productTypeKey, productType);
    props.put(scannerVersionKey, scannerVersion);
    props.put(instanceIdKey, instanceId);
    props.put(deploymentEnvKey, environment);
  }

  /**
   * A null label is left out of the properties entirely rather than sent as null.
   * ensureInitialized sits outside the try, so calling this before init throws
   * IllegalStateException instead of being logged. Exceptions from building props or tracking are
   * logged and swallowed, and the client is flushed in every case.
   */
  private void track(String category,
                     String action,
                     String label) {
    ensureInitialized();
    try {
      Props props = new Props().put("category", category);
      if (label != null) {
        props.put("label", label);
      }
      addCommonProps(props);
      client.track(instanceId,
          action,
          props);
    } catch (Exception e) {
      log.error(
          "Error occurred while attempting to track an event with category: {}, action: {}, and label: {}.",
          category,
          action,
          label,
          e);
    } finally {
      client.flush();
    }
  }

  /**
   * Same contract as track: it throws IllegalStateException if not initialized, logs and swallows
   * send errors, and always flushes. The title is sent both as the page name and inside the props.
   */
  private void trackPage(String title,
                         String url) {
    ensureInitialized();
    try {
      client.page(instanceId,
          title,
          new Props().put("title", title).put("url", url));
    } catch (Exception e) {
      log.error(
          "Error occurred while attempting to track a page with url: {}.",
          url,
          e);
    } finally {
      client.flush();
    }
  }

  void ensureInitialized() throws IllegalStateException {
    if (client == null) {
      throw new IllegalStateException(
          "Segmentio client not initialized. Please call init() prior to use.");
    }
  }

  /**
   * Exposes the live client's Config. The call fails before initialization.
   */
  Config getClientOptions() {
    ensureInitialized();
    return client.getOptions();
  }

  String getNonProdWriteKey() {
    return nonProdWriteKey;
  }

  void setNonProdWriteKey(String nonProdWriteKey) {
    this.nonProdWriteKey = nonProdWriteKey;
  }

  String getProdWriteKey() {
    return prodWriteKey;
  }

  void setProdWriteKey(String prodWriteKey) {
    this.prodWriteKey = prodWriteKey;
  }
}
