package boltzmann;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JPanel;

/**
 * The arena: draws the newest frame of the simulation (the particles, the divider with its hole
 * and the piston) in one, two or three dimensions. One simulation length unit is one pixel at
 * 100% zoom, and y grows upwards. A click adds a particle; a resize that is not a zoom gives the
 * arena the panel's new size.
 */
public class GLPanel extends JPanel
{
	static final long serialVersionUID = 1L;

	/**
	 * The paths left by the particles in trace mode.
	 */
	private BufferedImage trace;
	/**
	 * Below any simulation time, so the first frame is never taken for a restart.
	 */
	private double lastTime = -1;

	public GLPanel()
	{
		setBackground(GUIGlobal.bg);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				addParticle(e.getX(), e.getY());
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e)
			{
				resized();
			}
		});
	}

	/**
	 * The arena's size at the present zoom.
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension((int) Math.round(GUIGlobal.xSize * GUIGlobal.zoom),
				(int) Math.round(GUIGlobal.ySize * GUIGlobal.zoom));
	}

	/**
	 * Called by the animation thread once a frame.
	 */
	public void repaintCanvas()
	{
		repaint();
	}

	private void resized()
	{
		// The trace image has the old panel size, so it is dropped on every resize.
		trace = null;
		if (GUIGlobal.zoomFlag) {
			// A zoom rescales the drawing; the arena keeps its size.
			GUIGlobal.zoomFlag = GUIGlobal.reshapeFlag = false;
			return;
		}
		int width = getWidth(), height = getHeight();
		// A size within one pixel of the zoomed arena counts as unchanged, so the rounding in
		// getPreferredSize does not restart the simulation.
		if (GUIGlobal.physics == null || width <= 0 || height <= 0
				|| Math.abs(width - GUIGlobal.xSize * GUIGlobal.zoom) <= 1
				&& Math.abs(height - GUIGlobal.ySize * GUIGlobal.zoom) <= 1)
			return;
		// Back to simulation units: 600 pixels at zoom 2 make an arena 300 long.
		GUIGlobal.xSize = Math.round(width / GUIGlobal.zoom);
		GUIGlobal.ySize = Math.round(height / GUIGlobal.zoom);
		GUIGlobal.main.restartSim();
	}

	private void addParticle(int px, int py)
	{
		if (!GUIGlobal.allowAddParticleOnClick || GUIGlobal.physics == null)
			return;
		double x, y = 0, z = 0;
		if (GUIGlobal.dimension == 3) {
			// The particle goes into the middle of the box's depth, under the pointer.
			z = GUIGlobal.zSize / 2;
			double s = scale(z);
			// Inverts project at depth z: there x' = eyeX + (x - eyeX) * s, so x = eyeX + (x' -
			// eyeX) / s.
			x = eyeX() + (px / GUIGlobal.zoom - eyeX()) / s;
			y = GUIGlobal.ySize / 2 - (py / GUIGlobal.zoom - GUIGlobal.ySize / 2) / s;
		} else {
			x = px / GUIGlobal.zoom;
			if (GUIGlobal.dimension == 2)
				y = GUIGlobal.ySize - py / GUIGlobal.zoom;
		}
		GUIGlobal.main.addParticleAt(x, y, z);
	}

	/**
	 * Perspective of the three-dimensional view: sizes at depth z shrink by camz / (camz + z).
	 */
	private static double scale(double z)
	{
		// With camz 500, the front face (z 0) is at full size and a depth of 500 at half size.
		return GUIGlobal.camz / (GUIGlobal.camz + z);
	}

	/**
	 * The eye looks at the box from a quarter of its width, so that the divider across the middle
	 * is seen from the side.
	 */
	private static double eyeX()
	{
		return GUIGlobal.xSize / 4;
	}

	/**
	 * @return where a point of the arena is drawn, in pixels
	 */
	private Point2D.Double project(double x, double y, double z)
	{
		double zoom = GUIGlobal.zoom;
		switch (GUIGlobal.dimension) {
		case 1:
			// The 1D line runs across the middle of the panel, whatever ySize is.
			return new Point2D.Double(x * zoom, getHeight() / 2.0);
		case 2:
			// y = 0 is at the bottom: with ySize 500 at zoom 1, y 100 is drawn 400 pixels down.
			return new Point2D.Double(x * zoom, (GUIGlobal.ySize - y) * zoom);
		default:
			double s = scale(z);
			// Perspective shrinks the view toward the point (eyeX, ySize / 2).
			return new Point2D.Double((eyeX() + (x - eyeX()) * s) * zoom,
					(GUIGlobal.ySize / 2 - (y - GUIGlobal.ySize / 2) * s) * zoom);
		}
	}

	private Polygon face(double[][] corners)
	{
		Polygon polygon = new Polygon();
		for (double[] c : corners) {
			Point2D.Double p = project(c[0], c[1], c[2]);
			polygon.addPoint((int) Math.round(p.x), (int) Math.round(p.y));
		}
		return polygon;
	}

	public void paintComponent(Graphics g)
	{
		setBackground(GUIGlobal.bg);
		super.paintComponent(g);
		QElement frame = GUIGlobal.getQElement();
		if (frame == null || frame.pInfo == null)
			return;
		if (GUIGlobal.zoomFlag && !GUIGlobal.reshapeFlag)
			GUIGlobal.zoomFlag = false;
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double xSize = GUIGlobal.xSize, ySize = GUIGlobal.ySize, zSize = GUIGlobal.zSize;

		if (GUIGlobal.dimension == 3) {
			// The far walls of the box, seen from camz in front of it.
			Polygon back = face(new double[][] {{0, 0, zSize}, {xSize, 0, zSize}, {xSize, ySize, zSize}, {0, ySize, zSize}});
			g2.setColor(GUIGlobal.back3DColor);
			g2.fill(back);
			g2.setColor(GUIGlobal.divColor);
			g2.draw(back);
			for (double[] c : new double[][] {{0, 0}, {xSize, 0}, {xSize, ySize}, {0, ySize}})
				g2.draw(face(new double[][] {{c[0], c[1], 0}, {c[0], c[1], zSize}}));
		} else if (GUIGlobal.dimension == 1) {
			g2.setColor(GUIGlobal.divColor);
			g2.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
		}
		drawDivider(g2);

		// The copy is sorted, so the frame's own array keeps its order.
		PartState[] parts = frame.pInfo.clone();
		if (GUIGlobal.dimension == 3)
			// Farther particles first, so that nearer ones are drawn over them.
			Arrays.sort(parts, new Comparator<PartState>() {
				public int compare(PartState a, PartState b)
				{
					return Double.compare(b.z, a.z);
				}
			});
		// The trace goes under the particles, which are drawn after it.
		drawTrace(g2, parts, frame.simTime);
		for (PartState p : parts)
			drawParticle(g2, p, xSize, ySize);

		if (frame.pistonInfo != null && frame.pistonInfo.visible)
			drawPiston(g2, frame.pistonInfo.pos);
		// Only a frame that is actually drawn is counted.
		if (GUIGlobal.updateThread != null)
			GUIGlobal.updateThread.incrementFrameCount();
	}

	private Color colorOf(PartState p)
	{
		// A rainbowMode of -1 means off; otherwise the colour comes from the particle's bin.
		if (GUIGlobal.rainbowMode != -1)
			return Color.getHSBColor(GUIGlobal.getHue(p.binNum, GUIGlobal.instBins), 1, 1);
		return p.color == Const.RED ? GUIGlobal.red : GUIGlobal.blue;
	}

	private void drawParticle(Graphics2D g2, PartState p, double xSize, double ySize)
	{
		g2.setColor(colorOf(p));
		// In 3D the radius shrinks with depth like the rest of the view.
		double r = p.rad * GUIGlobal.zoom * (GUIGlobal.dimension == 3 ? scale(p.z) : 1);
		// In a periodic arena a particle crossing a boundary shows on both sides.
		double[] xs = {p.x, p.x + xSize}, ys = {p.y, p.y + ySize};
		// Only a particle within one radius of x = 0 (or y = 0) gets a second image one box length
		// on: x 2, rad 5, xSize 500 draws at 2 and 502.
		int nx = GUIGlobal.periodic && p.x < p.rad ? 2 : 1;
		int ny = GUIGlobal.periodic && GUIGlobal.dimension > 1 && p.y < p.rad ? 2 : 1;
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++) {
				Point2D.Double c = project(xs[i], ys[j], p.z);
				g2.fill(new Ellipse2D.Double(c.x - r, c.y - r, 2 * r, 2 * r));
			}
	}

	/**
	 * In trace mode each frame leaves a point at every particle's place, until trace mode ends or
	 * the simulation restarts.
	 */
	private void drawTrace(Graphics2D g2, PartState[] parts, double simTime)
	{
		// A frame whose simTime is below the last one's is taken as a restart, and the trace
		// starts over.
		if (!GUIGlobal.traceMode || simTime < lastTime)
			trace = null;
		lastTime = simTime;
		if (!GUIGlobal.traceMode)
			return;
		if (trace == null)
			trace = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D t = trace.createGraphics();
		int size = GUIGlobal.tracePointSize;
		for (PartState p : parts) {
			t.setColor(colorOf(p));
			Point2D.Double c = project(p.x, p.y, p.z);
			// A square of tracePointSize centred on the particle: size 3 covers c - 1 to c + 1.
			t.fillRect((int) Math.round(c.x) - size / 2, (int) Math.round(c.y) - size / 2, size, size);
		}
		t.dispose();
		g2.drawImage(trace, 0, 0, null);
	}

	/**
	 * The divider across the middle of x, with its hole between two rim circles (divider 1).
	 */
	private void drawDivider(Graphics2D g2)
	{
		// Nothing is drawn in a periodic arena, nor for dividers other than HOLE and FULL.
		if (GUIGlobal.divider != Const.HOLE && GUIGlobal.divider != Const.FULL || GUIGlobal.periodic)
			return;
		double xSize = GUIGlobal.xSize, ySize = GUIGlobal.ySize, zSize = GUIGlobal.zSize;
		double left = xSize / 2 - GUIGlobal.dividerRadius, right = xSize / 2 + GUIGlobal.dividerRadius;
		// In one dimension a hole divider is drawn as a full one.
		boolean hole = GUIGlobal.divider == Const.HOLE && GUIGlobal.dimension > 1;
		// The rim circles are centred dividerRadius out from the gap: holeSize 20 and
		// dividerRadius 3 give holeRad 13, leaving 2 * (13 - 3) = 20 between the rims.
		double holeRad = 0.5 * GUIGlobal.holeSize + GUIGlobal.dividerRadius;
		g2.setColor(GUIGlobal.divColor);
		if (GUIGlobal.dimension == 3) {
			Polygon plane = face(new double[][] {{xSize / 2, 0, 0}, {xSize / 2, 0, zSize}, {xSize / 2, ySize, zSize},
					{xSize / 2, ySize, 0}});
			g2.setColor(new Color(64, 64, 64, 90));
			g2.fill(plane);
			if (hole) {
				Polygon rim = new Polygon();
				// 36 points, 10 degrees apart, on a circle in the y-z plane of the divider.
				for (int i = 0; i < 36; i++) {
					double a = i * Math.PI / 18;
					Point2D.Double p = project(xSize / 2, ySize / 2 + holeRad * Math.cos(a), zSize / 2 + holeRad * Math.sin(a));
					rim.addPoint((int) Math.round(p.x), (int) Math.round(p.y));
				}
				// The hole is painted in the background colour over the translucent plane.
				g2.setColor(GUIGlobal.bg);
				g2.fill(rim);
				g2.setColor(GUIGlobal.divColor);
				g2.draw(rim);
			}
			return;
		}
		// Without a hole the lower bar runs the whole height.
		double top = hole ? ySize / 2 - holeRad : ySize;
		fillBox(g2, left, 0, right, top);
		if (hole) {
			fillBox(g2, left, ySize / 2 + holeRad, right, ySize);
			// Only reached in 2D, so the rims need no perspective.
			double r = GUIGlobal.dividerRadius * GUIGlobal.zoom;
			for (double y : new double[] {ySize / 2 - holeRad, ySize / 2 + holeRad}) {
				Point2D.Double c = project(xSize / 2, y, 0);
				g2.fill(new Ellipse2D.Double(c.x - r, c.y - r, 2 * r, 2 * r));
			}
		}
	}

	/**
	 * Fills the part of the arena between two corners (in 1D, a short bar across the line).
	 */
	private void fillBox(Graphics2D g2, double x1, double y1, double x2, double y2)
	{
		double zoom = GUIGlobal.zoom;
		if (GUIGlobal.dimension == 1) {
			// The 1D bar is 4 * dividerRadius * zoom tall, centred on the line: radius 2 at zoom 1
			// gives 8 pixels.
			int half = (int) Math.round(2 * GUIGlobal.dividerRadius * zoom);
			// At least one pixel wide, so a thin divider still shows.
			g2.fillRect((int) Math.round(x1 * zoom), getHeight() / 2 - half, (int) Math.max(1, Math.round((x2 - x1) * zoom)), 2 * half);
		} else
			g2.fillRect((int) Math.round(x1 * zoom), (int) Math.round((GUIGlobal.ySize - y2) * zoom),
					(int) Math.max(1, Math.round((x2 - x1) * zoom)), (int) Math.round((y2 - y1) * zoom));
	}

	/**
	 * The piston: a plate at its position across y (across x in 1D), with its shaft reaching out
	 * of the arena.
	 */
	private void drawPiston(Graphics2D g2, double pos)
	{
		double xSize = GUIGlobal.xSize, ySize = GUIGlobal.ySize, zSize = GUIGlobal.zSize;
		double shaft = GUIGlobal.pistonShaftRadius;
		g2.setColor(GUIGlobal.pistonColor);
		switch (GUIGlobal.dimension) {
		case 1:
			// The plate is 4 pixels wide at any zoom; fillBox ignores y in 1D.
			fillBox(g2, pos, 0, pos + 4 / GUIGlobal.zoom, 0);
			// The shaft is a 4-pixel line from the plate to the panel's right edge.
			g2.fillRect((int) Math.round(pos * GUIGlobal.zoom), getHeight() / 2 - 2, getWidth(), 4);
			break;
		case 2:
			// A plate 6 pixels thick at any zoom, with its shaft up to the top at ySize.
			fillBox(g2, 0, pos, xSize, pos + 6 / GUIGlobal.zoom);
			fillBox(g2, xSize / 2 - shaft, pos, xSize / 2 + shaft, ySize);
			break;
		default:
			Polygon plate = face(new double[][] {{0, pos, 0}, {xSize, pos, 0}, {xSize, pos, zSize}, {0, pos, zSize}});
			// The plate is translucent, so particles behind it still show.
			g2.setColor(new Color(128, 128, 128, 150));
			g2.fill(plate);
			g2.setColor(GUIGlobal.pistonColor);
			g2.draw(plate);
			g2.fill(face(new double[][] {{xSize / 2 - shaft, pos, zSize / 2}, {xSize / 2 + shaft, pos, zSize / 2},
					{xSize / 2 + shaft, ySize, zSize / 2}, {xSize / 2 - shaft, ySize, zSize / 2}}));
		}
	}
}
