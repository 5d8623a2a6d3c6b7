package com.talranix.wbemext.apps.common;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Button panel
 */
public class ButtonPanel extends JPanel {

	public ButtonPanel() {
		// set layout.
		super(new FlowLayout(FlowLayout.CENTER));
	}
	
	public void addButton(JButton btn) {
		add(btn);	
	}

	/**
	 * Specifies the insets for this container.  This method actually
	 * overrides <code>Container.getInsets</code>.
	 * @return   a new Insets containing the insets for this container.
	 */
	public Insets getInsets() {

		// A new Insets on each call, so changing the result never alters this panel's 5-pixel
		// border.
		return new Insets(5, 5, 5, 5);

	}

}
