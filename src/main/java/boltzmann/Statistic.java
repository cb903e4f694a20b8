/*
 * Accumulates weighted samples of one simulation quantity into a fixed-range histogram with a
 * separate row per color, while keeping running weighted sums for the mean and spread. Add bins
 * each sample against the upper edges built by the constructor or SetLimit; ResetBins clears
 * counts and sums but keeps the edges. GetDistrib scales the combined color counts to a pixel
 * height that SetMaxBinHeight sets for all instances. The Write methods emit the bin shares as
 * comma-separated cells, with edges converted through Units by the stat index given at
 * construction.
 */
package boltzmann;

import java.text.NumberFormat;

public class Statistic
{
    /**
     * Accumulated weight per color (first index) and bin (second index); every reader here sums
     * rows 0 and 1.
     */
    protected double[][] bin;
    /**
     * Upper boundary of each bin, so bin i covers from the previous edge (or min) up to but not
     * including edge[i].
     */
    private double[] edge;
    private double min, max;
    /**
     * Index into Const.UNITS that picks the unit type used to convert edges for display.
     */
    private int statName;
    /**
     * Running sums over every added sample, binned or not: value times weight, squared value times
     * weight, and total weight.
     */
    private double ttwVal, ttwVal2, wtTot;

    /**
     * Shared by all instances; GetDistrib scales the tallest bin to this many pixels.
     */
    private static int maxBinHeight;

    public static void SetMaxBinHeight(int maxHeightInPixels)
    {
        maxBinHeight = maxHeightInPixels;
    }

    public Statistic(double min, double max, int numBins, int whichStat)
    {
        this.min = min;
        this.max = max;

        bin = new double[Const.NUMCOLORS][numBins];
        edge = new double[numBins];
        statName = whichStat;

        // Example: min 0, max 10 and 5 bins give gap 2 and edges 2, 4, 6, 8, 10.
        double gap = (max - min) / numBins;
        for (int i = 0; i < numBins; i++)
        {
            bin[0][i] = 0.0;
            bin[1][i] = 0.0;
            edge[i] = (i + 1) * gap + min;
        }
        ttwVal2 = 0.0;
        ttwVal = 0.0;
        wtTot = 0.0;
    }

    public void SetLimit(double min, double max)
    {
        this.min = min;
        this.max = max;

        // Keeps the existing bin count, rebuilds the edges for the new range and discards all
        // accumulated data, since old counts would not match the new edges.
        double gap = (max - min) / bin[0].length;
        for (int i = 0; i < bin[0].length; i++)
        {
            bin[0][i] = 0.0;
            bin[1][i] = 0.0;
            edge[i] = (i + 1) * gap + min;
        }
        ttwVal2 = 0.0;
        ttwVal = 0.0;
        wtTot = 0.0;
    }

    public void ResetBins()
    {
        for (int i = 0; i < bin[0].length; i++)
        {
            bin[0][i] = 0.0;
            bin[1][i] = 0.0;
        }
        ttwVal2 = 0.0;
        ttwVal = 0.0;
        wtTot = 0.0;
    }


    public int Add(StatElem data, int color)
    {
        // Sums are updated before the range check, so out-of-range samples still shape GetAvg and
        // GetWid.
        ttwVal += data.val * data.weight;
        ttwVal2 += data.val * data.val * data.weight;
        wtTot += data.weight;

        if (data.val >= min)
        {
            // With edges 2, 4, 6, 8, 10, a value of 3.5 lands in bin 1. Values below min return 0
            // and values at or above the last edge return the bin count; neither is added to any
            // bin.
            for (int i = 0;i < bin[0].length;i++)
            {
                if (data.val < edge[i])
                {
                    bin[color][i] += data.weight;
                    return i;
                }
            }
        }
        else
        {
            return 0;
        }
        return bin[0].length;
    }

    public int[][] GetDistrib()
    {
        int[][] normBin = new int[Const.NUMCOLORS][bin[0].length];
        // Finds the bin with the largest combined weight of both colors.
        int max = 0;
        for (int i = 1; i < bin[0].length; i++)
            if (bin[0][i] + bin[1][i] > bin[0][max] + bin[1][max])
                max = i;

        // Example: height 100 and tallest combined weight 4 give factor 25, so a weight of 1 draws
        // 25 pixels. With every bin empty the factor is infinite, the products are NaN and the int
        // casts yield 0.
        double normalize = maxBinHeight / (bin[0][max] + bin[1][max]);
        for  (int color = 0; color < Const.NUMCOLORS; color++)
        {
            for (int i = 0; i < bin[0].length; i++)
                normBin[color][i] = (int) (normalize * bin[color][i]);
        }

        return normBin;
    }

    /**
     * whichStat RMSVEL returns the weighted root mean square, RDF reads the predictor, any other
     * the weighted mean; with zero total weight the result is NaN.
     */
    public double GetAvg(int whichStat)
    {
        if (whichStat == Const.RMSVEL)
            return Math.sqrt(ttwVal2 / wtTot);
        else if (whichStat == Const.RDF)
        {
            // RDF statistic: values come from the predictor
            double max = Predictor.rdfMax(GUIGlobal.statColor);
            Predictor.avg = max;
            Predictor.wid = max;
            return Predictor.rdfMin(GUIGlobal.statColor);
        }
        return (ttwVal / wtTot);
    }

    public double GetWid(int whichStat)
    {
        if (whichStat == Const.RDF)
        {
            // RDF statistic: values come from the predictor
            double max = Predictor.rdfMax(GUIGlobal.statColor);
            Predictor.avg = max;
            Predictor.wid = max;
            return Predictor.rdfMin(GUIGlobal.statColor);
        }

        double avg = ttwVal / wtTot;
        double avg2 = ttwVal2 / wtTot;
        // Weighted standard deviation as sqrt(E[v²] − E[v]²); values 1 and 3 at weight 1 give
        // sqrt(5 − 4) = 1. Zero total weight gives NaN.
        return Math.sqrt(avg2 - avg * avg);
    }

    public double GetMin()
    {
        return min;
    }

    public double GetMax()
    {
        return max;
    }

    public int GetNumBins()
    {
        return bin[0].length;
    }

    public static int GetMaxHeight()
    {
        return maxBinHeight;
    }

    public double getTotalWeight()
    {
        return wtTot;
    }

    public String WriteHorizontalDist(String startingLine) {
        String line = startingLine;
        double total = 0;

        for (int i = 0; i < bin[0].length; i++)
            total += bin[0][i] + bin[1][i];

        // write bin weights in normalized form
        // format to 6 decimal places
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(6);
        nf.setMaximumFractionDigits(6);

        for (int i = 0; i < bin[0].length; i++) {
            // Each cell is the bin's share of the combined weight of both colors; with no weight
            // every cell is 0.
            double binVal = (total == 0.0) ? (0.0) : ((bin[0][i] + bin[1][i]) /
                    total);
            line += nf.format(binVal) + ",";
        }
        // The extra comma leaves one empty cell after the row of shares.
        line += ",";
        return line;
    }

    public String WriteHorizontalDistHeader(String startingLine) {
        String line = startingLine;
        for (int i = 0; i < bin[0].length; i++) {
            String edgeVal = "";
            // Only lower edges are written, so the header has one cell per bin and omits the last
            // bin's upper edge.
            if (i == 0)
                edgeVal += Units.toDisp(Const.UNITS[statName], min);
            else
                edgeVal += Units.toDisp(Const.UNITS[statName], edge[i - 1]);
            line += edgeVal + ",";
        }
        line += ",";
        return line;
    }

    public void WriteDistrib(String[] block, int startPos, int width)
    {
        //use commas to skip the remaining cells of the column block
        int numCommas = width - 2;
        String commas = new String();
        for (int i = 0; i < numCommas; i++)
        {
            commas += ",";
        }

        double total = 0;

        for (int i = 0; i < bin[0].length; i++)
            total += bin[0][i] + bin[1][i];

        // Walks every row from startPos to the end of block; once bins run out, later rows get
        // empty cells so all rows keep the same width.
        for (int pos = startPos, idx = 0; pos < block.length; pos++, idx++)
        {
            String edgeVal = new String();
            String binVal = new String();
            // Values use Double.toString rather than the six-digit NumberFormat of
            // WriteHorizontalDist.
            binVal += (idx < bin[0].length) ? (new Double((total == 0.0) ? (0.0) : ((bin[0][idx] + bin[1][idx]) / total)).toString()) : ("");
            if (idx == 0)
            {
                edgeVal += Units.toDisp(Const.UNITS[statName], min);
            }
            else if (idx <= bin[0].length)
            {
                //auch die Ober-GRENZE für den letzten Bin soll ausgegeben werden.
                edgeVal += Units.toDisp(Const.UNITS[statName], edge[idx - 1]);
            }
            else
                edgeVal += "";

            block[pos] += edgeVal + "," + binVal + "," + commas;
        }

    }

    /**
     * Same layout as WriteDistrib, with shares combining both color rows; only the edge column
     * differs, written in simulation units without Units conversion.
     */
    public void WriteDistrib_blue(String[] block, int startPos, int width) {
        //pad the remaining cells with commas
        int numCommas = width - 2;
        String commas = new String();
        for (int i = 0; i < numCommas; i++) {
            commas += ",";
        }

        double total = 0;

        for (int i = 0; i < bin[0].length; i++)
            total += bin[0][i] + bin[1][i];

        for (int pos = startPos, idx = 0; pos < block.length; pos++, idx++) {
            String edgeVal = new String();
            String binVal = new String();
            binVal += (idx < bin[0].length) ? (new Double((total == 0.0) ? (0.0) : ((bin[0][idx] + bin[1][idx]) / total)).toString()) : ("");
            if (idx == 0) {
                edgeVal += min;
            } else if (idx <= bin[0].length) {
                edgeVal += edge[idx - 1];
            } else
                edgeVal += "";

            block[pos] += edgeVal + "," + binVal + "," + commas;
        }

    }

}
