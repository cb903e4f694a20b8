/*
 * Records one statistic's integer name, type and color codes, its average and width, an optional
 * two-dimensional bin array, and averages per color. Both constructors set the update flag, so a
 * new object starts marked as needing an update.
 */
package boltzmann;

class StatInfo implements Cloneable
   {

    /**
     * Stays null unless bins are passed to the second constructor, which stores the caller's array
     * itself.
     */
    public int [][] bins = null;

    public int name;
    public int type;
    public int color;

    public double avg;
    public double wid;

    boolean update; //whether or not update needs to be run

    /**
     * Has one slot per color, sized by Const.NUMCOLORS.
     */
    public double [] avgByColor = new double[Const.NUMCOLORS];

    public StatInfo (int name, int type, int color)
       {
        this.name = name;
        this.type = type;
        this.color = color;
        this.wid = 0;
        this.avg = 0;

        update = true;
       }

    public StatInfo (int [][] binList, double statAvgs, double statWids,
            int whichStat, int whichType, int whichColor)
       {
        this.bins = binList;
        this.avg = statAvgs;
        this.wid = statWids;
        this.name = whichStat;
        this.type = whichType;
        this.color = whichColor;

        update = true;
       }

    public Object clone() throws java.lang.CloneNotSupportedException
       {
        StatInfo copy = null;

        copy = (StatInfo)super.clone();

        if (this.bins != null)
            copy.bins = this.bins.clone();

        return copy;
       }
   }
