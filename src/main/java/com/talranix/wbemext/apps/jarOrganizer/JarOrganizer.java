/*
 * Copies a set of jars into an output directory, leaving out every class that also exists in the
 * first jar named on the command line. parseArguments fills outputDir, verbose and inputFiles; run
 * checks them, buildMap collects the base class names of the first jar into classNames, and
 * processJar then copies each further jar entry by entry, skipping directories and any class whose
 * base name is in that set. getBaseName maps nested classes to their outer class, so a class in
 * the first jar also removes its nested classes from the other jars. Every usage call prints a
 * message and ends the JVM with status -1.
 */
package com.talranix.wbemext.apps.jarOrganizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarOrganizer
{
    private String args[];
    private File outputDir = null;
    private boolean verbose = false;
    private List inputFiles = new LinkedList();
    /**
     * Holds paths without ".class" and without any "$..." suffix; filled by buildMap and read by
     * processJar.
     */
    private HashSet classNames = new HashSet();

    public static void main(String args[])
    {
        (new JarOrganizer(args)).run();
    }

    private void run()
    {
	try
	{
	    parseArguments();

	    if (outputDir == null)
		usage("Please specify an output directory.");

	    // The first jar serves only as the reference, so a second jar is needed to produce any
	    // output.
	    if (inputFiles.size() < 2)
		usage("Please specify at least two jar files.");

	    Iterator iter = inputFiles.iterator();
	    File firstFile = (File) iter.next();
	    if (verbose)
		System.out.println("Reading " + firstFile);

	    // The reference set has to be complete before the first copy starts.
	    buildMap(firstFile);
	    while (iter.hasNext())
	    {
		File inputFile = (File) iter.next();
		File outputFile = new File(outputDir, inputFile.getName());
		if (verbose)
		    System.out.println("Processing " + inputFile + " to "
				       + outputFile);

		processJar(inputFile, outputFile);
	    }
	} catch (Throwable ex)
	{
	    ex.printStackTrace(System.err);
	}
    }

    private void buildMap(File file)
    {
	JarFile jarFile = null;
	try
	{
	    jarFile = new JarFile(file, true);
	} catch (Exception e)
	{
	    // usage exits the JVM, so jarFile is never null once this point is passed.
	    usage(file + " is not a valid jar file.");
	}

	Enumeration enumeration = jarFile.entries();
	while (enumeration.hasMoreElements())
	{
	    JarEntry entry = (JarEntry) enumeration.nextElement();

	    /*
	     * Keep a set of all classes in this dev jar so that these
	     * classes can be skipped when copying the other jars.
	     */
	    String fullName = entry.getName();
	    // The suffix check ignores case, and getBaseName always strips six characters from the
	    // end.
	    if (!fullName.toLowerCase().endsWith(".class"))
		continue;

	    String baseName = getBaseName(fullName);
	    if (verbose)
		System.out.println("  " + fullName);
	    classNames.add(baseName);
	}
    }

    private void processJar(File inputFile, File outputFile)
	throws IOException
    {
	int BUFFER_SIZE = 2048;
	byte []data = new byte[BUFFER_SIZE];
	JarInputStream jarInputStream = null;
	JarOutputStream jarOutputStream = null;

	try
	{
	    FileInputStream fileInputStream = new FileInputStream(inputFile);
	    jarInputStream = new JarInputStream(fileInputStream, true);
	} catch (Exception e)
	{
	    usage(inputFile + " is not a valid jar file.");
	}

	// The manifest is read separately because JarInputStream does not return it as an entry; it is
	// handed to the output stream instead.
	Manifest manifest = jarInputStream.getManifest();

	try
	{
	    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
	    // A jar without a manifest is copied without one.
	    jarOutputStream = manifest == null ? new JarOutputStream(fileOutputStream)
		: new JarOutputStream(fileOutputStream, manifest);
	} catch (Exception e)
	{
	    usage("Cannot create " + outputFile + " - " + e);
	}

	JarEntry entry;
	while ((entry = jarInputStream.getNextJarEntry()) != null)
	{
	    boolean copy = false;
	    String fullName = entry.getName();

	    // Directory entries are not copied; only file entries reach the output.
	    if (fullName.endsWith("/"))
		continue;

	    if (!fullName.toLowerCase().endsWith(".class"))
		copy = true;
	    else
	    {
		// Non-class files are always copied, while classes are copied only when their base name is
		// not in the reference set.
		if (!classNames.contains(getBaseName(fullName)))
		    copy = true;
	    }

	    if (copy)
	    {
		// Only the entry name is carried over, so other entry metadata is not copied.
		JarEntry outEntry = new JarEntry(entry.getName());
		jarOutputStream.putNextEntry(outEntry);

		int count = 0;
		// read returns -1 at the end of the current entry, not at the end of the jar.
		while (-1 != (count = jarInputStream.read(data, 0, BUFFER_SIZE)))
		{
		    jarOutputStream.write(data, 0, count);
		}
		jarOutputStream.closeEntry();
	    } else
	    {
		if (verbose)
		    System.out.println("  Skipping " + fullName);
	    }
	}

	jarInputStream.close();
	jarOutputStream.flush();
	jarOutputStream.close();
    }

    private String getBaseName(String fullName)
    {
	// Example: "a/b/Outer$Inner.class" becomes "a/b/Outer". A '$' before the last slash, as in
	// "x$y/C.class", is left alone, which gives "x$y/C". The cut at lastDollarSign can be made on
	// fullName because both strings share the same prefix.
	String baseName = fullName.substring(0, fullName.length() - ".class".length());
	int lastSlash = baseName.lastIndexOf('/');
	int lastDollarSign = baseName.lastIndexOf('$');
	if (lastDollarSign > -1 && lastDollarSign > lastSlash)
	    baseName = fullName.substring(0, lastDollarSign);
	return baseName;
    }

    private void parseArguments()
    {
	if (args.length == 0)
	    usage();

	int i = 0;
	while (i < args.length)
	{
	    String arg = args[i++];
	    if (arg.equals("-o"))
	    {
		// "-o" consumes the following argument, which must name an existing directory; a later
		// "-o" replaces an earlier one.
		String dirName = args[i++];
		outputDir = new File(dirName);
		if (!outputDir.isDirectory())
		    usage(dirName + " is not a directory");
	    } else if (arg.equals("-v"))
		verbose = true;
	    else
	    {
		// Any other argument is a jar path; the order is kept, so the first one becomes the
		// reference jar.
		String fileName = arg;
		File file = new File(fileName);
		inputFiles.add(file);
	    }
	}
    }

    JarOrganizer(String args[])
    {
	this.args = args;
    }


    private static void usage(String message)
    {
	System.out.println(message);
	usage();
    }

    private static void usage()
    {
	System.out.println("Usage: JarOrganizer [-v] -o outputDir <development jar> <other jars>...");
	System.exit(-1);
    }
}
