/*
 * Holds one scan's form values, set through setters, and uses ScanService to reach the server.
 * execute performs the full run: build and validate the client request, load the configuration,
 * add the label, packages and encoded report password, save the scan of the target file and submit
 * it. fetchUpdateUrl performs only the validation step and returns any client update URL. matches
 * compares the proxy settings alone, which HealthCheckPanel uses to skip redundant server checks.
 */
package com.telralix.ahc.client.ui;

import com.telralix.ahc.client.ClientOptions;
import com.telralix.ahc.client.ScanService;
import com.telralix.clm.ahc.rest.model.ValidationResult;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;

import org.slf4j.Logger;

import scanner.ScanRequest;

public class ScanJob {

    private String email;
    private File scanTarget;
    private String proxyPort;
    private String proxyHost;
    private String proxyUsername;
    /**
     * The passwords are kept as char arrays and turned into Strings only where they are passed to
     * the service or encoder.
     */
    private char[] proxyPassword;
    private String proprietaryPackages;
    private String scanLabel;
    private List<String> configProperties;
    private Logger log;
    private ScanService client;
    private char[] reportPassword;

    @Inject
    public ScanJob(Logger log, ScanService client) {
        this.log = log;
        this.client = client;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setScanTarget(File scanTarget) {
        this.scanTarget = scanTarget;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(char[] proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setProprietaryPackages(String proprietaryPackages) {
        this.proprietaryPackages = proprietaryPackages;
    }

    public void setScanLabel(String scanLabel) {
        this.scanLabel = scanLabel;
    }

    public void setConfigProperties(List<String> configProperties) {
        this.configProperties = configProperties;
    }

    public void setReportPassword(char[] reportPassword) {
        this.reportPassword = reportPassword;
    }

    /**
     * Validation runs before the configuration load and the scan, and any exception propagates to
     * the caller's thread. Properties rejects null values, so proprietaryPackages is added only
     * when set, and scanLabel must be non-null by this point.
     */
    public void execute() throws Exception {
        ScanRequest params = client.createAhcClientConfiguration(email, proxyHost, proxyPort, proxyUsername, toStringOrNull(proxyPassword));
        client.logClientInfo(params);
        client.validate(params);
        
        client.logRunSettings(scanLabel, proprietaryPackages);

        // Create a Scan (which contains a ScanConfiguration) to use when submitting the result of scanning the application
        Properties scanProperties = client.loadConfiguration(configProperties, ClientOptions.class);

        if (proprietaryPackages != null) {
            scanProperties.put("proprietaryPackages", proprietaryPackages);
        }

        scanProperties.put("scanLabel", scanLabel);
        // reportPassword must be set before execute: new String on a null array throws
        // NullPointerException.
        scanProperties.put("security", PasswordEncoder.encode(new String(reportPassword)));

        Scan scan = new Scan();
        scan.setConfiguration(new ScanConfiguration(scanProperties));

        try {
            // Scan the application
            params.setScanFile(client.saveScan(scan, Collections.singleton(scanTarget)));

            client.submit(params);
        } catch (Error e) {
            log.error("Error details", e);
            throw e;
        }
    }

    /**
     * Builds the same request as execute but only validates it. It returns the update URL from the
     * validation result, or null when the result or its URL is absent.
     */
    public String fetchUpdateUrl() throws Exception {
        ScanRequest params = client.createAhcClientConfiguration(email, proxyHost, proxyPort, proxyUsername, toStringOrNull(proxyPassword));
        ValidationResult result = client.validate(params);

        if (result != null && result.getClientUpdateUrl() != null) {
            return result.getClientUpdateUrl();
        }
        return null;
    }

    /**
     * Two jobs match when proxyHost is equal and, unless that proxyHost is null or empty,
     * proxyPort, proxyUsername and the proxyPassword contents are equal too. With proxyHost "" on
     * both, the other fields are ignored.
     */
    public boolean matches(ScanJob other) {
        return equalsNullSafe(proxyHost, other.proxyHost) &&
                (proxyHost == null ||
                        proxyHost.isEmpty() ||
                        (equalsNullSafe(proxyPort, other.proxyPort) &&
                        equalsNullSafe(proxyUsername, other.proxyUsername) &&
                        Arrays.equals(proxyPassword, other.proxyPassword)));
    }

    /**
     * Two nulls are equal, and a null never equals a non-null value.
     */
    private static <T> boolean equalsNullSafe(T a, T b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A null array maps to null, so an unset password reaches the service as null rather than
     * being converted.
     */
    private static String toStringOrNull(char[] s) {
        return s != null ? String.valueOf(s) : null;
    }

}
