package boltzmann;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A JPanel with a titled border and a button in the border that collapses
 * or expands the panel.
 * 
 */
public class CollapsiblePanel extends JPanel implements MouseListener
{
	private static final long serialVersionUID = 1L;
	private TitledBorder border;
	private boolean collapsed = false;
	private boolean keepSize = false;
	private Dimension fullSize;
	static final int buttonSize = 10;
	static final int buttonX = 9, buttonY = 4;
	/**
	 * One flag per component, restored when the panel expands.
	 */
	private boolean[] visibleComponents;  // As needed, this is used to store the components visibility states.
	
	public void mouseReleased(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
    public void mousePressed(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
    public void mouseClicked(MouseEvent e)
    {int x = e.getX(), y = e.getY();
    // Click area is the square drawn in paintBorder at (9,4) with size 10.
    if(x >= buttonX && x <= buttonX+buttonSize && y > buttonY && y <= buttonY+buttonSize)
    	toggleState();
    }
	
	/**
	 * Overrides the add method, so that a component added while this
	 * panel is collapsed is not visible until the panel is expanded.
	 */
	public Component add(Component c)
	{
		if(c != null)
		{
			if(collapsed)
			{
				// Extend the visible components array by the new component.
				boolean[] newVisibleComponents = new boolean[getComponentCount()+1];
				newVisibleComponents[getComponentCount()] = c.isVisible();
				for(int i = 0; i < visibleComponents.length; i++)
				{
					newVisibleComponents[i] = visibleComponents[i];
				}
				visibleComponents = newVisibleComponents;
			}
			super.add(c);
			// Collapsed panels hide newly added components.
			c.setVisible(!collapsed); // If collapsed, then this opposite visibility becomes false.
		}
		
		// Limits are cleared so getPreferredSize reflects the contents.
		setMaximumSize(null);
		setMinimumSize(null);
		setPreferredSize(null);
		if(collapsed)
		{
			// Make all the components visible.
			for(int i = 0; i < getComponentCount(); i++)
			{
				getComponent(i).setVisible(true);
			}
			// Store the full size state.
			fullSize = getPreferredSize();
			// And switch back.
			for(int i = 0; i < getComponentCount(); i++)
			{
				getComponent(i).setVisible(false);
			}
		}
		else
		{
			// Expanded panels are fixed at their preferred size after each add.
			setMaximumSize(getPreferredSize());
			setMinimumSize(getPreferredSize());
			setSize(getPreferredSize());
			this.revalidate();
			this.repaint();
		}
		return c;
	}
	
	/**
	 * Returns if the panel is currently collapsed, i.e. not at its full size
	 * with its contents visible.
	 */
	public boolean isCollapsed()
	{
		return collapsed;
	}
	
	/**
	 * Store the current visibility state of components into visibleComponents.
	 */
	public void storeComponentVisibility()
	{
		visibleComponents=new boolean[getComponentCount()];
		for(int i=0;i<getComponentCount();i++)
		{
			visibleComponents[i]=getComponent(i).isVisible();
		}
	}
	
	/**
	 * Collapses or expands the panel based on the value of setCollapse.
	 */
	public void setCollapsed(boolean setCollapse)
	{
		if(collapsed==true && setCollapse==false)
		{
			toggleState();
		}
		else if(collapsed==false && setCollapse==true)
		{
			toggleState();
		}
	}
	
	/**
	 * Sets the title of this panels border. Adding spaces for appearance.
	 */
	public void setTitle(String newTitle)
	{
		String spaces="";
		// Five leading spaces keep the title clear of the button drawn at the border's left.
		for(int i=0;i<5;i++) {spaces+=" ";}
		border.setTitle(spaces+newTitle);
	}
	
	/**
	 * Switches between the collapsed and the expanded state, hiding or
	 * restoring the components and adjusting the panel size.
	 */
	public void toggleState()
	{
		if(collapsed==false)
		{
			// Size is captured before collapsing so expanding returns to it.
			fullSize=getSize();
			visibleComponents=new boolean[getComponentCount()];
			for(int i=0;i<getComponentCount();i++)
			{
				visibleComponents[i]=getComponent(i).isVisible();
				getComponent(i).setVisible(false);
			}
			// keepSize keeps the full size while collapsed; otherwise the panel shrinks to a 25
			// pixel strip.
			if(keepSize==true)
			{
				setPreferredSize(fullSize);
				setMaximumSize(fullSize);
				setMinimumSize(fullSize);
			}
			else
			{
				setPreferredSize(new Dimension(fullSize.width,25));
				setMaximumSize(new Dimension(fullSize.width,25));
				setMinimumSize(new Dimension(fullSize.width,25));
			}
		}
		else
		{
			for(int i=0;i<getComponentCount();i++)
			{
				// Relies on visibleComponents matching the component count, which add keeps when
				// collapsed.
				getComponent(i).setVisible(visibleComponents[i]);
			}
			if(keepSize==false)
			{
				setPreferredSize(fullSize);
				setMaximumSize(fullSize);
				setMinimumSize(fullSize);
			}
		}
		collapsed=!collapsed;
		repaint();
	}
	
	public CollapsiblePanel(String title, boolean keepSize)
	{
		String spaces="";
		for(int i=0;i<5;i++) {spaces+=" ";}
		border=BorderFactory.createTitledBorder(spaces+title);
		setBorder(border);
		addMouseListener(this);
		this.keepSize=keepSize;
		setMaximumSize(getPreferredSize());
	}
	
	/**
	 * Overrides the border painting. Draws the titled border and the
	 * collapse/expand button ("-" when expanded, "+" when collapsed).
	 */
	public void paintBorder(Graphics g)
	{
		if(collapsed==false)
			border.paintBorder(this, g, 0, 0, getSize().width, getSize().height);
		else
			border.paintBorder(this, g, 0, 0, getSize().width, 25);
		g.setColor(border.getTitleColor());
		if(collapsed)
		g.drawLine(14,6,14,12);
		g.drawLine(11,9,17,9);
		g.drawRect(buttonX, buttonY, buttonSize, buttonSize);
	}
}
