/*
 * A spinner list model for zoom strings that stores each value in the normalized form produced by
 * Zoom's string and double conversions. A value that matches no zoom step is written into the last
 * slot of GUIGlobal.defZoomVals before being set. Up and down step by numeric value rather than
 * list position, skip the final list entry, and stay on the current value at either end rather
 * than returning null.
 */
package boltzmann;

import java.util.List;

import javax.swing.SpinnerListModel;

class SpinnerStepModel extends SpinnerListModel
   {
    private static final long serialVersionUID = -833137947223038390L;

    public SpinnerStepModel()
       {
        super();
       }

    public SpinnerStepModel (final List<?> values)
       {
        super (values);
       }

    public SpinnerStepModel (final Object[] values)
       {
        super (values);
       }

    @Override
    public void setValue (Object elt)
       {
        // Null and non-string values are ignored silently rather than rejected with an exception.
        if (elt == null ||
            !(elt instanceof String))
            return;

        double zoomValue = Zoom.zoomStringToDouble ((String)elt);
        // The round trip through a double normalizes whatever text was typed into the spinner.
        String zoomString = Zoom.zoomDoubleToString (zoomValue);
        
        //need to see if entered value is among those that can succesfully be stepped to
        
        if (Zoom.matchesStep (zoomValue)) //if so then all clear
           {
            super.setValue (zoomString);
            // Fired explicitly because SpinnerListModel notifies listeners only when the selected
            // position changes.
            fireStateChanged();
           }
        else //entered value not in list of valid steps, so customize it
           {
            // SpinnerListModel.setValue requires the string to be present in this model's list, or
            // it throws IllegalArgumentException.
            GUIGlobal.defZoomVals [GUIGlobal.defZoomVals.length - 1] = zoomString;
            super.setValue (zoomString);
            fireStateChanged();
           }
       }

    @Override
    public Object getNextValue()
       {
        String zoomString = (String)getValue();

        double zoomValue = Zoom.zoomStringToDouble (zoomString);
        List<String> valuesList = (List<String>)getList();
        String[] valuesArray = valuesList.toArray (new String[0]);

        // This returns the first entry, in list order, whose number is larger than the current
        // one, so the list must be ascending: with 0.5, 1 and 2 and a current value of 1, the
        // result is 2.
        for (int x = 0; x < valuesArray.length - 1; ++x)
           {
            if (Zoom.zoomStringToDouble (valuesArray[x]) > zoomValue)
                return valuesArray[x];
           }

        return zoomString;
       }

    @Override
    public Object getPreviousValue()
       {
        String zoomString = (String)getValue();

        double zoomValue = Zoom.zoomStringToDouble (zoomString);
        List<String> valuesList = (List<String>)getList();
        String[] valuesArray = valuesList.toArray (new String[0]);

        // This scans backward for the nearest smaller entry, again skipping the last one.
        for (int x = valuesArray.length - 2; x >= 0; --x)
           {
            if (Zoom.zoomStringToDouble (valuesArray[x]) < zoomValue)
                return valuesArray[x];
           }

        return zoomString;
       }
   }
