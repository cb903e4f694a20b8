/*
 * Holds, in static fields, the state shared by the Swing controls, the physics engine, the
 * predictor and the worker threads, along with helpers that convert between temperature and
 * kinetic energy and that format numbers for display. The per-colour arrays mass, temp, rad,
 * minStat and maxStat are indexed by Const.RED, Const.BLUE and Const.BOTH, and statColor picks
 * which slot the mass, radius and temperature spinners show. setPartCount and setStatColor push
 * changes into physics and Predictor, then reload the spinners from those slots. Widget fields
 * stay null until the GUI assigns them, so methods that touch widgets need the GUI built first.
 * resetStaticVars puts every field back to its declared starting value.
 */
package boltzmann;

import boltzmann.gui.AdvancedPanel;
import boltzmann.gui.OutputFileDialog;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * 
 * Handles all Java Global Variables.
 * 
 * @see Main
 * 
 */
public class GUIGlobal {

	public static final boolean student = false;

	public static final double speedMult = 6.391731416;

	/**
	 * The result scales linearly with both temperature and dimension, so 300 in two dimensions
	 * gives twice the value of 150.
	 */
	public static double tempToKE(double temp) {
		return temp * dimension * Units.BOLTZ / 3.3210777199999996e-21;
	}

	/**
	 * setPartCount uses this to turn a summed kinetic energy, in display units, into an average
	 * temperature over n particles.
	 */
	public static double totalKEToTemp(double KEtot, int n) {
		if (n == 0)
			return 0;
		// Equals KEToTemp(KEtot) / n, because Units.BOLTZ / Units.AMU is about 8314.47. An
		// n of 0 returns 0 instead of dividing by zero.
		return 2E06 * KEtot * Units.AMU / (dimension * Units.BOLTZ * n);
	}

	/**
	 * Example: a KEtot of 8314.47 with dimension 2 gives 2E06 * 8314.47 / (8314.47 * 2) = 1E06.
	 */
	public static double KEToTemp(double KEtot) {
		return 2E06 * KEtot / (8314.47 * dimension);
	}

	/**
	 * @return A hue between 0 and 0.7, decreasing as i approaches limit.
	 */
	public static float getHue(int i, int limit) {
		// The fraction of the way still left to limit: i = 0 gives 1 and i = limit gives 0; with
		// limit 10 and i 5 it is 0.5, so the hue is 0.35.
		float percent = (float) (limit - i) / limit;
		// Values of i above limit or below 0 would push percent outside 0..1, so it is clamped to
		// keep the hue within 0..0.7.
		if (percent < 0)
			percent = 0;
		if (percent > 1)
			percent = 1;
		return 0.7f * percent;
	}

	public static String format(double num, int prec) {
		// Uses default-locale DecimalFormat patterns, so the decimal separator follows the
		// platform locale.
		return format(num, prec, true);
	}

	/**
	 * Formats a number to the given precision, using scientific notation when
	 * the exponent is above 3 or below -2.
	 */
	public static synchronized String format(double num, int prec,
			boolean useDefault) {
		// The method is synchronised on the class, so calls do not overlap in their use of the
		// shared numFormat. NaN and infinite inputs are formatted as 0.
		try {
			if (Double.isNaN(num) || Double.isInfinite(num))
				num = 0;
			String formatString = "";
			formatString += "0.";
			// This builds a scientific pattern with prec significant digits; prec 3 gives
			// "0.00E0", so 12345.678 becomes "1.23E4".
			for (int i = 0; i < prec - 1; i++)
				formatString += "0";
			formatString += "E0";
			DecimalFormat ldf = new DecimalFormat(formatString);
			String sciNot = ldf.format(num);
			// Only the exponent text after "E" is parsed here. For "1.23E4" the exponent is 4,
			// which is above 3, so that string is returned unchanged.
			int exp = numFormat.parse(
					sciNot.substring(sciNot.indexOf("E") + 1)).intValue();
			if (exp > 3 || exp < -2)
				return sciNot;
			// The rounded scientific string is parsed back, so the fixed-point output keeps only
			// prec significant digits: "1.23E1" becomes 12.3.
			double parsed = numFormat.parse(sciNot).doubleValue();
			// This counts the digits before the point once any minus sign is removed. For 12.3 the
			// count is 2, so the pattern becomes "0.0" and the output is "12.3".
			int leftDigits = ("" + parsed).replaceAll("-", "").indexOf(".");
			if (leftDigits < prec && leftDigits >= 0) {
				formatString = "0.";
				// For values below 1 the leading "0" counts as a digit, so one extra zero is
				// added. For 0.0456 with prec 3 the pattern is "0.000", which gives "0.046".
				if (leftDigits == 1 && parsed < 1)
					formatString += "0";
				for (int i = 0; i < prec - leftDigits; i++)
					formatString += "0";
			} else
				formatString = "0";
			NumberFormat nf;
			if (useDefault) {
				nf = new DecimalFormat(formatString);
			} else {
				// The non-default path always uses Locale.US, so the output has a "." separator
				// and no grouping, whatever the platform locale is.
				nf = NumberFormat.getNumberInstance(Locale.US);
				// The pattern "0" has no point and no fraction digits.
				int fractionDigits = formatString.indexOf(".") < 0 ? 0
						: formatString.length() - formatString.indexOf(".") - 1;
				nf.setMaximumFractionDigits(fractionDigits);
				nf.setMinimumFractionDigits(fractionDigits);
				nf.setGroupingUsed(false);
			}
			return nf.format(parsed);
		} catch (NumberFormatException e) {
			// Parse failures of this kind give "0". Any other exception is reported through
			// Main.reportError, and the text "Error" is shown in place of the number.
			return "0";
		} catch (Exception e) {
			Main.reportError(null, e);
			return "Error";
		}
	}

	/**
	 * Returns the count that setPartCount last read back from particleSpinner.
	 */
	public static int partCount() {
		return partCount;
	}

	/**
	 * The getter and setter are both synchronised on the class, so threads see a consistent
	 * qElement.
	 */
	public static synchronized QElement getQElement() {
		return qElement;
	}

	public static synchronized void setQElement(QElement qelement) {
		qElement = qelement;
	}

	/**
	 * Commits the edited values of the mass, temperature and radius spinners,
	 * reporting any invalid value.
	 */
	public static void commitAll() {
		// Each spinner is committed in its own try block, so a bad mass still lets temperature and
		// radius commit. A failed spinner keeps its last committed value, and getValue returns
		// that value.
		try {
			massSpinner.commitEdit();
		} catch (Exception e) {
			Main.reportError("Invalid value", new Exception(
					"Invalid value while trying to commit mass"));
		}
		try {
			tempSpinner.commitEdit();
		} catch (Exception e) {
			// The raw editor text is put into the error message, so the user can see what was
			// rejected.
			String text = "";
			JComponent editor = tempSpinner.getEditor();
			if (editor instanceof JSpinner.DefaultEditor) {
				text = ((JSpinner.DefaultEditor) editor).getTextField()
						.getText();
			}
			Main.reportError("Invalid value " + text, new Exception(
					"Invalid value while trying to commit temperature: "
							+ text));
		}
		try {
			radSpinner.commitEdit();
		} catch (Exception e) {
			Main.reportError("Invalid value", new Exception(
					"Invalid value while trying to commit 'rad'"));
		}
	}

	public static boolean demonMode = false;

	public static boolean pistonActivated = false;
	public static int pistonMode = Const.ISOTHERMAL;

	/**
	 * -1 means not active, other numbers refer to various modes that 'colour'
	 * the particles differently (Boltzmann particles only).
	 */
	public static int rainbowMode = -1;

	/**
	 * Whether the simulation plot limits should change in reponse to the
	 * currently-selected statistic (used e.g. to stop demon mode changing
	 * plotting limits).
	 */
	public static boolean allowPlotLimitsChange = true;

	/**
	 * Main object.
	 */
	public static Main main;

	/**
	 * A list of important objects for redrawing simulation, calculating
	 * particle dynamics, and moving to the next simulation frame. Entries can
	 * be null.
	 */
	public static GLPanel arena;
	/**
	 * The reference to the physics engine. countParticles and setPartCount check it for null
	 * before using it as a lock or reading its energies.
	 */
	public static Physics physics;
	public static AnimThread animThread;
	public static UpdateThread updateThread;

	public static JPanel wallButtonPanel, statLabelPanel, statMinMaxPanel,
			statConfigPanel, partLeftRightPanel, zoomPanel, normalStatReadouts;
	public static CollapsiblePanel particlePanel;
	public static CollapsiblePanel statisticsWholePanel;
	public static AdvancedPanel advancedPanel;
	public static CollapsiblePanel optionsPanel;

	// Dual particle statistics:
	public static JTextField txtFldRedAverageStatistic,
			txtFldRedPredictedStatistic, txtFldBlueAverageStatistic,
			txtFldBluePredictedStatistic;
	public static JLabel lblDualPartPredStatUnits;
	public static JLabel lblDualPartAvgStatUnits;

	// Dual particle pressure output:
	public static JPanel dualPartPressurePanel;
	public static JTextField txtFldRedPredPressure, txtFldRedAvgPressure,
			txtFldBluePredPressure, txtFldBlueAvgPressure;

	public static CollapsiblePanel dualParticlePanel;

	// All the property fields for the dual particle panel
	public static JPanel dualPartStats; // Whole particle mix panel
	public static JSpinner spinnerRedParticleSpinner,
			spinnerBlueParticleSpinner;
	public static JSpinner spinnerRedRadiusSpinner, spinnerBlueRadiusSpinner;
	public static JSpinner spinnerRedMassSpinner, spinnerBlueMassSpinner;
	// Temperatures are stored in the GUIGlobal.temp[] array

	public static JPanel dualParticleTempLine;
	public static JPanel totalPredPressureLine, totalAvgPressureLine;

	// Arena size controls:
	public static JTextField arenaSizeField;
	public static JButton btnUpdateArenaSize;

	private static QElement qElement;

	// Buttons on the statistics panel
	public static JToggleButton bothButton, redButton, blueButton; 

	// Buttons on the options panel
	public static JToggleButton periodicButton, noDivideButton, divideButton,
			holeButton, pistonButton;

	// Animation controls:
	public static JButton startButton, nextFrameButton;
	public static JButton pauseButton;
	static JButton timeReverseButton = null;
	/**
	 * Read only through isTimeReversed. It changes only through setTimeReversed and
	 * resetStaticVars.
	 */
	private static boolean timeReversed;

	/**
	 * @return True if the simulation time is currently running backwards.
	 */
	public static boolean isTimeReversed() {
		return timeReversed;
	}

	public static void setTimeReversed(boolean value) {
		// The flag is stored even when no button exists. The icon shows the direction that the
		// next press would switch to, and it loads through main's class, so main must be set once
		// the button exists.
		timeReversed = value;
		if (value && timeReverseButton != null) {
			// We are set to go backwards: set the icon to forwards.
			timeReverseButton.setIcon(new ImageIcon(main.getClass()
					.getResource(defResourceDir + "TimeForward24.gif")));
		} else if (timeReverseButton != null)
			// We are set to go forwards: set the icon to backwards.
			timeReverseButton.setIcon(new ImageIcon(main.getClass()
					.getResource(defResourceDir + "TimeReverse24.gif")));
	}

	// Statistics panel:
	public static StatPanel statPanel;

	// Piston controls:
	public static CollapsiblePanel pistonControlPanel;
	public static JSlider pistonSlider;
	public static JPopupMenu pistonPopup;
	public static JMenuItem pistonPopupLabel;
	public static JButton movePiston;

	/**
	 * The statistic selection box/dropdown menu.
	 */
	public static JComboBox statCombo;

	/**
	 * If true, uses a custom ComboBoxModel for the statCombo dropdown menu that
	 * disables some entries based on the current number of dimensions.
	 */
	public static final boolean useNewComboBoxModel = true;

	// One-particle gas statistics:
	public static JLabel predictedLabel, averageLabel;
	public static JTextField minStatField, maxStatField, predictedField,
			averageField, timeField, leftNumField, rightNumField,
			temperatureField;
	public static JCheckBox cumBox, widBox, hisBox;
	public static JSpinner particleSpinner, radSpinner, massSpinner,
			speedSpinner, zoomSpinner;
	/**
	 * Other classes reach this spinner through getTemperatureSpinner, refreshTemperatureSpinner
	 * and readTemperatureSpinner.
	 */
	protected static JSpinner tempSpinner;

	public static JRadioButton isothermalRadio, adiabaticRadio;

	/**
	 * A one-decimal pattern; resetStaticVars replaces it with a new instance.
	 */
	public static DecimalFormat df = new DecimalFormat("0.0");
	public static JLabel radLabel, tempLabel, massLabel, avgUnitLabel,
			predUnitLabel, statUnitLabel, pistonStatusLabel,
			thermostatStatusLabel;
	public static CollapsiblePanel pressurePanel;
	public static JPanel leftPressurePanel, rightPressurePanel;
	public static JLabel pressureLabel;
	public static JRadioButton idealRadio, realRadio;
	public static JTextField lPressField, rPressField, lAvgPressField,
			rAvgPressField;
	public static Color red, blue, bg, divColor, left3DColor, right3DColor,
			top3DColor, bottom3DColor, front3DColor, back3DColor, pistonColor;

	/**
	 * These are the possible values of statMode.
	 */
	public static final int NORMAL = 0, LEFT = 1, RIGHT = 2;

	public static OutputFileDialog ofDialog;

	// GUI options for output files.
	public static int outputFrequencyUnits = 0;
	public static boolean writeCumulativeDistribution = true;

	/**
	 * Used only by format to parse its own scientific output back into numbers. It is built once
	 * when the class loads.
	 */
	private static NumberFormat numFormat = getNumberFormat();

	/**
	 * Returns the default-locale number format with grouping disabled.
	 */
	public static NumberFormat getNumberFormat() {
		// Each call returns a new instance, so a caller may change its settings without affecting
		// other callers.
		NumberFormat numFormat = NumberFormat.getNumberInstance();
		numFormat.setGroupingUsed(false);
		return numFormat;
	}

	public static boolean lighting = true, changing = false, paused = false,
			periodic = false, canRestart = false, display = true,
			reshapeFlag = false, debugThreads = false,
			waitingToAverage = false, finite = false, refreshFlag = false,
			skipRestart = false, zoomFlag = false,
			limitSingleParticleType = false, limitTwoParticleTypes = false,
			showBothStats = false, showAllPressures = false,
			plottingParticleHistory = false, allowAddParticleOnClick = true,
			allowReactionBlueToRed = true, plotActivationEnergy = false,
			exhaustiveRDF = false;
	public static double defRadius = 1, simTime = 0, forgetMultiplier = 4d,
			rdfMultiplier = 0.5;
	/**
	 * Indexed by colour group. setPartCount writes the BLUE and BOTH slots, and setStatColor loads
	 * the slot for statColor into the spinners.
	 */
	public static double[] mass = new double[Const.NUMBER_OF_COLOR_GROUPS], temp = new double[Const.NUMBER_OF_COLOR_GROUPS],
			rad = new double[Const.NUMBER_OF_COLOR_GROUPS];
	/**
	 * minStat and maxStat are indexed [colour][statistic]. They are passed to
	 * Predictor.setActiveStat and to physics.SetAllStatLimits.
	 */
	public static double pressAvgTime = Units.toSim(Units.TIME, 60), camz = 250,
			minStat[][] = new double[Const.NUMBER_OF_COLOR_GROUPS][Const.NUMSTATTYPES],
			maxStat[][] = new double[Const.NUMBER_OF_COLOR_GROUPS][Const.NUMSTATTYPES], xSize = 0,
			ySize = 0;
	/**
	 * lRedNum, lBlueNum, rRedNum and rBlueNum are filled by countParticles. blueNum is set again
	 * by setPartCount from partCount and redNum.
	 */
	public static int QSize = 5, lRedNum = 0, lBlueNum = 0, rRedNum = 0,
			rBlueNum = 0, statMode = NORMAL, statUnit = Units.VELOCITY, redNum, blueNum,
			partCount = 50, defMass = 2, defTemp = 300, divider = Const.NONE,
			holeSize = 80, dividerRadius = 10, frameDelay = 32, dimension = 2;
	public static double zSize = 500;
	public static int cumBins = 30, instBins = 15;

	/**
	 * A negative statName is treated as a statistic without limits: Predictor gets 0 and 0, and
	 * the min and max fields are left alone.
	 */
	public static int statHeight = 0, statName = Const.VEL, statType = Const.INST, statColor = Const.BOTH;

	public static int camAngleX = 0, camAngleY = 0;
	public static double redToBlue = Units.toSim(Units.ENERGY, 8), blueToRed = Units
			.toSim(Units.ENERGY, 4);
	public static boolean reactionMode = false;
	public static JTextField redToBlueField, blueToRedField, redNumField,
			blueNumField;
	public static boolean traceMode;
	public static int tracePointSize = 2;

	// Used for calculating long time averages of the number of blue particles
	public static double ttwBlueNum = 0, ttwBlueNumSq = 0,
			totalBlueCounterTime = 0, lastSimTime = 0;

	public static JTextField blueAvgField, bluePredField, blueWidField,
			blueWidPredField;

	public static double zoom = 1;

	/**
	 * Sets the particle count for the selected colour. With changeParticles false, only the
	 * spinner moves to num. With changeParticles true, the difference from partCount adds or
	 * removes particles in physics.
	 * Errors are reported, not thrown.
	 */
	public static void setPartCount(int num, boolean changeParticles) {
		try {
			// changing is true only while particleSpinner is set from here, not by the user.
			changing = true;
			if (!changeParticles)
				particleSpinner.setValue(new Integer(num));
			changing = false;
			// The difference from the stored count decides the branch. With num 60 and partCount
			// 50, diff is 10, so ten particles are requested.
			int diff = num - partCount;
			boolean shouldScale = false;

			if (diff > 0 && changeParticles) {
				// Committing first means that text typed but not yet committed in the mass and
				// radius spinners is used for the new particles.
				commitAll();
				double mass = 0, temp = 0, rad = 0;

				mass = ((Double) massSpinner.getValue()).doubleValue();
				// If the typed text is invalid, the stored temperature for the selected colour is
				// used instead.
				temp = readTemperatureSpinner();

				// Get temperature of a single new particle:
				// (either the spinner temperature, or some equilibrium
				// temperature)
				double particleTemp = temp;
				if (reactionMode)
					particleTemp = Predictor.getNewParticleReactionModeTemperature();

				// The radius is converted to simulation length and rounded to a whole number for
				// AddParticle.
				rad = ((Double) radSpinner.getValue()).doubleValue();

				int oldNum = partCount, newNum;

				// When red is selected, nothing is added. New particles are always created blue,
				// with speed sqrt(toSim(Units.TEMP, temp * dimension) / toSim(Units.MASS, mass)).
				if (statColor == Const.RED) // Red particles
					newNum = oldNum;
				else
					newNum = physics.AddParticle(
							diff,
							(int) Math.round(Units.toSim(Units.LENGTH, rad)),
							Units.toSim(Units.MASS, mass),
							Const.BLUE,
							Math.sqrt(Units.toSim(Units.TEMP,
									particleTemp * dimension)
									/ Units.toSim(Units.MASS, mass)));

				// The spinner shows the count for the selected colour. With 20 red and newNum 60,
				// a BLUE selection shows 40.
				if (statColor == Const.BOTH)
					particleSpinner.setValue(new Integer(newNum));
				else if (statColor == Const.RED)
					particleSpinner.setValue(new Integer(redNum));
				else
					particleSpinner.setValue(new Integer(newNum - redNum));

				// Only slots BLUE and BOTH take the new radius, temperature and mass; slot RED
				// keeps its values.
				if (newNum > oldNum) {
					GUIGlobal.rad[Const.BOTH] = GUIGlobal.rad[Const.BLUE] = rad;
					GUIGlobal.temp[Const.BOTH] = GUIGlobal.temp[Const.BLUE] = temp;
					GUIGlobal.mass[Const.BOTH] = GUIGlobal.mass[Const.BLUE] = mass;

					shouldScale = true;
				}

				// Sets the active statistic right after adding, using the limits as they stand
				// before any rescale.
				if (statName < 0)
					Predictor.setActiveStat(statName, 0, 0);
				else
					Predictor.setActiveStat(statName,
							GUIGlobal.minStat[statColor][statName],
							GUIGlobal.maxStat[statColor][statName]);
			} else if (diff < 0 && changeParticles && statColor != Const.RED) {
				// Removals lower blueNum first and then redNum. Removing 5 with blueNum 3 leaves
				// blueNum 0 and lowers redNum by 2. When RED is selected, nothing is removed.
				physics.RemoveParticle(-diff);
				for (int i = 0; i < -diff; i++)
					if (blueNum > 0)
						--blueNum;
					else
						--redNum;
			} else if (changeParticles)
				particleSpinner.setValue(new Integer(partCount));

			if (reactionMode) {
				// The value that Predictor.predictBluePercent returns is stored as the temperature
				// of all three colour slots, and the spinner is then refreshed to show it.
				double equilibriumTemperature = Predictor.predictBluePercent();
				GUIGlobal.temp[Const.RED] = equilibriumTemperature;
				GUIGlobal.temp[Const.BLUE] = equilibriumTemperature;
				GUIGlobal.temp[Const.BOTH] = equilibriumTemperature;
				refreshTemperatureSpinner();

			}

			// partCount is read back from the spinner, so it always matches what the spinner
			// finally shows.
			partCount = ((Integer) particleSpinner.getValue()).intValue();

			// When RED is selected, blueNum stays unchanged, because partCount then holds the red
			// count.
			if (statColor == Const.BLUE)
				blueNum = partCount;
			else if (statColor == Const.BOTH)
				blueNum = partCount - redNum;

			// In divider mode FULL, each colour's temperature comes from the left and right average
			// KE, weighted by how many particles of that colour are on each side. Example: an
			// average KE of 3 on the left with 10 red, and 5 on the right with 20 red, gives a
			// redKE of 130 over 30 particles.
			if (divider == Const.FULL) {
				double leftAvgKE = 0, rightAvgKE = 0;
				countParticles();

				// Kinetic energy is read only for a side that holds particles; an empty side adds
				// 0.
				if (lRedNum + lBlueNum > 0)
					leftAvgKE = Units.toDisp(Units.ENERGY, physics.GetLeftKE());
				if (rRedNum + rBlueNum > 0)
					rightAvgKE = Units.toDisp(Units.ENERGY, physics.GetRightKE());

				double redKE = leftAvgKE * lRedNum + rightAvgKE * rRedNum;
				double blueKE = leftAvgKE * lBlueNum + rightAvgKE * rBlueNum;

				// A colour with no kinetic energy keeps its previous temperature, which avoids
				// setting it to 0.
				if (redKE > 0)
					GUIGlobal.temp[Const.RED] = totalKEToTemp(redKE,
							lRedNum + rRedNum);

				if (blueKE > 0)
					GUIGlobal.temp[Const.BLUE] = totalKEToTemp(blueKE,
							lBlueNum + rBlueNum);

				if (redKE + blueKE > 0)
					GUIGlobal.temp[Const.BOTH] = totalKEToTemp(redKE
							+ blueKE, lRedNum + lBlueNum + rRedNum + rBlueNum);

				refreshTemperatureSpinner();
			} else {
				double ke = 0;
				if (physics != null) {
					ke = Units.toDisp(Units.ENERGY, physics.GetTotalKE());
				}

				// Outside applets and reaction mode, temp[BOTH] is recomputed from the total
				// kinetic energy over redNum + blueNum. The spinner is refreshed only when BOTH is
				// selected, since it is the only slot changed here.
				if (!main.isApplet() && !reactionMode) {
					GUIGlobal.temp[Const.BOTH] = totalKEToTemp(ke, redNum
							+ blueNum);
				}

				if (statColor == Const.BOTH)
					refreshTemperatureSpinner();
			}

			// This runs only when particles were actually added. Predictor recomputes the axis
			// limits, and the limits for all three colours are then pushed to physics.
			if (shouldScale) {
				Predictor.rescaleAbscissaLimits(true);

				physics.SetAllStatLimits(GUIGlobal.minStat[Const.RED],
						GUIGlobal.maxStat[Const.RED],
						GUIGlobal.minStat[Const.BLUE],
						GUIGlobal.maxStat[Const.BLUE],
						GUIGlobal.minStat[Const.BOTH],
						GUIGlobal.maxStat[Const.BOTH]);
			}

			// The active statistic is set again so that Predictor gets the limits produced by any
			// rescale above.
			if (statName >= 0)
				Predictor.setActiveStat(statName,
						GUIGlobal.minStat[statColor][statName],
						GUIGlobal.maxStat[statColor][statName]);
		} catch (Exception e) {
			Main.reportError(null, e);
		}
	}

	/**
	 * Splits the particles at half of xSize. A particle exactly on the midpoint counts as right,
	 * and every colour other than RED counts as blue. If physics is null, the previous counts are
	 * kept.
	 */
	public static void countParticles() {
		if (physics == null)
			return;
		// Holds the lock on physics while the particle array is scanned, so the scan does not run
		// at the same time as other code synchronised on that object.
		synchronized (physics) {
			Particle p[] = physics.GetParticles();
			rBlueNum = 0;
			lBlueNum = 0;
			rRedNum = 0;
			lRedNum = 0;
			for (int k = 0; k < p.length; ++k) {
				if (p[k].color() == Const.RED) {
					if (p[k].GetX() < 0.5 * xSize)
						lRedNum++;
					else
						rRedNum++;
				} else {
					if (p[k].GetX() < 0.5 * xSize)
						lBlueNum++;
					else
						rBlueNum++;
				}
			}
		}
	}

	/**
	 * The zoom choices, as percent strings.
	 */
	public static String[] defZoomVals = { "33%", "50%", "66%", "75%",
			"100%", "125%", "150%", "200%", "300%", "400%", "800%", "100%" };

	public static String defResourceDir = "Resources/";

	public static boolean changeMode = false;

	public static boolean calculateAllInstantaneousDistributions = false;

	public static double targetPistonLevel = 0;
	public static double pistonEpsilon = 0.001;
	public static double pistonDelta = 0.05;

	public static double maxPistonLevel = 0.70;
	public static double pistonShaftRadius = 10, pistonValveRadius = 20;

	/**
	 * @param value
	 *            Whether the particle properties (mass, number, temperature,
	 *            etc.) should be editable.
	 */
	public static void setPropertiesEditable(boolean value) {
		// allowAddParticleOnClick follows the same switch, so adding particles by clicking is
		// blocked whenever the properties are locked.
		particleSpinner.setEnabled(value);
		massSpinner.setEnabled(value);
		radSpinner.setEnabled(value);
		tempSpinner.setEnabled(value);
		allowAddParticleOnClick = value;
	}

	/**
	 * @param value
	 *            Whether the piston panel and wall controls should be
	 *            disabled.
	 */
	public static void freezePistonPanel(boolean value) {
		adiabaticRadio.setEnabled(!value);
		isothermalRadio.setEnabled(!value);
		pistonSlider.setEnabled(!value);
		movePiston.setEnabled(!value);
		periodicButton.setEnabled(!value);
		divideButton.setEnabled(!value);
		// In one dimension the hole button stays disabled whatever value is passed.
		if(dimension == 1){
			holeButton.setEnabled(false);
		} else {
			holeButton.setEnabled(!value);
		}		
		noDivideButton.setEnabled(!value);
		speedSpinner.setEnabled(!value);
	}

	public static void showPistonPanel(boolean value) {
		// Only changes visibility; the piston state itself is not touched.
		pistonControlPanel.setVisible(value);
	}

	/**
	 * Toggles display of some elements of the statistics panel
	 * 
	 * @param value
	 *            Whether the panel of detailed statistics should be shown
	 */
	public static void showStatDetails(boolean value) {
		// Only changes the visibility of these four panels.
		statConfigPanel.setVisible(value);
		statMinMaxPanel.setVisible(value);
		statLabelPanel.setVisible(value);
		normalStatReadouts.setVisible(value);
	}

	/**
	 * Provides a static method of re-initialising all static variables to
	 * default values.
	 */
	public static void resetStaticVars() {
		// The values match the field initialisers. Arrays and formats are created anew, so any
		// reference held elsewhere to an old array no longer sees later updates.
		demonMode = false;
		pistonActivated = false;
		pistonMode = Const.ISOTHERMAL;
		rainbowMode = -1;
		allowPlotLimitsChange = true;
		main = null;
		arena = null;
		physics = null;
		animThread = null;
		updateThread = null;
		statConfigPanel = null;
		statMinMaxPanel = null;
		statLabelPanel = null;
		wallButtonPanel = null;
		partLeftRightPanel = null;
		zoomPanel = null;
		normalStatReadouts = null;
		leftPressurePanel = null;
		rightPressurePanel = null;
		pressurePanel = null;
		statisticsWholePanel = null;
		particlePanel = null;
		advancedPanel = null;
		optionsPanel = null;
		txtFldBlueAverageStatistic = null;
		txtFldBluePredictedStatistic = null;
		txtFldRedAverageStatistic = null;
		txtFldRedPredictedStatistic = null;
		lblDualPartPredStatUnits = null;
		lblDualPartAvgStatUnits = null;
		dualPartPressurePanel = null;
		txtFldRedPredPressure = null;
		txtFldRedAvgPressure = null;
		txtFldBluePredPressure = null;
		txtFldBlueAvgPressure = null;
		dualParticlePanel = null;
		dualPartStats = null;
		spinnerRedParticleSpinner = null;
		spinnerBlueParticleSpinner = null;
		spinnerRedRadiusSpinner = null;
		spinnerBlueRadiusSpinner = null;
		spinnerRedMassSpinner = null;
		spinnerBlueMassSpinner = null;
		dualParticleTempLine = null;
		totalPredPressureLine = null;
		totalAvgPressureLine = null;
		arenaSizeField = null;
		btnUpdateArenaSize = null;
		qElement = null;
		bothButton = null;
		redButton = null;
		blueButton = null;
		periodicButton = null;
		noDivideButton = null;
		divideButton = null;
		holeButton = null;
		pistonButton = null;
		startButton = null;
		nextFrameButton = null;
		pauseButton = null;
		timeReverseButton = null;
		timeReversed = false;
		statPanel = null;
		pistonControlPanel = null;
		pistonSlider = null;
		pistonPopup = null;
		pistonPopupLabel = null;
		movePiston = null;
		statCombo = null;
		averageLabel = null;
		predictedLabel = null;
		temperatureField = null;
		rightNumField = null;
		leftNumField = null;
		rAvgPressField = null;
		lAvgPressField = null;
		rPressField = null;
		lPressField = null;
		timeField = null;
		averageField = null;
		predictedField = null;
		maxStatField = null;
		minStatField = null;
		hisBox = null;
		widBox = null;
		cumBox = null;
		zoomSpinner = null;
		speedSpinner = null;
		tempSpinner = null;
		massSpinner = null;
		radSpinner = null;
		particleSpinner = null;
		adiabaticRadio = null;
		isothermalRadio = null;
		realRadio = null;
		idealRadio = null;
		df = new DecimalFormat("0.0");
		radLabel = null;
		tempLabel = null;
		massLabel = null;
		avgUnitLabel = null;
		predUnitLabel = null;
		statUnitLabel = null;
		pressureLabel = null;
		pistonStatusLabel = null;
		thermostatStatusLabel = null;
		pistonColor = null;
		back3DColor = null;
		front3DColor = null;
		bottom3DColor = null;
		top3DColor = null;
		right3DColor = null;
		left3DColor = null;
		divColor = null;
		bg = null;
		blue = null;
		red = null;
		ofDialog = null;
		outputFrequencyUnits = 0;
		writeCumulativeDistribution = true;
		numFormat = NumberFormat.getNumberInstance();
		lighting = true;
		changing = false;
		paused = false;
		canRestart = false;
		periodic = false;
		display = true;
		reshapeFlag = false;
		debugThreads = false;
		waitingToAverage = false;
		finite = false;
		refreshFlag = false;
		skipRestart = false;
		zoomFlag = false;
		limitSingleParticleType = false;
		limitTwoParticleTypes = false;
		showBothStats = false;
		showAllPressures = false;
		plottingParticleHistory = false;
		allowAddParticleOnClick = true;
		allowReactionBlueToRed = true;
		plotActivationEnergy = false;
		exhaustiveRDF = false;
		defRadius = 1;
		simTime = 0;
		forgetMultiplier = 4d;
		rdfMultiplier = 0.5;
		mass = new double[Const.NUMBER_OF_COLOR_GROUPS];
		temp = new double[Const.NUMBER_OF_COLOR_GROUPS];
		rad = new double[Const.NUMBER_OF_COLOR_GROUPS];
		pressAvgTime = Units.toSim(Units.TIME, 60);
		camz = 250;
		minStat = new double[Const.NUMBER_OF_COLOR_GROUPS][Const.NUMSTATTYPES];
		maxStat = new double[Const.NUMBER_OF_COLOR_GROUPS][Const.NUMSTATTYPES];
		xSize = 0;
		ySize = 0;
		QSize = 5;
		lRedNum = 0;
		lBlueNum = 0;
		rRedNum = 0;
		rBlueNum = 0;
		statMode = NORMAL;
		statUnit = Units.VELOCITY;
		redNum = 0;
		blueNum = 0;
		partCount = 50;
		defMass = 2;
		defTemp = 300;
		divider = Const.NONE;
		holeSize = 80;
		dividerRadius = 10;
		frameDelay = 32;
		dimension = 2;
		zSize = 500;
		cumBins = 30;
		instBins = 15;
		statHeight = 0;
		statName = Const.VEL;
		statType = Const.INST;
		statColor = Const.BOTH;
		camAngleX = 0;
		camAngleY = 0;
		redToBlue = Units.toSim(Units.ENERGY, 8);
		blueToRed = Units.toSim(Units.ENERGY, 4);
		reactionMode = false;
		blueNumField = null;
		redNumField = null;
		blueToRedField = null;
		redToBlueField = null;
		traceMode = false;
		tracePointSize = 2;
		ttwBlueNum = 0;
		ttwBlueNumSq = 0;
		totalBlueCounterTime = 0;
		lastSimTime = 0;
		blueWidPredField = null;
		blueWidField = null;
		bluePredField = null;
		blueAvgField = null;
		zoom = 1;
		defZoomVals = new String[] { "33%", "50%", "66%", "75%", "100%",
				"125%", "150%", "200%", "300%", "400%", "800%", "100%" };
		defResourceDir = "Resources/";
		changeMode = false;
		calculateAllInstantaneousDistributions = false;
		targetPistonLevel = 0;
		pistonEpsilon = 0.001;
		pistonDelta = 0.05;
		maxPistonLevel = 0.70;
		pistonShaftRadius = 10;
		pistonValveRadius = 20;
	}

	public static int getStatColor() {
		// Returns Const.RED, Const.BLUE or Const.BOTH as set by setStatColor.
		return statColor;
	}

	public static void setStatColor(int color) {
		// statColor is set before setPartCount, which reads it to choose the spinner value. With
		// changeParticles false there, no particles are added or removed.
		statColor = color;
		switch (color) {
		case Const.RED:
			setPartCount(redNum, false);
			break;
		case Const.BLUE:
			setPartCount(blueNum, false);
			break;
		case Const.BOTH:
			setPartCount(redNum + blueNum, false);
			break;
		default:
			// This should never happen!
			throw new RuntimeException("Unknown color " + color);
		}

		if (physics != null) {
			// physics is told about the new colour only when it exists.
			physics.SetActiveStat(statName, statType, statColor);
		}

		if (statName >= 0) {
			Predictor.setActiveStat(statName, minStat[statColor][statName],
					maxStat[statColor][statName]);

			// The limits are converted to display units and rounded by Predictor before they are
			// shown with 5 significant digits.
			double[] minAndMax = Predictor.roundValues(Units.toDisp(statUnit,
					minStat[statColor][statName]),
					Units.toDisp(statUnit, maxStat[statColor][statName]));

			minStatField.setText(GUIGlobal.format(minAndMax[0], 5));
			maxStatField.setText(GUIGlobal.format(minAndMax[1], 5));
		} else
			Predictor.setActiveStat(statName, 0, 0);

		// The spinners are loaded only after setPartCount has run, so they show the chosen
		// colour's stored radius and mass.
		radSpinner.setValue(new Double(GUIGlobal.rad[statColor]));
		massSpinner.setValue(new Double(GUIGlobal.mass[statColor]));

		refreshTemperatureSpinner();
	}

	public static void refreshTemperatureSpinner() {
		// The value is set and then committed. If the commit fails, the message names the stored
		// temperature for the selected colour.
		tempSpinner.setValue(new Double(GUIGlobal.temp[statColor]));
		try {
			tempSpinner.commitEdit();
		} catch (ParseException e) {
			Main.reportError("Invalid temperature value: " + temp[statColor]
					+ "; " + e.getMessage(), e);
		}
	}

	/**
	 * If the commit fails, the problem is printed to standard error and the stored temperature for
	 * the selected colour is returned instead of the spinner's value. Otherwise the committed
	 * value is returned.
	 */
	public static double readTemperatureSpinner() {
		try {
			tempSpinner.commitEdit();
		} catch (Exception e) {
			String text = "";
			JComponent editor = tempSpinner.getEditor();
			if (editor instanceof JSpinner.DefaultEditor) {
				text = ((JSpinner.DefaultEditor) editor).getTextField()
						.getText();
			}
			System.err.println("Invalid temperature value: " + text + "; "
					+ e.getMessage());
			return temp[statColor];
		}
		return ((Double) tempSpinner.getValue()).doubleValue();
	}

	public static JSpinner getTemperatureSpinner() {
		// Gives callers outside the package access to the protected temperature spinner.
		return tempSpinner;
	}

}
