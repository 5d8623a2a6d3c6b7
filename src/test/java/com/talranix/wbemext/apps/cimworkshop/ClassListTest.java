/*
 * One server with apps.mof serves the class, and a cim-xml client logs in as guest, which the
 * server's authenticator accepts. The test drives one ClassList through its three ways of filling:
 * the full namespace, a search, and a class file.
 */
package com.talranix.wbemext.apps.cimworkshop;

import static org.junit.Assert.assertEquals;

import com.talranix.wbemext.apps.AppServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;

import javax.wbem.cim.CIMNameSpace;
import javax.wbem.client.CIMClient;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The class browser's list model against root/apps of apps.mof: sorted class names, searched by
 * prefix or pattern, or taken from a class file with the subclasses.
 */
public class ClassListTest {

    private static AppServer server;
    private static CIMClient client;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        server = AppServer.start(new String[] { "/mof/apps/apps.mof" });
        client = new CIMClient(new CIMNameSpace(server.host(), "root/apps"), new UserPrincipal("guest"),
                new PasswordCredential("guest"), "cim-xml");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void listsAndSearchesTheClasses() throws Exception {
        ClassList list = new ClassList(client, server.host(), "root/apps");
        // The full list comes back sorted by name.
        assertEquals("[APPS_Disk, APPS_Element, APPS_Host, APPS_HostDisk]", Arrays.toString(list.toArray()));
        // false means a prefix match that ignores case: lower-case apps_h matches APPS_Host and
        // APPS_HostDisk.
        list.updateSearchList("apps_h", false);
        assertEquals("[APPS_Host, APPS_HostDisk]", Arrays.toString(list.toArray()));
        // true means a regular expression found anywhere in the name, which here also ignores
        // case.
        list.updateSearchList("disk$", true);
        assertEquals("[APPS_Disk, APPS_HostDisk]", Arrays.toString(list.toArray()));
        // The file names two classes in unsorted order, yet the list ends up with all four names
        // sorted, because the subclasses come along.
        FileReader classes = new FileReader(AppServer.file(tmp.getRoot(), "classes.txt", "APPS_HostDisk\nAPPS_Element\n"));
        list.createCustomList(server.host(), "root/apps", new BufferedReader(classes), client);
        assertEquals("[APPS_Disk, APPS_Element, APPS_Host, APPS_HostDisk]", Arrays.toString(list.toArray()));
    }
}
