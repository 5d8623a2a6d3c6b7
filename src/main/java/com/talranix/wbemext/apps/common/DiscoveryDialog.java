/*
 * Modal dialog that collects an IP range, user name and password, then runs a ConfigAdder
 * discovery through the shared CIM client. The Discover button stays disabled until the document
 * listener sees text in all three fields. Clicking it, or pressing Enter while it has focus, calls
 * processForFinish. That method captures everything the discovery prints to System.out and shows
 * it in a message box. Because the constructor ends with setVisible(true) on a modal dialog,
 * constructing one blocks the caller until the dialog is disposed.
 */
package com.talranix.wbemext.apps.common;

import com.talranix.wbemext.apps.cimworkshop.ClassTreePane;
import com.talranix.wbemext.apps.configAdder.ConfigAdder;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.wbem.cim.CIMException;
import javax.wbem.client.CIMOMHandle;

public class DiscoveryDialog extends JDialog implements ActionListener,
        KeyListener, DocumentListener, MouseListener, WindowFocusListener,
        ComponentListener {

    private JButton cancelBtn = new JButton("Cancel");

    private JButton okBtn = new JButton("Discover");

    /**
     * Read once when the class loads, so centering always uses the screen size from that moment.
     */
    private final static Dimension screenSize = Toolkit.getDefaultToolkit()
            .getScreenSize();

    /**
     * Must equal the Discover button's label, because a JButton's default action command is its
     * text and actionPerformed matches on it.
     */
    private final String FINISH_COMMAND = "Discover";

    /**
     * Likewise must equal the Cancel button's label.
     */
    private final String CANCEL_COMMAND = "Cancel";

    private final String DISCOVERY_PROCESSING = "Discovery Processing...";

    private final String DISCOVERY_COMPLETE = "Discovery Complete";
    
    private final String DISCOVERY_FAILURE = "Discovery Failure";

    private ClassTreePane parent;

    private JPanel mainPanel;

    private JPanel buttonPanel;

    private JPanel inputPanel;

    private JLabel ipLabel;

    private JLabel userLabel;

    private JLabel passwordLabel;

    private JTextField iprangeField;

    private JTextField usernameField;

    private JPasswordField passwordField;

    private String iprangeString;

    private String usernameString;

    private String passwordString;

    private Dimension mainDim;

    private Dimension inputDim;

    private Dimension smallDim;

    private boolean okClicked = false;

    /**
     * Attached only to the Cancel button, so Escape on it closes the dialog without running
     * discovery.
     */
    protected class SpecialKeyListener extends KeyAdapter {

        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            }
        }
    }

    /*
     * Constructors
     */
    public DiscoveryDialog(ClassTreePane newParent) {
        parent = newParent;
        setTitle("Discovery");

        mainDim = new Dimension(220, 140);
        inputDim = new Dimension(200, 80);
        smallDim = new Dimension(220, 80);

        // dialog components
        okBtn.setEnabled(false);
        mainPanel = new JPanel();
        inputPanel = new JPanel();
        buttonPanel = new JPanel();

        ipLabel = new JLabel();
        userLabel = new JLabel();
        passwordLabel = new JLabel();

        iprangeField = new JTextField(12);
        iprangeField.setToolTipText("IP Range, i.e. 24.48.4-32.*");
        usernameField = new JTextField(12);
        passwordField = new JPasswordField(12);

        // special key response='escape'.
        SpecialKeyListener specialKeyListener = new SpecialKeyListener();

        // add to content Panel.
        getContentPane().add(mainPanel);

        // set text to labels.
        ipLabel.setText("IP Range:");
        userLabel.setText("User Name:");
        passwordLabel.setText("Password:");

        // With this dialog as key listener, Enter or Escape pressed while Discover has focus goes
        // to keyPressed.
        okBtn.addKeyListener(this);
        okBtn.addMouseListener(this);
        okBtn.addActionListener(this);

        cancelBtn.addActionListener(this);
        cancelBtn.addMouseListener(this);
        cancelBtn.addKeyListener(specialKeyListener);

        // set layout.
        inputPanel.setLayout(new GridLayout(3, 2, 5, 5));

        // add to input Panel
        inputPanel.add(ipLabel);
        inputPanel.add(iprangeField);
        inputPanel.add(userLabel);
        inputPanel.add(usernameField);
        inputPanel.add(passwordLabel);
        inputPanel.add(passwordField);

        // set preferred size.
        inputPanel.setPreferredSize(inputDim);

        // add to button Panel.
        buttonPanel.add(okBtn);
        buttonPanel.add(cancelBtn);

        // add to main panel.
        mainPanel.add(inputPanel);
        mainPanel.add("South", buttonPanel);

        // set preferred size.
        mainPanel.setPreferredSize(mainDim);

        // add listeners.
        addWindowFocusListener(this);
        addComponentListener(this);

        // attributes.
        setModal(true);
        setResizable(false);

        // pack and center.
        pack();

        // center the dialog.
        centerDialog();

        // set focus.
        iprangeField.requestFocus();

        /*
         * Listen for the document/value change
         */
        iprangeField.getDocument().addDocumentListener(this);
        usernameField.getDocument().addDocumentListener(this);
        passwordField.getDocument().addDocumentListener(this);

        // visibility.
        setVisible(true);
    }

    protected void processForFinish() {
    	getCursor();
    	// The wait cursor stays until the dialog is disposed or the cursor is reset after a
    	// failure.
    	Util.setWaitCursor(this);
        okClicked = true;
        setTitle(DISCOVERY_PROCESSING);

        iprangeString = iprangeField.getText();
        usernameString = usernameField.getText();
        passwordString = new String(passwordField.getPassword());
        
        // Discovery runs synchronously on the calling thread with the shared client, so the dialog
        // does not repaint until it returns.
        CIMOMHandle cimClient = CIMClientObject.getClient();
        
        ConfigAdder adder = new ConfigAdder(cimClient, iprangeString, 
            usernameString, passwordString);
        
        // capture the discovery output to show it to the user
        PrintStream out = System.out;
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        boolean success = false;
        
        try {
            System.setOut(new PrintStream(ostr));
            // success stays false when doDiscover throws CIMException.
            success = adder.doDiscover();
        } catch (CIMException ex) {
            // The trace goes to System.err, which is not redirected. The message box then shows
            // only what was printed before the failure.
            ex.printStackTrace(System.err);
        } finally {
            System.setOut(out);
        }
        String result = ostr.toString();

        // Title and icon follow the result; for example, a false result shows "Discovery Failure"
        // with the error icon.
        JOptionPane.showMessageDialog(parent,
                    result, (success) ? DISCOVERY_COMPLETE : DISCOVERY_FAILURE,
                    (success) ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);

        if (success) {
			dispose();
        } else {
        	Util.setDefaultCursor(this);
        }
    }

    protected void centerDialog() {
        // Places the dialog's centre at the screen centre; for a 1280-wide screen and a 300-wide
        // dialog, x = 640 - 150 = 490.
        setLocation(screenSize.width / 2 - getSize().width / 2,
                screenSize.height / 2 - getSize().height / 2);
    }

    public void actionPerformed(ActionEvent e) {
        String action_command = e.getActionCommand();

        // check action.
        if (action_command.equals(FINISH_COMMAND)) {
            // finish. (by clicking on the button).
            processForFinish();
        } else if (action_command.equals(CANCEL_COMMAND)) {
			dispose();
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        // check VK.
        if (e.getKeyCode() == e.VK_ENTER) {
            // finish. (by pressing Enter key).
            processForFinish();
        } else if (e.getKeyCode() == e.VK_ESCAPE) {
            // dispose.
            dispose();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void mousePressed(MouseEvent evt) {
    }

    public void mouseClicked(MouseEvent evt) {
    }

    public void mouseReleased(MouseEvent evt) {
    }

    public void mouseEntered(MouseEvent evt) {
        String tip = iprangeField.getToolTipText();
    }

    public void mouseExited(MouseEvent evt) {
    }

    /**
     * All three kinds of document change funnel into documentEvent, so any edit in any field
     * re-checks the button state.
     */
    public void changedUpdate(DocumentEvent evt) {
        documentEvent(evt);
    }

    public void insertUpdate(DocumentEvent evt) {
        documentEvent(evt);
    }

    public void removeUpdate(DocumentEvent evt) {
        documentEvent(evt);
    }

    public void windowGainedFocus(WindowEvent e) {
        // for now, do nothing...
    }

    public void windowLostFocus(WindowEvent e) {
        // Pulls focus back to the dialog whenever another window takes it.
        requestFocus();
    }

    public void componentResized(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    /**
     * Enables Discover only when all three fields are non-empty; for example, a filled IP range
     * and user name with an empty password keeps it disabled.
     */
    public void documentEvent(DocumentEvent evt) {
        // length>0.
        if (iprangeField.getText().length() > 0
                && usernameField.getText().length() > 0
                && new String(passwordField.getPassword()).length() > 0) {
            // enabled.
            okBtn.setEnabled(true);
        } else {
            okBtn.setEnabled(false);
        }
    }
}
