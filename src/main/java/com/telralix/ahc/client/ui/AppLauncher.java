/*
 * Boots the desktop client. start first sets up the Nimbus look and feel and platform shortcut
 * keys for text components, and a failure there is only logged. It then fills unset options from
 * the stored scanner settings, initializes analytics and records the launch. Last, it builds and
 * shows the main frame on the Swing event thread. applyDefaults changes the shared GuiOptions
 * object in place, so its effect is seen by everything that later reads those options.
 */
package com.telralix.ahc.client.ui;

import com.telralix.ahc.client.GuiOptions;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.InsetsUIResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AppLauncher {

    private final GuiOptions clientConfig;

    private static final Logger log = LoggerFactory.getLogger(AppLauncher.class);

    private final ScanAnalytics analytics;

    private final ScannerSettings settingsStore;

    /**
     * Resolved lazily through the provider so the frame and its whole component tree are built
     * inside the invokeLater runnable, on the event dispatch thread, and not on the thread that
     * calls start.
     */
    private Provider<MainFrame> mainFrameProvider;

    @Inject
    public AppLauncher(ScanAnalytics analytics, ScannerSettings settingsStore, Provider<MainFrame> mainFrameProvider, GuiOptions clientConfig) {
        this.analytics = analytics;
        this.settingsStore = settingsStore;
        this.mainFrameProvider = mainFrameProvider;
        this.clientConfig = clientConfig;
    }

    public void start() {
        try {
            // The platform's menu accelerator modifier (Command on macOS, Ctrl elsewhere), so the
            // clipboard bindings below follow the usual convention of the host system.
            int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

            // Selected by class name. If it is unavailable, the exception jumps to the catch below
            // and skips every remaining step of this block, including the key bindings.
            UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");

            // The UIResource wrappers mark these values as look-and-feel defaults rather than
            // explicit component settings. The insets are top, left, bottom, right: 11 px
            // vertically and 14 px horizontally inside each button.
            UIManager.put("control", new ColorUIResource(Color.WHITE));
            UIManager.put("Button.contentMargins", new InsetsUIResource(11, 14, 11, 14));

            // The bindings go into the shared focus input map of each of the five text component
            // types, so every such component created afterwards inherits them. A missing map would
            // make put throw, and that lands in the catch below.
            for (String selector : new String[] { "TextField", "PasswordField", "TextArea", "EditorPane", "TextPane"}) {
                InputMap inputMap = (InputMap)UIManager.get(selector + ".focusInputMap");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, menuShortcutKeyMask), "select-all");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutKeyMask), "copy-to-clipboard");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutKeyMask), "paste-from-clipboard");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortcutKeyMask), "cut-to-clipboard");
            }
        }
        catch (Exception e) {
            // Startup continues with whatever look and feel is active at this point.
            log.warn("Could not initialize look&feel for user interface", e);
        }

        // Runs before init so every later read of the options sees the stored settings for fields
        // left null.
        applyDefaults(clientConfig);

        // init is called here before any tracking call made by this launcher. The instance id is
        // read from the settings store, or created there if it does not exist yet.
        analytics.init(settingsStore.getOrCreateInstanceId(), clientConfig.serverUrl, "AC-Desktop", clientConfig.getProxyHost(), clientConfig.getProxyPort());
        analytics.trackLaunchPage();

        // Swing components must be created on the event thread, hence invokeLater. refresh runs
        // after setVisible so the frame is already showing when the panel moves focus to the
        // browse button.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                final MainFrame mainFrame = mainFrameProvider.get();
                mainFrame.setVisible(true);
                mainFrame.refresh();
            }
        });
    }

    /**
     * Each of the four fields is filled from the settings store only when it is null. A value
     * supplied explicitly, even an empty string, is kept. For example, a null email with a stored
     * mail address becomes that stored address.
     */
    private void applyDefaults(GuiOptions options) {
        if (options.email == null) {
            options.email = settingsStore.getSetting(ScannerSettings.mailAddressKey);
        }
        if (options.proprietaryPackages == null) {
            options.proprietaryPackages = settingsStore.getSetting(ScannerSettings.proprietaryPackagesKey);
        }
        if (options.proxy == null) {
            options.proxy = settingsStore.getSetting(ScannerSettings.proxyKey);
        }
        if (options.proxyCredentials == null) {
            options.proxyCredentials = settingsStore.getSetting(ScannerSettings.proxyUserKey);
        }
    }

}
