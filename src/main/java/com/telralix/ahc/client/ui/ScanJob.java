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

    private String serverUrl;
    private File scanFile;
    private String clientId;
    private String userName;
    private String proxyHost;
    private char[] password;
    private String proprietaryPackages;
    private String scanLabel;
    private List<String> scanFilters;
    private Logger log;
    private ScanService client;
    private char[] securityKey;

    @Inject
    public ScanJob(Logger log, ScanService client) {
        this.log = log;
        this.client = client;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setScanFile(File scanFile) {
        this.scanFile = scanFile;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public void setProprietaryPackages(String proprietaryPackages) {
        this.proprietaryPackages = proprietaryPackages;
    }

    public void setScanLabel(String scanLabel) {
        this.scanLabel = scanLabel;
    }

    public void setScanFilters(List<String> scanFilters) {
        this.scanFilters = scanFilters;
    }

    public void setSecurityKey(char[] securityKey) {
        this.securityKey = securityKey;
    }

    /**
     * Order matters: the request is built, logged and validated before any scanning, so if
     * validate throws, no scan is saved or submitted.
     */
    public void execute() throws Exception {
        ScanRequest params = client.createAhcClientConfiguration(serverUrl, userName, clientId, proxyHost, toStringOrNull(password));
        client.logClientInfo(params);
        client.validate(params);
        
        client.logRunSettings(scanLabel, proprietaryPackages);

        // Create a Scan (which contains a ScanConfiguration) to use when submitting the result of scanning the application
        Properties scanProperties = client.loadConfiguration(scanFilters, ClientOptions.class);

        if (proprietaryPackages != null) {
            scanProperties.put("proprietaryPackages", proprietaryPackages);
        }

        // Properties rejects null values, so scanLabel must be non-null here.
        scanProperties.put("scanLabel", scanLabel);
        // securityKey must be set before execute: new String on a null array throws
        // NullPointerException.
        scanProperties.put("security", PasswordEncoder.encode(new String(securityKey)));

        Scan scan = new Scan();
        scan.setConfiguration(new ScanConfiguration(scanProperties));

        // Only Errors are logged here before being rethrown; Exceptions reach the caller without
        // being logged.
        try {
            // Scan the application
            params.setScanFile(client.saveScan(scan, Collections.singleton(scanFile)));

            client.submit(params);
        } catch (Error e) {
            log.error("Error details", e);
            throw e;
        }
    }

    /**
     * Validates without logging the client info and returns null both when nothing comes back and
     * when no update is offered.
     */
    public String fetchUpdateUrl() throws Exception {
        ScanRequest params = client.createAhcClientConfiguration(serverUrl, userName, clientId, proxyHost, toStringOrNull(password));
        ValidationResult result = client.validate(params);

        if (result != null && result.getClientUpdateUrl() != null) {
            return result.getClientUpdateUrl();
        }
        return null;
    }

    /**
     * Two jobs match when userName is equal and, unless that userName is null or empty, clientId,
     * proxyHost and the password contents are equal too. With userName "" on both, the other
     * fields are ignored.
     */
    public boolean matches(ScanJob other) {
        return equalsNullSafe(userName, other.userName) &&
                (userName == null ||
                        userName.isEmpty() ||
                        (equalsNullSafe(clientId, other.clientId) &&
                        equalsNullSafe(proxyHost, other.proxyHost) &&
                        Arrays.equals(password, other.password)));
    }

    private static <T> boolean equalsNullSafe(T a, T b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Keeps null as null instead of turning it into the text "null".
     */
    private static String toStringOrNull(char[] s) {
        return s != null ? String.valueOf(s) : null;
    }

}
