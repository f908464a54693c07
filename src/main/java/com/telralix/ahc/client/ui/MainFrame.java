/*
 * Builds the single top-level window that hosts the HealthCheckPanel. It centers on screen using
 * fixed nominal dimensions, exits the JVM when closed and cannot be resized; refresh forwards to
 * the panel so it can focus the browse button.
 */
package com.telralix.ahc.client.ui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

@Named
@Singleton
public class MainFrame extends JFrame {

    private static final long serialVersionUID = -8875007498301134794L;

    private static final int windowHeight = 800;

    private static final int windowWidth = 540;

    private HealthCheckPanel contentPanel;

    @Inject
    public MainFrame(UiFactory uiFactory, HealthCheckPanel contentPanel) {
        super("Examplesoft CLM - Application Health Check");
        this.contentPanel = contentPanel;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centering uses the nominal constants, not the size computed by pack. The cast applies
        // before the integer division. For example, a 1920x1080 screen gives (690, 140).
        setLocation((int)(screenSize.getWidth() - windowWidth) / 2, (int)(screenSize.getHeight() - windowHeight) / 2);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setIconImage(uiFactory.getFaviconImage());
        setResizable(false);
        getContentPane().add(contentPanel);
        pack();
    }

    public void refresh() {
        contentPanel.reloadSettings();
    }
}
