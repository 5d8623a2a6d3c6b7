/*
 * Stores instances of one class as XML files in a directory built from a root directory, the
 * namespace path and the class name. Each instance goes into a file named from a stable hash of
 * its key property values. Instances whose keys hash alike share one file, so every write reads
 * the whole file, edits the list in memory and rewrites it. A lookup by a full key reads a single
 * file, while any other condition scans every file in the class directory. Root directories come
 * from system properties and are cached after first use.
 */
package com.talranix.cxws.providers.repository;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.IncompleteInstanceException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NotFoundException;
import com.talranix.cxws.exceptions.WrongTypeException;
import com.talranix.cxws.wbem.CxToXml;
import com.talranix.cxws.wbem.FromXml;
import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.JDOMException;

/**
 * Repository provider is a simple local repository that stores
 * key->object data in an on-disk XML store.
 * <p>
 * The directory structure of the repository is:
 *
 * $ROOT/<namespace components>/ClassName
 *
 * Where $ROOT is the value of the cxws.repository.root system property
 * (or cxws.repository.private for private repositories).
 */
public abstract class RepositoryProvider implements LifecycleProvider {
    /**
     * System property naming the shared repository root, read once by getRootDirectory.
     */
    public static final String REPOSITORY_PROPERTY =
        "cxws.repository.root";
    /**
     * System property naming the private root; getPrivateRootDirectory falls back to the shared
     * root when it is unset, but setSegment reads it directly.
     */
    public static final String PRIVATE_REPOSITORY_PROPERTY =
        "cxws.repository.private";

    protected static TalraNixLogger logger =
        TalraNixLogger.getLogger(RepositoryProvider.class.getName());
    /**
     * Static, so one call to setReloading affects createInstance in every provider at once.
     */
    private static boolean reloading = false;

    /**
     * Chooses the private root for a fixed list of configuration class names and the shared root
     * for every other class.
     */
    public static LifecycleProvider forClass(CxClass cc) {
        String name = cc.getName();
        boolean privateRepository = false;
        String[] privateClasses = { "TALRANIX_BrocadeProviderConfig",
                                    "TALRANIX_CimProxyConfig",
                                    "TALRANIX_CiscoSNMPProviderConfig",
                                    "TALRANIX_ClariionProviderConfig",
                                    "TALRANIX_CxwsConfig",
                                    "TALRANIX_EmcProviderConfig",
                                    "TALRANIX_HdsProviderConfig",
                                    "TALRANIX_HpXpProviderConfig",
                                    "TALRANIX_McDataProviderConfig",
                                    "TALRANIX_McDataSNMPProviderConfig",
                                    "TALRANIX_NetAppFilerConfig",
                                    "TALRANIX_SnmpSwitchProviderConfig",
                                    "TALRANIX_SunDotHillProviderConfig",
                                    "TALRANIX_SunSystemOneProviderConfig",
                                    "TALRANIX_Win32ProviderConfig",
                                    "LSISSI_ProviderConfig" };
        // The name match ignores case, and the loop stops at the first match.
        for (int i = 0; i < privateClasses.length && !privateRepository; i++) {
            if (name.equalsIgnoreCase(privateClasses[i])) {
                privateRepository = true;
            }
        }

        return new ObfuscatingRepositoryProvider(cc, privateRepository);
    }

    /**
     * Provider name: obfuscating repository provider
     */
    public static String nameForClass(CxClass cc) {
        // Returns the name of the same provider class that forClass builds, whatever class is
        // passed.
        return ObfuscatingRepositoryProvider.class.getName();
    }

    /**
     * Used to mark that the repository is reloading and that
     * "already exists" exceptions can be ignored.
     */
    public static void setReloading(boolean reload) {
        // While true, createInstance returns the stored duplicate instead of throwing
        // AlreadyExistsException.
        reloading = reload;
    }

    /**
     * Both roots are filled lazily on first use and then kept for the life of the JVM.
     */
    private static File rootDirectory;
    private static File privateRootDirectory;
    private static File getRootDirectory() {
        if (rootDirectory == null) {
            String root = System.getProperty(REPOSITORY_PROPERTY);
            if (root == null) {
                // A missing shared root is fatal, because every provider needs a directory.
                throw new RuntimeException(REPOSITORY_PROPERTY + " not set");
            }
            rootDirectory = new File(root);
            logger.getLogger().info("Repository root directory is " +
                       rootDirectory.getAbsolutePath());
        }
        return rootDirectory;
    }

    private static File getPrivateRootDirectory() {
        if (privateRootDirectory == null) {
            String root = System.getProperty(PRIVATE_REPOSITORY_PROPERTY);
            if (root != null) {
                privateRootDirectory = new File(root);
            }
            // Reached only when the private property is unset; the shared root is used instead,
            // which throws if that property is also missing.
            if (privateRootDirectory == null) {
                logger.warnMessage(PRIVATE_REPOSITORY_PROPERTY +
                    " not set; initializing from " +
                    REPOSITORY_PROPERTY + " instead.");

                privateRootDirectory = getRootDirectory();
            }

            if (privateRootDirectory != null) {
                logger.getLogger()
                    .info("Private repository root directory is " +
                          privateRootDirectory.getAbsolutePath());
            }
        }

        return privateRootDirectory;
    }




    protected CxClass cc;
    protected File directory;
    /**
     * Uses the shared root.
     */
    public RepositoryProvider(CxClass cc) {
        this(cc, false);
    }

    public RepositoryProvider(CxClass cc, boolean privateRepository) {
        this(cc, privateRepository ? getPrivateRootDirectory() : getRootDirectory());
    }

    protected RepositoryProvider(CxClass cc, File root) {
        this.cc = cc;
        // The class directory is <root>/<namespace components>/<class name>; for example, root
        // /data, namespace "root/cimv2" and class Foo give /data/root/cimv2/Foo.
        this.directory = new File(getNamespaceDirectory(root, cc.getNamespace()), cc.getName());
    }

    /*
     * If set, our repository is <cimomName>/<segmentName>
     */
    public void setSegment(String cimomName, String segmentName) {
       // The stem comes straight from the private property, so the shared-root fallback does not
       // apply here.
       File stem = new File(System.getProperty(PRIVATE_REPOSITORY_PROPERTY));
       File root = new File(stem, cimomName);
       // A null or empty segment name drops that level, giving
       // <stem>/<cimomName>/<namespace>/<class>.
       if ((segmentName != null) && (segmentName.length() > 0)) {
          root = new File (root, segmentName);
       }
       this.directory = new File(getNamespaceDirectory(root, cc.getNamespace()), cc.getName());
    }

    /*
     * Split the namespace into its leading components
     * (everything before the last '/').
     */
    private String[] parseNamespace(CxNamespace ns) {
       ArrayList parts = new ArrayList();
       String nsName = ns.getName();
       // Only a slash after the first character splits, so "root/cimv2" gives ["root"] and "cimv2"
       // gives an empty array, and the last component is always dropped.
       while (nsName.indexOf('/') > 0) {
          int slash = nsName.indexOf('/');
          parts.add(nsName.substring(0, slash));
          nsName = nsName.substring(slash+1);
       }
       return (String[]) parts.toArray(new String[parts.size()]);
    }

    /**
     * Find all segments.
     * Segments are the subdirectories of every directory under the
     * private repository root, except the directory named like the
     * first component of this class's namespace.
     *
     * @return an array list of String[2]; each member is (top-level-dir,
     * segment-name), e.g. ("cims", "segment.example").
     */
    public ArrayList findSegments() {
       File root = getPrivateRootDirectory();
       File[] files = root.listFiles();
       // The first component of the namespace is the directory that we
       // want to ignore.
       String[] nsParts = parseNamespace(cc.getNamespace());
       // With no leading component, the whole namespace name is the excluded directory.
       File temp = new File(root, nsParts.length > 0 ? nsParts[0] : cc.getNamespace().getName());
       ArrayList segments = new ArrayList();
       // Only two levels are examined: each top-level directory and then its immediate
       // subdirectories, while plain files at either level are ignored.
       for (int i = 0; i < files.length; i++) {
           File f = files[i];
           if (f.isDirectory() && !f.equals(temp)) {
              File[] children = f.listFiles();
              for (int j = 0; j < children.length; j++) {
                  File child = children[j];
                  if (child.isDirectory()) {
                     segments.add(new String[] { f.getName(), child.getName() });
                  }
              }
           }
       }

       return segments;
    }

    /**
     * @return The name of the repository to which this
     * provider writes. (E.g., the directory in its filesystem).
     */
    public String getRepository() {
       return this.directory.getAbsolutePath();
    }

    /**
     * Run-to-run stable file name for the hash of
     * a primary key.
     */
    protected static String computeFileName(int hash) {
        // Concatenating a char with a String yields a String; the hex form is unsigned, so hash
        // 0x50000000 gives "r50000000" and -1 gives "rffffffff".
        return 'r' + Integer.toHexString(hash);
    }

    /**
     * Run-to-run stable hash code for the contents of
     * an instance's primary key.
     */
    protected static String computeFileName(CxInstance inst) {
        // Starts the fold from 0, the same seed the condition hash uses, so an instance and a
        // condition fixing its key values map to the same file.
        return computeFileName(durableHashValue(inst, false, 0));
    }

    /**
     * Run-to-run stable hash code for the contents of
     * the primary key of the instances matching this
     * condition.
     */
    protected static String computeFileName(CxCondition cond) {
        // Null means the condition does not pin a single object path, and callers must then scan
        // or skip.
        return cond.isObjectPath() ? computeFileName(durableHashValue(cond)) : null;
    }

    /**
     * Given a root directory (e.g. "/var/TALRANIX/data" or "c:\\TalraNix")
     * and a namespace, return the appropriate directory
     * (e.g. "/var/TALRANIX/data/com/TALRANIX" or "c:\\TalraNix\\com\\APPIQ")
     */
    protected static File getNamespaceDirectory(File root, CxNamespace ns) {
        String nsName = ns.getName();
        // Each leading component becomes a nested directory, and the remainder after the last
        // slash is the innermost one.
        while (nsName.indexOf('/') > 0) {
            int slash = nsName.indexOf('/');
            String step = nsName.substring(0, slash);
            nsName = nsName.substring(slash+1);
            root = new File(root, step);
        }
        return new File(root, nsName);
    }

    public void enumerateDirectInstances(final CxCondition cond,
                 final InstanceReceiver rcvr)
        throws Exception
    {
        // Creating the directory first means a class with nothing stored yields an empty listing
        // instead of a failure.
        directory.mkdirs();
        String fn = computeFileName(cond);
        // A full key names exactly one file, so only that file is read.
        if (fn != null) {
            readFile(new File(directory, fn), cond, rcvr);
        } else {
            if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
                logger.trace2("Searching directory " +
                           directory.getAbsolutePath());
            }
            File[] files = directory.listFiles();
            // listFiles returns null when the path cannot be read as a directory; this is logged
            // and the enumeration ends with no results.
            if (files == null) {
                logger.warnMessage("Unable to list files in " +
                                        directory.getAbsolutePath());
                return;
            }
            for (int i = 0; i < files.length; i++) {
                readFile(files[i], cond, rcvr);
            }
        }
    }

    /**
     * Read the instances stored in a file.
     */
    protected void readFile(File file, CxCondition cond, InstanceReceiver rcvr)
        throws IOException, JDOMException, NotFoundException
    {
        if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
            logger.trace2("Reading file " +
                               file.getAbsolutePath());
        }
        try {
            // A missing file is logged and treated as holding no instances, and FromXml skips an
            // instance naming something not found. Other read or parse errors propagate.
            FromXml.instances(new FileInputStream(file), cc.getNamespace(), rcvr);
        } catch (FileNotFoundException e) {
            logger.getLogger().warn("Couldn't find file " + file.getAbsolutePath());
        }
    }

    public CxInstance createInstance(CxProperty.Assignment[] propValues)
        throws AlreadyExistsException, Exception
    {
        // The file name depends only on the key properties, so a non-key property change never
        // moves an instance to another file.
        final CxInstance inst = new CxInstance(cc, propValues);
        String fn = computeFileName(inst);
        if (fn == null) {
            throw new IncompleteInstanceException(cc, propValues);
        }

        directory.mkdirs();
        File f = new File(directory, fn);
        // Slot 0 is reserved for the instance being created, and other instances sharing the file
        // are appended after it.
        final List/*<CxInstance>*/ instances = new ArrayList();
        instances.add(inst);
        // An existing file may hold an instance with equal keys or unrelated instances whose keys
        // merely hash alike.
        if (f.exists()) {
            readFile(f, CxCondition.ALWAYS,
                     new InstanceReceiver() {
                         protected void accept(CxInstance existing) {
                             if (inst.equals(existing)) {
                                 instances.set(0, existing);
                             } else {
                                 instances.add(existing);
                             }
                         }
                     }
            );

            // A reference comparison: slot 0 changes only when an equal stored instance replaced
            // it, which means a duplicate.
            if (instances.get(0) != inst) {
                if (!reloading) {
                    throw new AlreadyExistsException("Class " + cc.getName() +
                        " already has an instance named like " + inst);
                }
                // During reload the stored instance is returned and the file is left untouched.
                return (CxInstance)instances.get(0);
            }
        }

        // The new instance is written together with every other instance already in the file.
        writeFile(f, instances);
        return inst;
    }

    /**
     * Write a list of instances to a file. It's assumed
     * that all of them have diferent primary keys.
     * An empty list deletes the file.
     */
    protected void writeFile(File f, List/*<CxInstance>*/ instances)
        throws FileNotFoundException
    {
        // An empty list deletes the file, which lets deleteInstance remove the last instance
        // without leaving an empty file behind.
        if (instances.size() == 0) {
            if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
                logger
                    .trace2("Deleting file " +
                            f.getAbsolutePath());
            }
            f.delete();
        } else {
            if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
                logger
                    .trace2("Writing " + instances.size() + " instance" +
                            (instances.size() == 1 ? "" : "s") +
                            " to file " +
                            f.getAbsolutePath());
            }
            // FileOutputStream truncates the file, so the whole list must be written each time.
            // UTF-8, as the document's declaration says and FromXml reads it.
            CxToXml xml = new CxToXml(new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)),
                false, false, null);
            // Every file has the single root element "repository-instances" wrapping the
            // instances.
            xml.begin("repository-instances");
            try {
                for (int i = 0; i < instances.size(); i++) {
                    xml.instance((CxInstance)instances.get(i));
                }
            } finally {
                // Closing in finally releases the file even if writing an instance throws.
                xml.close();
            }
        }
    }

    public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues)
        throws WrongTypeException, IOException, JDOMException, NotFoundException
    {
        // Derived from the key values of inst, so the new property values cannot change which file
        // is used.
        String fn = computeFileName(inst);
        assert fn != null;

        directory.mkdirs();
        File f = new File(directory, fn);
        final List/*<CxInstance>*/ instances = new ArrayList();
        // If no stored instance equals inst, inst itself stays in slot 0 and is written, so this
        // also stores a new instance.
        instances.add(inst);
        /* Find any instance, not necessarily one that matches
         * all the conditions.
         */
        readFile(f, CxCondition.ALWAYS,
                 new InstanceReceiver() {
                     protected void accept(CxInstance existing) {
                         if (inst.equals(existing)) {
                             /* Take the existing instance, which will
                              * have the invisible attributes; just set
                              * the property values we were passed
                              */
                             instances.set(0, existing);
                         } else {
                             instances.add(existing);
                         }
                     }
                 }
        );        

        // Slot 0 holds the stored copy when one matched, so only the passed property values change
        // and its other attributes are kept.
        CxInstance winner = (CxInstance)instances.get(0);
        winner.setPropertiesOnly(propValues);

        writeFile(f, instances);
    }

    public void deleteInstance(final CxCondition cnd)
        throws InstanceNotFoundException, Exception
    {
        // A condition that does not name a full object path deletes nothing and raises no error.
        String fn = computeFileName(cnd);
        if (fn != null) {
            directory.mkdirs();
            File f = new File(directory, fn);
            final List/*<CxInstance>*/ instances = new ArrayList();
            readFile(f, CxCondition.ALWAYS,
                new InstanceReceiver() {
                    protected void accept(CxInstance existing) {
                        // Every instance in the file the condition rejects is kept, and matching
                        // ones are dropped by not copying them.
                        if (!cnd.test(existing)) {
                            instances.add(existing);
                        }
                    }
            }
            );
            // Rewrites the survivors; if none remain the file is deleted.
            writeFile(f, instances);
        }
    }

    /**
     * Utility method to compute a run-to-run stable
     * hash code for objects.
     */
    public static int durableHashValue(Object value, boolean caseInsensitive, int hash) {
        if (value instanceof String) {
            String svalue = (String)value;
            if (caseInsensitive) {
                svalue = svalue.toLowerCase();
            }
            // Character i is shifted left by 24 - (i % 25) bits, so "ab" gives (97 << 24) ^ (98 <<
            // 23) = 0x61000000 ^ 0x31000000 = 0x50000000.
            for (int i = 0; i < svalue.length(); i++) {
                hash = hash ^ (((int)svalue.charAt(i)) << 24 - (i % 25));
            }
        } else if (value instanceof Float) {
            hash ^= Float.floatToRawIntBits(((Float)value).floatValue());
        } else if (value instanceof Double) {
            long bits = Double.doubleToLongBits(((Double)value).doubleValue());
            // Takes the 32 bits at positions 24 through 55 of the bit pattern.
            hash ^= ((int)((bits & 0xffffffff000000L) >> 24));
        } else if (value instanceof Long) {
            long bits = ((Long)value).longValue();
            // Only the upper 32 bits of a long reach the hash.
            hash ^= ((int)(bits >> 32));
        } else if (value instanceof Number) {
            // Covers other Number types such as Integer, Short and Byte through intValue.
            hash ^= ((Number)value).intValue();
        } else if (value instanceof Character) {
            hash ^= (int)((Character)value).charValue();
        } else if (value instanceof Boolean) {
            // True flips every bit of the hash and false leaves it unchanged.
            hash ^= ((Boolean)value).booleanValue() ? ~0 : 0;
        } else if (value instanceof CxInstance) {
            CxInstance inst = (CxInstance)value;
            CxQualifierDefinition INSENSITIVE =
                inst.getCimClass().getNamespace().getQualifierDefinition("CaseInsensitive");
            // Key values are combined by XOR in turn, so two instances can reach the same hash;
            // shared files are handled by the read-and-rewrite paths.
            Iterator keys = inst.getCimClass().getKeyProperties();
            while (keys.hasNext()) {
                CxProperty key = (CxProperty)keys.next();
                // Keys marked CaseInsensitive are lowercased first, so "ABC" and "abc" land in the
                // same file.
                hash = durableHashValue(key.get(inst), 
                                        INSENSITIVE.getBoolean(key),
                                        hash);
            }
        } else if (value != null) {
            throw new IllegalArgumentException("No durable hash for " +
                   value.getClass().getName() + " " + value);
        } else {
            // A null value logs a warning with a stack trace and leaves the hash unchanged.
            logger.warnMessage("Computing a durable hash for null",
                                    new RuntimeException());
        }
        return hash;
    }

    public static int durableHashValue(CxCondition cond) {
        int hash = 0;
        CxQualifierDefinition INSENSITIVE =
            cond.getDomain().getNamespace().getQualifierDefinition("CaseInsensitive");
        // Walks the same key properties as the instance path, starting from 0, so matching key
        // values produce matching file names.
        Iterator keys = cond.getDomain().getKeyProperties();
        while (keys.hasNext()) {
            CxProperty key = (CxProperty)keys.next();
            Object value = cond.getRestriction(key);
            // Every key must have a fixed value; a condition that leaves one open cannot name a
            // single file.
            if (value instanceof CxCondition.OutOfBandValue) {
                throw new IllegalArgumentException(cond +
                    " doesn't fix a value for " + key.getName());
            }
            hash = durableHashValue(value, INSENSITIVE.getBoolean(key), hash);
        }
        return hash;
    }
}
