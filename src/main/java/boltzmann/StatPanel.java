/*
 * Draws one of three statistics views for the current queue element on each repaint: a step plot
 * of red and blue particle counts over time, a histogram of the selected statistic's bins with the
 * predictor image and average and width markers over it, or a scrolling trace of how far the
 * measured value sits from the predicted one. Every paint records new samples and then draws them,
 * so the repaint rate sets the sample rate. This applies to both the circular history buffer and,
 * in reaction mode, the sliding particle-count buffer. Resizing recomputes GUIGlobal.statHeight
 * and rebuilds Predictor.img at the plot size before asking Predictor to redraw the active
 * statistic.
 */
package boltzmann;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/** Panel for displaying running statistics for queue */
 class StatPanel extends JPanel implements ComponentListener {

     private static final long serialVersionUID = 6396757474998742781L;
     /**
      * Left, right and bottom margin of the histogram plot in pixels.
      */
     private final static int edge = 22;
     /**
      * Top margin shared by the histogram and particle plots.
      */
     private final static int topEdge = 15;
     private final static int bottomBuffer = 15;
     /**
      * hPos is the next write slot in the circular history; curStat and curMode start at -1 so the
      * first paint with a queue element always refills the history.
      */
     private int hPos = 0, curStat = -1, curMode = -1;
     /**
      * One y pixel per paint, sized once from the preferred width (200/2 = 100 slots) and never
      * resized.
      */
     private int[] history;
     /**
      * Row 0 holds total red counts and row 1 total blue counts; the length is (200-40)/2.2 =
      * 72.7, truncated to 72 samples.
      */
     private int[][] particleHistory;
     /**
      * Number of filled samples in particleHistory, which is also the next write slot.
      */
     private int particleHistoryIndex = 0;
     /**
      * Leftward scroll offset of the time-axis ticks, kept between paints and wrapped modulo the
      * tick spacing.
      */
     private double tickX = 0;

     public StatPanel() {
         setBackground(Color.WHITE);
         setBorder(BorderFactory.createBevelBorder (BevelBorder.LOWERED));
         setPreferredSize(new Dimension(200,190));
         setFont(new Font("Arial",Font.PLAIN,10));
         // Uses the preferred height before layout: 190-22-15-15-4 = 134 pixels; componentResized
         // replaces it with the real height.
         GUIGlobal.statHeight = getPreferredSize().height-edge-topEdge-bottomBuffer-4;
         history = new int[getPreferredSize().width/2];
         particleHistory = new int[2][(int) ((getPreferredSize().width -40)/2.2)];
         addComponentListener(this);
     }

     @Override
     public void componentHidden (ComponentEvent e) {}
     public void componentShown (ComponentEvent e) {}
     public void componentMoved (ComponentEvent e) {}
     @Override
     public void componentResized (ComponentEvent e) {
         // Same formula as the constructor, applied to the actual size.
         GUIGlobal.statHeight = getSize().height - edge-topEdge-bottomBuffer-4;
         // A BufferedImage needs a positive height, so tiny panels skip rebuilding the image.
         if (GUIGlobal.statHeight > 0) {
             // The image width leaves out both margins and 6 more pixels; it is later drawn at
             // (edge+2, topEdge+2).
             Predictor.img =  new BufferedImage(getSize().width-edge-edge-6, GUIGlobal.statHeight, BufferedImage.TYPE_INT_ARGB);
             // A negative statName means no statistic is selected, so there is nothing to predict
             // into the new image.
             if (GUIGlobal.statName >= 0) {
                 Predictor.setActiveStat(GUIGlobal.statName, GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName], GUIGlobal.maxStat[GUIGlobal.statColor][GUIGlobal.statName]);
             }
         }
     }

     /**
      * Paints the statistics: the particle history, the histogram bins with the predicted distribution,
      * or the history of the selected statistic
      */
     @Override
     public void paintComponent(Graphics g) {
         // Brackets the paint with trace lines when thread debugging is on.
         if ((GUIGlobal.debugThreads)) { System.out.println("PAINT STAT PANEL------------"); }
         // Any exception during painting goes to Main.reportError instead of escaping the Swing
         // paint call.
         try {
             super.paintComponent(g);
             FontMetrics fm = g.getFontMetrics();
             Dimension size = getSize();

             QElement qElement = GUIGlobal.getQElement();
             if (qElement != null) {
                 // When the statistic or mode changes, the old samples measure a different
                 // quantity, so the trace is flattened to the centre line.
                 if ((GUIGlobal.statName != curStat) || (GUIGlobal.statMode != curMode)) {
                     Arrays.fill(history,size.height/2);  // reseting stat history if stat was changed
                     curStat = GUIGlobal.statName;
                     curMode = GUIGlobal.statMode;
                 }

                 // Maps the deviation from the prediction to pixels, negated because screen y
                 // grows downward; a deviation of half of Predictor.wid with height 190 gives -47
                 // + 95 = 48, the upper dashed line. The pressure modes scale by the predicted
                 // pressure instead. Any other mode leaves hPos unchanged.
                 if (GUIGlobal.statMode == GUIGlobal.NORMAL)  // wid mode
                     history[hPos++] = (int) (-(Units.toDisp(GUIGlobal.statUnit, qElement.stat.avg) - Predictor.avg)/(2*Predictor.wid)*size.height) + size.height/2;
                 else if (GUIGlobal.statMode == GUIGlobal.LEFT)  // press left mode
                     history[hPos++] = (int) (-(Units.toDisp(Units.PRESSURE, qElement.lPress) - Predictor.lPress)/(2*Predictor.lPress)*size.height) + size.height/2;
                 else if (GUIGlobal.statMode == GUIGlobal.RIGHT)   // press right mode
                     history[hPos++] = (int) (-(Units.toDisp(Units.PRESSURE, qElement.rPress) - Predictor.rPress)/(2*Predictor.rPress)*size.height) + size.height/2;

                 // Wraps the circular write position.
                 if (hPos >= history.length)
                     hPos = 0;

                 // Counts particles on both sides and stores the red and blue totals.
                 if (GUIGlobal.reactionMode) {
                     GUIGlobal.countParticles();
                     particleHistory[0][particleHistoryIndex] = GUIGlobal.lRedNum + GUIGlobal.rRedNum;
                     particleHistory[1][particleHistoryIndex] = GUIGlobal.lBlueNum + GUIGlobal.rBlueNum;
                     particleHistoryIndex++;
                     // A full buffer is shifted left by one, dropping the oldest sample and
                     // leaving the last slot zero. The index steps back to length-1, so every
                     // later paint overwrites the last slot and the plot scrolls.
                     if (particleHistoryIndex >= particleHistory[0].length) {
                         int[][] newParticleHistory = new int[2][particleHistory[0].length];
                         for (int i = 1; i < particleHistory[0].length; i++) {
                             newParticleHistory[0][i - 1] = particleHistory[0][i];
                             newParticleHistory[1][i - 1] = particleHistory[1][i];
                         }
                         particleHistory = newParticleHistory;
                         particleHistoryIndex--;
                     }
                 }
             }

             // Particle-count plot.
             if (GUIGlobal.plottingParticleHistory) {
                 // The y scale tops out at the current total particle count, not at the largest
                 // value in the history.
                 int numParticles = GUIGlobal.redNum + GUIGlobal.blueNum;
                 String str = String.valueOf(numParticles);
                 int stringWidth = SwingUtilities.computeStringWidth(fm, str);

                 int leftBuffer = 15;
                 int topLimit = topEdge;
                 int bottomLimit = size.height - bottomBuffer;
                 // The plot starts right of the widest label, the total count.
                 int leftLimit = leftBuffer + stringWidth;
                 int rightLimit = size.width;


                 // Spacing uses the full buffer length, so the trace only reaches the right edge
                 // once the buffer is full.
                 double pixelsPerHist = (double) (rightLimit - leftLimit) / particleHistory[0].length;
                 g.drawString(str, leftLimit - stringWidth - 9, topLimit + 4);
                 g.drawLine(leftLimit - 7, topLimit, leftLimit - 3, topLimit); //top tick

                 // Labels on the y axis must be at least a quarter of the plot height apart.
                 int minPixels = (bottomLimit - topLimit) / 4;
                 int divisor = 1;
                 // This picks the smallest divisor for which the y labels fit at least minPixels
                 // apart. For example, with a plot height of 160, minPixels is 40; for 10
                 // particles, divisor 2 gives 5*40=200 > 160, and divisor 3 gives 3*40=120, so the
                 // scale has 10/3 = 3 steps.
                 for (divisor = 1; (numParticles / divisor) * minPixels > (bottomLimit - topLimit); divisor++) ;
                 int totalSteps = numParticles / divisor;  // total steps on scale
                 for (int position = 1; position < totalSteps; position++) { //intermediate values and ticks
                     double currentRatio = (double) (position) / totalSteps;
                     // Each label is rounded to the nearest integer and its tick is placed at that
                     // rounded value. With 10 particles and 3 steps, position 1 gives 3.33+0.5 and
                     // so 3, and position 2 gives 7.17 and so 7.
                     int currentNumber = (int) (currentRatio * numParticles + .5);
                     int yPosition = bottomLimit - (int) (((double) (currentNumber) / numParticles) * (bottomLimit - topLimit));
                     g.drawLine(leftLimit - 6, yPosition, leftLimit - 4, yPosition);
                     String label = String.valueOf(currentNumber);
                     int labelWidth = SwingUtilities.computeStringWidth(fm, label);
                     g.drawString(label, leftLimit - labelWidth - 9, yPosition + 4);

                 }
                 stringWidth = SwingUtilities.computeStringWidth(fm, "0");
                 g.drawString("0", leftLimit - stringWidth - 9, bottomLimit + 4);
                 g.drawLine(leftLimit - 7, bottomLimit, leftLimit - 3, bottomLimit); //bottom tick
                 // The y axis sits 5 pixels left of the plot, between the end ticks drawn at -7 to
                 // -3.
                 g.drawLine(leftLimit - 5, topLimit, leftLimit - 5, bottomLimit);  // y axis (number particles)
                 g.drawLine(leftLimit, bottomLimit, rightLimit, bottomLimit);   // x axis (time steps)

                 //print tick marks and numbers on the x axis
                 int numTicks = 3; // total ticks on x axis
                 // Integer spacing between the three time-axis ticks.
                 int pixelsPerTick = (rightLimit - leftLimit) / numTicks;  // number of pixles between ticks

                 // Once the buffer is full, each paint shifts the data one sample left, so the
                 // ticks move by pixelsPerHist with it. Before that they stay fixed at offset 0.
                 if (particleHistoryIndex >= particleHistory[0].length - 1) {
                     tickX += pixelsPerHist;
                     if (tickX >= pixelsPerTick)
                         tickX -= pixelsPerTick;
                 } else
                     tickX = 0;

                 int tempTickX = leftLimit + pixelsPerTick - (int)tickX;
                 DecimalFormat twoPlaces = new DecimalFormat("0.00");
                 // Every tick carries the same label, the physics time step in picoseconds with
                 // two decimals.
                 String timeStepLabel = twoPlaces.format(GUIGlobal.physics.GetTimeStep()) + "ps";
                 int halfLabelWidth = SwingUtilities.computeStringWidth(fm, timeStepLabel) / 2;
                 // Labels sit midway between a tick and the one before it; a label that would
                 // reach the y axis moves one interval right.
                 int tempLabelX = tempTickX - (pixelsPerTick / 2) - halfLabelWidth;
                 if (tempLabelX <= leftLimit)
                     tempLabelX += pixelsPerTick;

                 for (int i = 0; i < numTicks; i++) {  // draw first ticks and labels at spacing
                     g.drawLine(tempTickX, bottomLimit, tempTickX, bottomLimit + 5);
                     g.drawString(timeStepLabel, tempLabelX, bottomLimit + 10);
                     tempTickX += pixelsPerTick;
                     tempLabelX += pixelsPerTick;
                 }

                 // Two points per sample draw a step: a flat segment from sample i to i+1 at that
                 // sample's height.
                 int numberOfPoints = particleHistoryIndex * 2;
                 int[][] xCoords = new int[2][numberOfPoints];
                 int[][] yCoords = new int[2][numberOfPoints];
                 // setting xpoints and ypoints
                 for (int i = 0; i < particleHistoryIndex; i++) {
                     xCoords[0][2 * i] = xCoords[1][2 * i] = leftLimit + (int) (i*pixelsPerHist);
                     // Heights are the fraction of the total count, scaled to the plot height.
                     yCoords[0][2 * i] = bottomLimit - (int) (( (double)(particleHistory[0][i])  / numParticles) * (bottomLimit - topLimit));
                     yCoords[1][2 * i] = bottomLimit - (int) (( (double)(particleHistory[1][i])  / numParticles) * (bottomLimit - topLimit));
                     xCoords[0][2 * i + 1] = xCoords[1][2 * i + 1] = leftLimit + (int) ((i + 1)*pixelsPerHist);
                     yCoords[0][2 * i + 1] = yCoords[0][2 * i];
                     yCoords[1][2 * i + 1] = yCoords[1][2 * i];
                 }

                 // A statColor of BOTH draws both species.
                 if ((GUIGlobal.statColor == Const.RED) || (GUIGlobal.statColor == Const.BOTH) ) {
                     g.setColor(Color.RED);
                     g.drawPolyline(xCoords[0], yCoords[0], numberOfPoints);
                 }
                 if ((GUIGlobal.statColor == Const.BLUE) || (GUIGlobal.statColor == Const.BOTH)) {
                     g.setColor(Color.BLUE);
                     g.drawPolyline(xCoords[1], yCoords[1], numberOfPoints);
                 }

             }
             else if ((GUIGlobal.statName >= 0) && (!GUIGlobal.hisBox.isSelected())) {
                 // Histogram view, used when a statistic is selected and the histogram box is not
                 // ticked.
                 g.setColor(Color.BLACK);
                 g.drawLine(edge,size.height-edge-topEdge,size.width-edge,size.height-edge-topEdge);
                 g.drawLine(edge,topEdge,edge,size.height-edge-topEdge);

                 // Range of the statistic in internal units, for the current colour.
                 double dStat = (GUIGlobal.maxStat[GUIGlobal.statColor][GUIGlobal.statName] - GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName]);
                 int width = size.width-2*edge-4;
                 // Five ticks at quarters of the axis; odd ticks drop 10 pixels lower so their
                 // labels do not collide with their neighbours.
                 for (int i=0; i < 5; i++) {
                     int x = edge+i*width/4;
                     double value = i*dStat/4;
                     int fall = i%2 == 1 ? 10:0;
                     g.drawLine(x,size.height-edge-topEdge-1,x,size.height-edge-topEdge+2+fall);
                     String str;
                     // The end labels come from Predictor.roundValues on the displayed min and
                     // max; inner labels convert min plus the quarter offset.
                     if ((i==0) || (i==4)) {  // rounding values on ends
                         double[] minAndMax = Predictor.roundValues(Units.toDisp(GUIGlobal.statUnit,GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName]),
                                 Units.toDisp(GUIGlobal.statUnit,GUIGlobal.maxStat[GUIGlobal.statColor][GUIGlobal.statName]));
                         if (i==0)
                             str = GUIGlobal.format(minAndMax[0],5);
                         else
                             str = GUIGlobal.format(minAndMax[1],5);
                     } else
                         str = GUIGlobal.format(Units.toDisp(GUIGlobal.statUnit, GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName] + value),5);
                     // Centres the label on its tick; its baseline works out to size.height-edge
                     // plus the drop.
                     g.drawString(str,x-SwingUtilities.computeStringWidth(fm,str)/2,
                             size.height-edge-topEdge+topEdge + fall);
                 }

                 if (qElement != null && qElement.stat != null && qElement.stat.bins != null) {
                     int[][] bins = qElement.stat.bins;
                     // On equal masses, colour BLUE counts as the heavy one.
                     int heavyColor = (GUIGlobal.mass[Const.RED] > GUIGlobal.mass[Const.BLUE]) ? Const.RED : Const.BLUE;
                     // The other colour index, treating the two colours as 0 and 1.
                     int lightColor = 1 - heavyColor;
                     float hue;
                     // Integer bar width per bin; bar positions use the narrower axis width, so
                     // bars stay within the axis.
                     int wid = (size.width - edge - edge) / bins[0].length;
                     for (int i = 0; i < bins[0].length; i++) {
                         // In rainbow mode each bin is one bar of the combined count, with its hue
                         // taken from the bin index.
                         if (GUIGlobal.statName == GUIGlobal.rainbowMode) {  // rainbow mode
                             hue = GUIGlobal.getHue(i, bins[0].length);
                             g.setColor(Color.getHSBColor(hue, 1, 1));
                             g.fillRect((int) (edge + ((double) i / bins[0].length) * width + 2), size.height - edge - topEdge - bins[0][i] - bins[1][i] - 2, wid - 2, bins[0][i] + bins[1][i]);
                         } else {  // color mode
                             if (lightColor == Const.RED)
                                 g.setColor(new Color(255, 0, 0));
                             else
                                 g.setColor(new Color(0, 0, 255));
                             // Bin counts are used directly as pixel heights; the light colour is
                             // drawn at the bottom and the heavy colour stacked on top of it.
                             if (bins[lightColor][i] > 0)
                                 g.fillRect((int) (edge + ((double) i / bins[0].length) * width + 2), size.height - edge - topEdge - bins[lightColor][i] - 2, wid - 2, bins[lightColor][i]);

                             if (heavyColor == Const.RED)
                                 g.setColor(new Color(255, 0, 0));
                             else
                                 g.setColor(new Color(0, 0, 255));
                             if (bins[heavyColor][i] > 0)
                                 g.fillRect((int) (edge + ((double) i / bins[0].length) * width + 2), size.height - edge - topEdge - bins[lightColor][i] - bins[heavyColor][i] - 2, wid - 2, bins[heavyColor][i]);
                         }
                     }
                 }

                 // RDF has no predicted curve, so its histogram shows without the predictor image.
                 if (GUIGlobal.statName != Const.RDF)  // no predictor image for stat RDF
                    g.drawImage(Predictor.img, edge + 2, topEdge + 2, this);


                 // Translucent green (alpha 150) for the average and width markers.
                 g.setColor(new Color(43,168,0,150));
                 if ((qElement != null) && (GUIGlobal.statName != Const.RDF)) {
                     double dValue = (GUIGlobal.maxStat[GUIGlobal.statColor][GUIGlobal.statName] - GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName]);
                     // Places avg and avg ± wid on the same x scale as the axis ticks, offset 2
                     // pixels into the plot.
                     int xAvg = (int) (((qElement.stat.avg - GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName]) / dValue * (size.width - edge - edge - 4)) + edge + 2);
                     int xLWid = (int) (((qElement.stat.avg - GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName] - qElement.stat.wid) / dValue * (size.width - edge - edge - 4)) + edge + 2);
                     int xRWid = (int) (((qElement.stat.avg - GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName] + qElement.stat.wid) / dValue * (size.width - edge - edge - 4)) + edge + 2);

                     // Marker heights come from Predictor; a zero or negative height means that
                     // marker is not drawn.
                     if (Predictor.avgHeight > 0)
                        g.drawRect(xAvg, (int) (size.height - edge - topEdge - 2 - Predictor.avgHeight), 1, (int) Predictor.avgHeight);
                     if (Predictor.lWidHeight > 0)
                        g.drawRect(xLWid, (int) (size.height - edge - topEdge - 2 - Predictor.lWidHeight), 1, (int) Predictor.lWidHeight);
                     if (Predictor.rWidHeight > 0)
                        g.drawRect(xRWid, (int) (size.height - edge - topEdge - 2 - Predictor.rWidHeight), 1, (int) Predictor.rWidHeight);

                     //display activation energy location
                     if ((GUIGlobal.statName == Const.KE) && (GUIGlobal.plotActivationEnergy)) {
                         // Maps the redToBlue value onto the kinetic-energy axis and draws a
                         // full-height green line there, restoring the marker colour afterwards.
                         int xActivationEnergy = (int) (((GUIGlobal.redToBlue - GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName]) / dValue * (size.width - edge - edge - 4)) + edge + 2);
                         Color oldColor = g.getColor();
                         g.setColor(new Color(0, 255, 0));
                         g.drawRect(xActivationEnergy,topEdge, 1, size.height - edge - topEdge - topEdge - 2);
                         g.setColor(oldColor);
                     }

                 }
             }
             else {    // statistics history displaying
                 // Deviation view: the red centre line is the predicted value, and the dashed
                 // lines at quarter and three-quarter height mark half a width (or half the
                 // predicted pressure).
                 g.setColor(Color.RED);
                 g.drawLine(0,size.height/2,size.width,size.height/2);
                 ((Graphics2D)g).setStroke(new BasicStroke (1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[] {7,3}, 0));
                 g.drawLine(0,size.height/4,size.width,size.height/4);
                 g.drawLine(0,3*size.height/4,size.width,3*size.height/4);
                 ((Graphics2D)g).setStroke(new BasicStroke (1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
                 g.setColor(Color.BLACK);
                 g.setFont(new Font("Times New Roman", Font.PLAIN, 20));
                 g.drawString("\u00BD\u03C3",size.width/2-8,size.height/4-2);
                 g.drawString("\u00BD\u03C3",size.width/2-8,3*size.height/4-2);

                 // The circular buffer is drawn oldest first, from hPos to the end and then from 0
                 // to hPos-1, so the newest sample ends up at the right edge.
                 int pos = hPos, startPos = hPos;
                 double pixelsPerHist = (double)size.width/history.length;
                 // hPos is always below the length after wrapping, so this first piece has at
                 // least one point.
                 int[] xpos = new int[history.length-pos];
                 int[] ypos = new int[history.length-pos];
                 int xCount = 0;
                 for (int i=0; i < xpos.length; i++) {
                     xpos[i] = (int)(xCount++ *pixelsPerHist);
                     ypos[i] = history[pos];
                     pos++;
                 }

                 g.drawPolyline(xpos,ypos,xpos.length);
                 pos = 0;
                 // The second polyline starts at the last point of the first so the two pieces
                 // join without a gap.
                 int oldX = xpos[xpos.length-1], oldY = ypos[ypos.length-1];
                 // Holds the join point plus samples 0 to startPos-1; when hPos is 0 it is a
                 // single point.
                 xpos = new int[startPos+1];
                 ypos = new int[startPos+1];
                 xpos[0] = oldX; ypos[0] = oldY;
                 for (int i=1; i < xpos.length; i++) {
                     xpos[i] = (int)(xCount++ *pixelsPerHist);
                     ypos[i] = history[pos];
                     pos++;
                 }
                 g.drawPolyline(xpos,ypos,xpos.length);
             }
         }
         catch (Exception e) { Main.reportError("Error drawing statisics", e); }
         if ((GUIGlobal.debugThreads)) { System.out.println("----------END PAINT STAT PANEL------------"); }
     }

     /**
      * Restarts the particle plot with the current red and blue totals in slot 0, so the next
      * paint appends at slot 1. Older values beyond the index stay in the array but are not drawn.
      */
     public void resetParticleHistory() {
         particleHistoryIndex = 0;
         particleHistory[0][particleHistoryIndex] = GUIGlobal.redNum;
         particleHistory[1][particleHistoryIndex] = GUIGlobal.blueNum;
         particleHistoryIndex = 1;
     }

}
