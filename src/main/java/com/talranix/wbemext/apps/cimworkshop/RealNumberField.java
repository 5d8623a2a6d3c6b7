/*
 * Text field that accepts only typed input for a real number. It passes digits, Enter, Backspace,
 * one decimal point and, when signed, a leading minus sign to the normal Swing handling. It drops
 * every other key event, apart from arrow, Home and End navigation.
 */
package com.talranix.wbemext.apps.cimworkshop;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

class RealNumberField extends JTextField {

    private boolean signed;

    public RealNumberField(String text, boolean signed) {
	this(text, signed, 20);
    }

    public RealNumberField(String text, int size) {
	this(text, true, size);
    }

    public RealNumberField(String text, boolean signed, int size) {
	super(text, size);
	this.signed = signed;
    }

    public RealNumberField(String text) {
	this(text, true, 20);
    }

    protected void processKeyEvent(KeyEvent evt) {
	boolean alright = false;
	// Typed characters count only with no modifier held, so Shift- or Ctrl-combined keys never
	// insert text.
	if (evt.getModifiers() == 0) {
	    String text = getText();
	    int key = evt.getKeyChar();
	    if (signed) {
		int dot = getCaret().getDot();
		// The minus sign is accepted only while the caret sits at position 0.
		if (key == '-' && dot == 0) {
		    alright = true;
		}
	    }
	    // A second dot is refused: with text "3.1", typing '.' matches neither branch.
	    if (key == '.' && text.indexOf('.') == -1) {
		alright = true;
	    } else if ((key >= '0' && key <= '9') || key == KeyEvent.VK_ENTER
		    || key == KeyEvent.VK_BACK_SPACE) {
		alright = true;
	    }
	}
	// Navigation keys are matched by key code, so they still work with modifiers held.
	if (!alright) {
	    int key = evt.getKeyCode();
	    if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_RIGHT
		    || key == KeyEvent.VK_END || key == KeyEvent.VK_HOME) {
		alright = true;
	    }
	}

	// Rejected events are never forwarded, so the character never reaches the document.
	if (alright)
	    super.processKeyEvent(evt);
    }

}
