/*
 * Sets up the shared Swing interface state in GUIGlobal for one named teaching module, either from
 * an XML resource or from built-in setup code. LoadConfig picks the path: for PROGRAM it always
 * runs LoadModuleDefaults first and then exactly one LoadModuleN method. Each LoadModuleN hides or
 * shows panels, moves components between containers, seeds the particle spinners from GUIGlobal
 * values and sets mode flags. Defaults must come first because modules 5 and 6 re-show the
 * advanced panel that the defaults hide. Failures go to Main.reportError rather than out to the
 * caller.
 */
package boltzmann;

import boltzmann.gui.EnablableComboBoxModel;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigLoader {
    public enum ConfigType { XML, PROGRAM }

    public static void LoadConfig(Main main, String moduleName, ConfigType configType)
    {
        // A null configType matches neither branch, so the call does nothing.
        if(configType == ConfigType.XML)
        {
            // For example, "Module1" becomes "Module1.xml", which is then looked up under
            // GUIGlobal.defResourceDir.
            LoadXMLConfigFile(main, moduleName + ".xml");//todo fix this to just pass "module1" not "module1.xml"
        }
        else if(configType == ConfigType.PROGRAM)
        {
            try {
                LoadModuleDefaults(main);

                // Matching is case-sensitive, so "module1" falls through to the else branch. A
                // null name throws NullPointerException out of this method, because only
                // NoSuchMethodException is caught.
                if (moduleName.equals("Module1")) {
                    LoadModule1(main);
                } else if (moduleName.equals("Module2")) {
                    LoadModule2(main);
                } else if (moduleName.equals("Module3")) {
                    LoadModule3(main);
                } else if (moduleName.equals("Module4")) {
                    LoadModule4(main);
                } else if (moduleName.equals("Module5")) {
                    LoadModule5(main);
                } else if (moduleName.equals("Module6")) {
                    LoadModule6(main);
                } else {
                    // Unknown names reuse the catch below for reporting, but the defaults have
                    // already been applied by this point.
                    throw new NoSuchMethodException();
                }
            } catch (NoSuchMethodException ex) {
                Main.reportError("The specified module has not yet been implemented.", ex);
            }
        }
    }

    public static void LoadXMLConfigFile(Main main, String configFileName)
    {
        // The resource is resolved through Main's class, so it works whether the resources sit on
        // disk or in a jar; the result is null when nothing is found.
        URL configFileURL = main.getClass().getResource(GUIGlobal.defResourceDir + configFileName);

        if(configFileURL == null) {
            // A fresh IOException is passed only so reportError has an exception to show; the
            // method returns without parsing.
            Main.reportError("Config File:" + configFileName + " Not Found!!", new IOException());
            return;
        }

        try {

            // Reading through a URLConnection works for both file and jar URLs returned by
            // getResource.
            URLConnection dataConnection = configFileURL.openConnection();
            InputStream configInputStream = dataConnection.getInputStream();
            loadConfigFile(main, configInputStream);
            configInputStream.close();

        } catch (Exception e) {
            // Catches anything thrown while opening or reading the stream that loadConfigFile does
            // not handle itself.
            Main.reportError("Unable to load config file", e);
        }
    }

    private static void loadConfigFile(Main main, InputStream configInputStream)
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        Map<String, JComponent> configHash = new HashMap<String, JComponent>();//todo make sure this is still needed
        configHash.put("Stats", GUIGlobal.statPanel);

        try {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Entity references stay as reference nodes in the DOM instead of being replaced by
            // their content.
            dbf.setExpandEntityReferences(false);

            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(configInputStream);
            // getElementsByTagName collects "Container" elements at any depth below the root, in
            // document order, not just direct children.
            NodeList nodeList = dom.getDocumentElement().getElementsByTagName("Container");

            if(nodeList != null && nodeList.getLength() > 0)
            {

                Element el;
                for(int i = 0 ; i < nodeList.getLength();i++)
                {
                     // The cast holds because getElementsByTagName returns only Element nodes.
                     el = (Element)nodeList.item(i);

                    //todo finish xml loading code

                }
            }

        } catch (ParserConfigurationException pce) {
            // Parse failures are reported here, so the catch in LoadXMLConfigFile never sees them.
            Main.reportError("Unable to load config file", pce);
        }catch (SAXException se) {
            Main.reportError("Unable to load config file", se);
        }catch (IOException ioe) {
            Main.reportError("Unable to load config file", ioe);
        }
    }

    /**
     * Single-particle setup: the red type only, RMS Velocity fixed as the statistic, and the
     * statistics, wall and pressure controls hidden.
     */
    public static void LoadModule1(Main main)
    {
        GUIGlobal.bothButton.setVisible(false);
        GUIGlobal.redButton.setVisible(false);
        GUIGlobal.blueButton.setVisible(false);
        // The selection is made before the combo is disabled, so the user cannot change it away
        // from RMS Velocity (STATNAME[2]).
        GUIGlobal.statCombo.setSelectedItem(Const.STATNAME[Const.RMSVEL]);
        GUIGlobal.statCombo.setEnabled(false);
        GUIGlobal.statPanel.setEnabled(false);
        GUIGlobal.statPanel.setVisible(false);

        GUIGlobal.statLabelPanel.setVisible(false);
        GUIGlobal.statMinMaxPanel.setVisible(false);
        GUIGlobal.statConfigPanel.setVisible(false);
        // Called after the statistic sub-panels are hidden, so whatever it records is taken from
        // that hidden state.
        GUIGlobal.statisticsWholePanel.storeComponentVisibility();

        GUIGlobal.wallButtonPanel.setVisible(false);
        GUIGlobal.partLeftRightPanel.setVisible(false);
        GUIGlobal.rightPressurePanel.setVisible(false);

        GUIGlobal.limitSingleParticleType = true;
        // doClick fires the red button's listeners programmatically, so red becomes the selected
        // type even though the button is hidden. The limit flag is set just before the click.
        GUIGlobal.redButton.doClick();
    }

    /**
     * Two-particle setup that shows pressures and statistics for both types side by side.
     */
    public static void LoadModule2(Main main)
    {
        GUIGlobal.redButton.setVisible(false);
        GUIGlobal.blueButton.setVisible(false);
        GUIGlobal.bothButton.setVisible(false);

        GUIGlobal.statCombo.setSelectedItem(Const.STATNAME[Const.RMSVEL]);
        GUIGlobal.statCombo.setEnabled(false);
        GUIGlobal.statPanel.setVisible(false);
        GUIGlobal.statMinMaxPanel.setVisible(false);
        GUIGlobal.normalStatReadouts.setVisible(false);
        GUIGlobal.dualPartStats.setVisible(true);
        GUIGlobal.statConfigPanel.setVisible(false);

        GUIGlobal.leftPressurePanel.setVisible(false);
        // Under BorderLayout, adding to WEST replaces any component already in that region.
        GUIGlobal.pressurePanel.add(GUIGlobal.dualPartPressurePanel, BorderLayout.WEST);
        // A Swing component has only one parent, so these adds move the pressure fields out of
        // wherever they were before.
        GUIGlobal.totalPredPressureLine.add(GUIGlobal.lPressField);
        GUIGlobal.totalAvgPressureLine.add(GUIGlobal.lAvgPressField);

        GUIGlobal.particlePanel.setVisible(false);
        GUIGlobal.dualParticlePanel.setVisible(true);
        // Seeds the dual panel from the current counts, radii and masses, indexed by Const.RED (0)
        // and Const.BLUE (1), so it starts with the values already in use.
        GUIGlobal.spinnerRedParticleSpinner.setValue(GUIGlobal.redNum);
        GUIGlobal.spinnerRedRadiusSpinner.setValue(GUIGlobal.rad[Const.RED]);
        GUIGlobal.spinnerRedMassSpinner.setValue(GUIGlobal.mass[Const.RED]);
        GUIGlobal.spinnerBlueParticleSpinner.setValue(GUIGlobal.blueNum);
        GUIGlobal.spinnerBlueRadiusSpinner.setValue(GUIGlobal.rad[Const.BLUE]);
        GUIGlobal.spinnerBlueMassSpinner.setValue(GUIGlobal.mass[Const.BLUE]);

        // Moves the shared temperature label and spinner into the dual-particle line; they leave
        // their previous container.
        GUIGlobal.dualParticleTempLine.add(GUIGlobal.tempLabel);
        GUIGlobal.dualParticleTempLine.add(GUIGlobal.getTemperatureSpinner());

        GUIGlobal.limitTwoParticleTypes = true;
        GUIGlobal.showAllPressures = true;
        GUIGlobal.showBothStats = true;
    }

    /**
     * Like Module1 it forces the red type only, but it keeps the statistic combo and hides the two
     * checkbox-like boxes widBox and hisBox.
     */
    static void LoadModule3(Main main)
    {
        GUIGlobal.redButton.setVisible(false);
        GUIGlobal.blueButton.setVisible(false);
        GUIGlobal.bothButton.setVisible(false);

        GUIGlobal.wallButtonPanel.setVisible(false);
        GUIGlobal.partLeftRightPanel.setVisible(false);
        GUIGlobal.widBox.setVisible(false);
        GUIGlobal.hisBox.setVisible(false);

        GUIGlobal.limitSingleParticleType = true;
        GUIGlobal.redButton.doClick();
    }

    static void LoadModule4(Main main)
    {
        GUIGlobal.partLeftRightPanel.setVisible(false);
        GUIGlobal.widBox.setVisible(false);
        GUIGlobal.hisBox.setVisible(false);

        GUIGlobal.particlePanel.setVisible(false);
        // Moving wallButtonPanel into the dual panel keeps the wall controls reachable, unlike
        // modules 1 and 3, which hide them.
        GUIGlobal.dualParticlePanel.add(GUIGlobal.wallButtonPanel);
        GUIGlobal.dualParticlePanel.setVisible(true);
        GUIGlobal.spinnerRedParticleSpinner.setValue(GUIGlobal.redNum);
        GUIGlobal.spinnerRedRadiusSpinner.setValue(GUIGlobal.rad[Const.RED]);
        GUIGlobal.spinnerRedMassSpinner.setValue(GUIGlobal.mass[Const.RED]);
        GUIGlobal.spinnerBlueParticleSpinner.setValue(GUIGlobal.blueNum);
        GUIGlobal.spinnerBlueRadiusSpinner.setValue(GUIGlobal.rad[Const.BLUE]);
        GUIGlobal.spinnerBlueMassSpinner.setValue(GUIGlobal.mass[Const.BLUE]);

        GUIGlobal.dualParticleTempLine.add(GUIGlobal.tempLabel);
        GUIGlobal.dualParticleTempLine.add(GUIGlobal.getTemperatureSpinner());

        GUIGlobal.limitTwoParticleTypes = true;
    }

    /**
     * Reaction setup. It differs from Module6 only in also disabling blueToRedField and setting
     * plotActivationEnergy and allowReactionBlueToRed to false.
     */
    static void LoadModule5(Main main)
    {
        ((EnablableComboBoxModel)GUIGlobal.statCombo.getModel()).enableElement(Const.STATNAME[Const.NUMPARTS]);
        // Selects "Number of Particles", which is STATNAME[14].
        GUIGlobal.statCombo.setSelectedItem(Const.STATNAME[Const.NUMPARTS]);

        GUIGlobal.particlePanel.setVisible(false);
        GUIGlobal.dualParticlePanel.setVisible(true);
        GUIGlobal.spinnerRedParticleSpinner.setValue(GUIGlobal.redNum);
        GUIGlobal.spinnerRedRadiusSpinner.setValue(GUIGlobal.rad[Const.RED]);
        GUIGlobal.spinnerRedMassSpinner.setValue(GUIGlobal.mass[Const.RED]);
        GUIGlobal.spinnerBlueParticleSpinner.setValue(GUIGlobal.blueNum);
        GUIGlobal.spinnerBlueRadiusSpinner.setValue(GUIGlobal.rad[Const.BLUE]);
        GUIGlobal.spinnerBlueMassSpinner.setValue(GUIGlobal.mass[Const.BLUE]);

        GUIGlobal.dualParticleTempLine.add(GUIGlobal.tempLabel);
        GUIGlobal.dualParticleTempLine.add(GUIGlobal.getTemperatureSpinner());

        GUIGlobal.advancedPanel.setVisible(true);
        GUIGlobal.advancedPanel.setCollapsed(false);
        GUIGlobal.advancedPanel.add(GUIGlobal.advancedPanel.reactionModePanel);
        GUIGlobal.advancedPanel.setTitle("Reaction");
        // Places the advanced panel's container at the top of leftPanel, then puts the statistics
        // panel's container in its centre, stacking the reaction controls above the statistics.
        GUIGlobal.main.leftPanel.add(GUIGlobal.advancedPanel.getParent(), BorderLayout.NORTH);
        GUIGlobal.advancedPanel.getParent().add(GUIGlobal.statisticsWholePanel.getParent(), BorderLayout.CENTER);

        GUIGlobal.advancedPanel.miscAdvancedPanelElements.setVisible(false);
        // The disabled field and the allowReactionBlueToRed flag set below together keep the
        // reaction one-way.
        GUIGlobal.blueToRedField.setEnabled(false);

        GUIGlobal.reactionMode = true;
        GUIGlobal.plotActivationEnergy = true;
        GUIGlobal.allowReactionBlueToRed = false;
        GUIGlobal.limitTwoParticleTypes = true;
    }

    /**
     * The same reaction layout as Module5, but the blue-to-red field stays enabled and the
     * activation-energy and direction flags are left unchanged.
     */
    static void LoadModule6(Main main)
    {
        ((EnablableComboBoxModel)GUIGlobal.statCombo.getModel()).enableElement(Const.STATNAME[Const.NUMPARTS]);
        GUIGlobal.statCombo.setSelectedItem(Const.STATNAME[Const.NUMPARTS]);

        GUIGlobal.particlePanel.setVisible(false);
        GUIGlobal.dualParticlePanel.setVisible(true);
        GUIGlobal.spinnerRedParticleSpinner.setValue(GUIGlobal.redNum);
        GUIGlobal.spinnerRedRadiusSpinner.setValue(GUIGlobal.rad[Const.RED]);
        GUIGlobal.spinnerRedMassSpinner.setValue(GUIGlobal.mass[Const.RED]);
        GUIGlobal.spinnerBlueParticleSpinner.setValue(GUIGlobal.blueNum);
        GUIGlobal.spinnerBlueRadiusSpinner.setValue(GUIGlobal.rad[Const.BLUE]);
        GUIGlobal.spinnerBlueMassSpinner.setValue(GUIGlobal.mass[Const.BLUE]);

        GUIGlobal.dualParticleTempLine.add(GUIGlobal.tempLabel);
        GUIGlobal.dualParticleTempLine.add(GUIGlobal.getTemperatureSpinner());

        GUIGlobal.advancedPanel.setVisible(true);
        GUIGlobal.advancedPanel.setCollapsed(false);
        GUIGlobal.advancedPanel.add(GUIGlobal.advancedPanel.reactionModePanel);
        GUIGlobal.advancedPanel.setTitle("Reaction");
        GUIGlobal.main.leftPanel.add(GUIGlobal.advancedPanel.getParent(), BorderLayout.NORTH);
        GUIGlobal.advancedPanel.getParent().add(GUIGlobal.statisticsWholePanel.getParent(), BorderLayout.CENTER);

        GUIGlobal.advancedPanel.miscAdvancedPanelElements.setVisible(false);

        GUIGlobal.reactionMode = true;
        GUIGlobal.limitTwoParticleTypes = true;
    }

    static void LoadModuleDefaults(Main main)
    {
        GUIGlobal.optionsPanel.setVisible(true);
        // Shows xSize converted with Units.toDisp for LENGTH and formatted with GUIGlobal.df.
        GUIGlobal.arenaSizeField.setText(GUIGlobal.df.format(Units.toDisp(Units.LENGTH, GUIGlobal.xSize)));
        GUIGlobal.advancedPanel.setVisible(false);
        GUIGlobal.zoomPanel.setVisible(false);
        GUIGlobal.allowAddParticleOnClick = false;

        // Every PROGRAM module starts from this pressure averaging time; no module method here
        // changes it.
        GUIGlobal.pressAvgTime = 10000.0;
    }
}
