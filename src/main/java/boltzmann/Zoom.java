package boltzmann;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * Methods and variables related to the feature of allowing the user to zoom arena panel.
 */
public class Zoom
{
    /**
     * @return the largest zoom level at which the window still fits within the available screen space.
     */
    protected static double getMaximumZoom()
    {
        Dimension dMax = getAvailableScreenSpace();
        Dimension arenaD = GUIGlobal.arena.getSize();
        Dimension mainD = GUIGlobal.main.mainContainer.getSize();
        double zoomValue = 0.0;
        // Steps up by 0.01 until the window would no longer fit. The unit is the multiplier, not
        // the percent.
        while(mainD.width+(GUIGlobal.xSize*zoomValue - arenaD.width) <= dMax.width &&
                mainD.height+(GUIGlobal.ySize*zoomValue - arenaD.height) <= dMax.height)
        {
            zoomValue+=0.01;
        }
        zoomValue-=0.01; //Step back to the last value that still fit.
        // Going through the string form rounds off the float drift from repeated 0.01 steps.
        // Example: 0.7300000001 becomes 73% and then 0.73.
        return zoomStringToDouble(zoomDoubleToString(zoomValue));
    }

    /**
     * Sets the arena panel to the maximum possible size while remaining within the current screen.
     */
    protected static void maximizeZoom()
    {
        // The last entry is the maximum zoom. It can be rewritten to the largest fitting value.
        String zoomString = GUIGlobal.defZoomVals[GUIGlobal.defZoomVals.length-1];
        zoomTo(zoomStringToDouble(zoomString));
    }

    /**
     * Sets the arena panel to the smallest zoom level in the default zoom values.
     */
    protected static void minimizeZoom()
    {
        String zoomString = GUIGlobal.defZoomVals[0];
        zoomTo(zoomStringToDouble(zoomString));
    }

    /**
     * Zooms the arena panel to the zoom level specified in the argument.
     * @param zoomLevel the zoom level, scaled so that 1.0 is full size, 0.5 is half size, and 2.0 is twice as large.
     */
    protected static void zoomTo(double zoomLevel)
    {
        // This return also ends the recursion once a fallback level is already the current one.
        if(zoomLevel==GUIGlobal.zoom)
            return;

        //SET/CALCULATE SOME VALUES
        Dimension dArena = GUIGlobal.arena.getSize();
        Dimension dMain = GUIGlobal.main.mainContainer.getSize();
        Dimension dMax = getAvailableScreenSpace();
        //Round because we must have integer number of pixels in any widget
        int xSize = (int)Math.round(GUIGlobal.xSize*zoomLevel);
        int ySize = (int)Math.round(GUIGlobal.ySize*zoomLevel);

        // The window grows or shrinks by exactly the arena's size change. The new zoom is applied
        // only if that result fits the usable screen.
        if((dMain.width+(xSize - dArena.width) <= dMax.width) && (dMain.height+(ySize - dArena.height) <= dMax.height))
        {
            if(xSize - dArena.width != 0 || ySize - dArena.height != 0)
            {
                //This flag initiates a window size modification call, which in turn causes
                //the paintComponent() to resize/rescale the arena elements to the new container size.
                GUIGlobal.reshapeFlag = true;
            }
            if(GUIGlobal.dimension == 3)
            {
                //For three-dimensional displays, the picture must be entirely redrawn to grab
                //the newly scaled particles.
                GUIGlobal.refreshFlag = true;
            }
            GUIGlobal.zoomFlag = true;
            double oldZoomLevel = GUIGlobal.zoom;
            GUIGlobal.zoom = zoomLevel;
            GUIGlobal.main.mainContainer.setSize(dMain.width+(xSize - dArena.width),dMain.height+(ySize - dArena.height));
            //If we try to zoom but the window snaps back to the original size, that means we've
            //exceeded the Java minimum size for the window/container.  In that case, move back
            //to the previous zoom level.
            Dimension dMainNew = GUIGlobal.main.mainContainer.getSize();
            if(dMainNew.width != dMain.width+(xSize - dArena.width) ||
                    dMainNew.height != dMain.height+(ySize - dArena.height))
            {
                GUIGlobal.main.mainContainer.setSize(dMain);
                GUIGlobal.zoom = oldZoomLevel;
                // Recurses to the next lower default level until the size sticks. The lowest level
                // returns itself, and the zoom then stays at the old level.
                if (previousZoomLevel(zoomLevel) < zoomLevel)
                    zoomTo(previousZoomLevel(zoomLevel));
            }
        }
        else
        {
            //The new zoomLevel does not fit on screen, so adjust the maximum zoom
            //to the maximum possible, then try again.
            double maximumZoom = getMaximumZoom();
            // The rewritten maximum becomes the largest choice offered from then on.
            GUIGlobal.defZoomVals[GUIGlobal.defZoomVals.length-1] = zoomDoubleToString(maximumZoom);
            zoomTo(maximumZoom);
        }

        //Regardless of whether or not we re-parsed it, simply set the value to whatever we got back.
        String currentZoomLevel = zoomDoubleToString(GUIGlobal.zoom);
        // The spinner is set from the zoom actually applied, which may differ from the request.
        GUIGlobal.zoomSpinner.setValue(currentZoomLevel);
    }

    /**
     * Gets the previous zoom level in the array boltzmann.GUIGlobal.defZoomVals
     * @param zoomLevel the desired input value
     * @return the next smallest zoom level available in the default zoom values array.  If this value is
     * already zoomed out as much as possible, then the zoomLevel argument is simply returned as a double.
     */
    protected static double previousZoomLevel(double zoomLevel)
    {
        // Starts one below the last entry, so the maximum entry is never a fallback. The defaults
        // must be in ascending order for this to give the next smaller one.
        for(int x=GUIGlobal.defZoomVals.length-2; x>=0; x--)
            if(zoomStringToDouble(GUIGlobal.defZoomVals[x])<zoomLevel)
                return zoomStringToDouble(GUIGlobal.defZoomVals[x]);
        return zoomLevel;
    }

    /**
     * Converts a zoom level string into an actual multiplier.
     * @param zoomString the zoom level text, optionally ending in "%".
     * @return a double equal to zoomString/100, or the value 1.0 on error.
     */
    protected static double zoomStringToDouble(String zoomString)
    {
        try
        {
            // An empty string throws here, and that error gives the 1.0 result.
            if(zoomString.charAt(zoomString.length()-1) == '%')
                zoomString = zoomString.substring(0, zoomString.length()-1);
            double zoomValue = Double.parseDouble(zoomString)/100.0;
            // Negative values are clamped to 0.0.
            return zoomValue >= 0.0? zoomValue : 0.0;
        }
        catch(Exception e)
        {
            return 1.0;
        }
    }

    /**
     * Converts a zoom multiplier into its percentage string.
     * @param zoomValue the zoom multiplier.
     * @return a String equal to (zoomValue*100)%, rounded to a whole number.
     */
    protected static String zoomDoubleToString(double zoomValue)
    {
        return ""+(int)Math.round(zoomValue*100.0)+"%";
    }

    /**
     * Determines if the zoom level given is already present in the default zoom values
     * @param zoomValue the value to check
     * @return true if zoomValue is already present in GUIGlobal.defZoomVals, false otherwise
     */
    protected static boolean matchesStep(double zoomValue)
    {
        for(int x=0;x<GUIGlobal.defZoomVals.length;x++)
        {
            double current = zoomStringToDouble(GUIGlobal.defZoomVals[x]);
            // Exact double comparison. It works for values made through zoomStringToDouble because
            // both sides are parsed from the same kind of text.
            if(zoomValue == current)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reduces the zoom level from 100% in steps until the window fits within the
     * available screen space, then sizes the window for that zoom level.
     */
    protected static void initWindowSizeAndZoom()
    {
        //SET/CALCULATE SOME VALUES
        Dimension dMax = getAvailableScreenSpace();
        Dimension arenaD = GUIGlobal.arena.getSize();
        Dimension mainD = GUIGlobal.main.mainContainer.getSize();
        double zoomValue = 1.0;
        String zoomString = "100%";

        //Check to see whether or not the zoom level is automatically too large
        while(mainD.width+(GUIGlobal.xSize*zoomValue - arenaD.width) > dMax.width ||
                mainD.height+(GUIGlobal.ySize*zoomValue - arenaD.height) > dMax.height)
        {
            zoomValue-=0.01;
        }

        //Since it is too large, adjust the last zoom value available in the list
        if(zoomValue != 1.0)
        {
            zoomString = zoomDoubleToString(zoomValue);
            GUIGlobal.defZoomVals[GUIGlobal.defZoomVals.length-1] = zoomString;
        }

        //Now, simply adjust the zoom level and then readjust the size of the main window
        GUIGlobal.zoom = zoomValue;
        GUIGlobal.zoomSpinner.setValue(zoomString);
        GUIGlobal.main.mainContainer.setSize((int)Math.round(
                mainD.width+(GUIGlobal.xSize*zoomValue - arenaD.width)),
                (int)Math.round(mainD.height+(GUIGlobal.ySize*zoomValue - arenaD.height)));
    }

    /**
     * Provide a single routine to return the screen size minus the desktop taskbar
     * @return the usable screen space
     */
    private static Dimension getAvailableScreenSpace()
    {
        // The maximum window bounds already leave out taskbars and similar desktop areas.
        Rectangle r =
                GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return new Dimension(r.width, r.height);
    }
}
