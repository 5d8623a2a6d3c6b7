/*
 * The DiscoveryDialog constructor blocks while the modal dialog is open, so everything a user
 * would do happens in a Swing timer on the event thread. The assertions run only once the
 * constructor returns. The client is made the shared connection before the dialog opens. The
 * result is checked twice: in the message text, and by reading the created TALRANIX_Config over
 * the same client.
 */
package com.talranix.wbemext.apps.common;

import static org.junit.Assert.assertTrue;

import com.talranix.wbemext.apps.AppServer;
import com.talranix.wbemext.apps.cimworkshop.ClassTreePane;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

import org.junit.Assume;
import org.junit.Test;

/**
 * Example: the discovery dialog on a running server (device-providers.mof's device providers) with the
 * GUI's shared connection. It needs a display; in headless mode (as in CI) the test is skipped.
 * The dialog is modal, so a timer plays the user: it types address, user and password, presses
 * Discover and closes the result message.
 */
public class DiscoveryDialogTest {

    @Test
    public void discoversFromTheDialog() throws Exception {
        Assume.assumeFalse("the dialog needs a display", GraphicsEnvironment.isHeadless());
        AppServer server = AppServer.start(new String[] { "/mof/device-providers.mof" }).withRmi();
        final CIMClient client = new CIMClient(new CIMNameSpace(server.host(), "root/cimv2"),
                new UserPrincipal("guest"), new PasswordCredential("guest"), "cim-xml");
        CIMClientObject.setClient(client);
        final StringBuffer message = new StringBuffer();
        // An array so the lambda can set it; it keeps Discover from being pressed again on later
        // ticks while the dialog is still showing.
        final boolean[] pressed = new boolean[1];
        // Fires every 200 ms on the event thread, which keeps running timers while a modal dialog
        // waits.
        Timer user = new Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing())
                    continue;
                if (w instanceof DiscoveryDialog && !pressed[0]) {
                    List fields = new ArrayList();
                    List buttons = new ArrayList();
                    // collect finds the fields in component order: address, user, password. The
                    // password field counts because JPasswordField extends JTextField.
                    collect((Container) w, fields, buttons);
                    ((JTextField) fields.get(0)).setText("127.0.0.9");
                    ((JTextField) fields.get(1)).setText("admin");
                    ((JTextField) fields.get(2)).setText("pw");
                    final JButton discover = (JButton) buttons.get(0);
                    pressed[0] = true;
                    // The click is posted as a later event, so this pass over the windows finishes
                    // first.
                    SwingUtilities.invokeLater(() -> discover.doClick());
                } else if (w instanceof JDialog && !(w instanceof DiscoveryDialog)) {
                    // Any other showing dialog is taken as the result message. Its first content
                    // component is the JOptionPane, whose message text is kept, and dispose closes
                    // it.
                    message.append(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
                    w.dispose();
                }
            }
        });
        user.start();
        try {
            new DiscoveryDialog(new ClassTreePane());
            assertTrue(message.toString(), message.toString().contains("Name = \"disk:127.0.0.9\";"));
            // The configuration for the typed address must exist with Enable set to true.
            assertTrue(client.getInstance(new CIMObjectPath("TALRANIX_Config.Name=\"disk:127.0.0.9\""),
                    false, false, false, null).getProperty("Enable").getValue().getValue().equals(Boolean.TRUE));
        } finally {
            // Stopped in finally, so a failed assertion leaves no timer running and no server
            // open.
            user.stop();
            server.stop();
        }
    }

    private static void collect(Container c, List fields, List buttons) {
        // Searches depth first in component order. A JButton is matched before the Container test,
        // so its children are not searched.
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component x = c.getComponent(i);
            if (x instanceof JTextField)
                fields.add(x);
            else if (x instanceof JButton)
                buttons.add(x);
            else if (x instanceof Container)
                collect((Container) x, fields, buttons);
        }
    }
}
