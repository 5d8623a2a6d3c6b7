package com.talranix.localization;

import com.talranix.utils.I18N;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Translates files by replacing symbolic references of the form
 * bundle.resourceName, enclosed in start and end tokens, with their
 * localized values from resource bundles.
 */
public class LocalizationEngine
{

    /** The tag to identify the beginning of a symbolic reference **/
    private String startToken = "$$";
    /**
     * These lengths must match the tokens; the two-token constructor recomputes them.
     */
    int beginMarkupLength = startToken.length();
    private String endToken = "$$";
    int endMarkupLength = endToken.length();
    
	private String destEncoding = "UTF-8";
    private boolean testMode = false;

	// To hold InputStream Result
	private BufferedInputStream localizedStream;

	public LocalizationEngine()
	{

	}

	public LocalizationEngine(String startToken, String endToken)
	{
		this.startToken = startToken;
		this.endToken = endToken;
		this.beginMarkupLength = startToken == null ? 0 : startToken.length();
		this.endMarkupLength = endToken == null ? 0 : endToken.length();
	}

	/**
	 * Will generate a file with the same name in a "localized" subdirectory off the file's
	 * parent.  ie file is "/opt/talranix/templates/templates_EN/Foo.vm".
	 * translateFile returns "/opt/talranix/templates/templates_EN/localized/Foo.vm"
	 * 
	 * @param fullpathName - The source file to translate
	 */
	public String translateFile(String fullpathName)
	{
		File rawFile = new File(fullpathName);
		String parentDirectory = rawFile.getParent().toString();
		String localizedDirectory = parentDirectory + File.separator + "localized" + File.separator;
		return translateFile(fullpathName, localizedDirectory);
	}

	/**
	 * Will generate the output file in the localizedDirectory path, using the name
	 * of the fullpath file.  ie file is "/opt/talranix/templates/templates_EN/Foo.vm".
	 * localizedDirectory is "/opt/talranix/templates/templates_EN/localized/"
	 * translateFile will generate "/opt/talranix/templates/templates_EN/localized/Foo.vm"
	 * 
	 * @param fullpathName - The source file to translate
	 * @param localizedDirectory - Output destination
	 */
	public String translateFile(String fullpathName, String localizedDirectory)
	{
		
		File rawFile = new File(fullpathName);
		String parentDirectory = rawFile.getParent().toString();
		// fullpathName needs a parent directory, otherwise getParent() returns null.
		String filename = fullpathName.substring(parentDirectory.length() + 1);
		
		try
		{
			InputStream localized = translateStream(fullpathName, localizedDirectory);
			if (localized != null)
			{
				try
				{
					localized.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		} 
		catch (RuntimeException e)
		{
			System.err.println(e.getMessage() + " translating file " + fullpathName + " to " + localizedDirectory);
			throw e; 
		}

		return localizedDirectory + File.separator + filename;
	}
	
	
	/**
	 * Translates a file and returns the InputStream of the translated file.
	 * 
	 * @param fullpathName 		Complete path of the file to be translated.
	 * @param localizedDirectory Directory to which the translated file will be written.
	 * @return 					InputStream of the translated file.
	 */
	public  InputStream translateStream(String fullpathName,
			String localizedDirectory) 
	{

		PrintWriter out = null;
		BufferedReader in = null;

		try 
		{
			// If the Translated Directory does not exists, create the directory
			// If it exists, just write on the files.
			if (!new File(localizedDirectory).exists()) 
			{
				// mkdir creates only the last level, so the parent must already exist.
				new File(localizedDirectory).mkdir();
			}

			// Get the name of the File and its parent Directory.
			File rawFile = new File(fullpathName);
			String parentDirectory = rawFile.getParent().toString();
			String filename = fullpathName.substring(parentDirectory.length() + 1);

			File localizedFile = new File(localizedDirectory, filename);

			// Initialize Reader and Writers
			in = new BufferedReader(new FileReader(fullpathName));
			
			// Perl files are always created in UTF-8 encoding.
			if(filename.indexOf(".pl") == -1 ) {
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(localizedFile), destEncoding)));
			} else {
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(localizedFile), "UTF-8")));
			}

			// Translate and Write to the files.
			localizeStream(out, in);
			out.flush();

			// set the InputStream
			localizedStream = new BufferedInputStream(new FileInputStream(
					localizedFile));
		} 
		catch (FileNotFoundException e) 
		{
			// A missing source or an output file that cannot be created surfaces as
			// RuntimeException.
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Checked errors and runtime errors from localization both surface here as
			// RuntimeException.
			throw new RuntimeException(e);
		}
		finally 
		{
			try 
			{
				if (out != null)
				{
					out.close();
				}
				if (in != null)
				{
					in.close();
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return localizedStream;
	}

	private void localizeStream(PrintWriter out, BufferedReader in) throws Exception
	{
		int lineNumber = 1;
		String line;

		while ((line = in.readLine()) != null)
		{
			outputText(line, out, lineNumber);
			lineNumber++;
		}
	}
	
	private void outputText(String text, PrintWriter out, int lineNumber) throws Exception
	{
		try
		{
			int beforeBeginMarkup = text.indexOf(startToken);

			if (beforeBeginMarkup < 0)
			{
				out.println(text);
				return;
			}

			out.write(text.substring(0, beforeBeginMarkup));

			String afterBeginMarkup = text.substring(beforeBeginMarkup + beginMarkupLength);

			int endMarkupIndex = afterBeginMarkup.indexOf(endToken);
			// With the default "$$" tokens the next "$$" closes the reference. For example, "Hi
			// $$Common.greet$$!" writes "Hi ", then the value of Common.greet, then recurses on
			// "!". A start token with no end token on the same line makes endMarkupIndex -1, and
			// substring throws.
			String markupString = afterBeginMarkup.substring(0, endMarkupIndex);

			String translatedString = localizeString(markupString, lineNumber);
			out.write(translatedString);

			String remainingTextOnLine = afterBeginMarkup.substring(endMarkupIndex + endMarkupLength);

			// Only the last, token-free part is written with println, so each input line ends with
			// exactly one line break.
			outputText(remainingTextOnLine, out, lineNumber);
		}
		catch (RuntimeException e)
		{
			System.err.println(e.getMessage() + " on line " + lineNumber + " text: " + text);
			throw e;
		}
	}

	private String localizeString(String markupString, int lineNumber) throws Exception
	{
		int periodIndex = markupString.indexOf(".");

		if (periodIndex <= 0)
		{
			throw new Exception("Line " + lineNumber + ". No bundle name in string " + markupString + " . Format should be bundle.resourceName.");
		}

		// The bundle name stops at the first period: "Common.label.name" gives bundle "Common" and
		// property "label.name".
		String bundleName = markupString.substring(0, periodIndex);
		String propertyName = markupString.substring(periodIndex + 1);
		
		if (propertyName == null || propertyName.length() == 0)
		{
			throw new Exception("Line " + lineNumber + ". No property name in markup string " + markupString);
		}

		// handle parameter
		String[] params = null;
		int openParen = propertyName.indexOf('(');
		if(openParen > 0)
		{
			// if the properyName have '(', then at least one parameter is expected
			int closeParen = 0;
			int nestingLevel = 0; // to handle nested "()"
			// find the matching ')'
			for (int i = openParen + 1; i < propertyName.length(); i++)
			{
				char c = propertyName.charAt(i);
				if (c == '(')
				{
					nestingLevel++;
				} else if (c == ')')
				{
					if(nestingLevel == 0)
					{
						closeParen = i;
						break;
					}
					else
					{
						nestingLevel--;
					}
				}
			}
			// Only a non-empty, closed argument list is split. For "name()" or a missing ')' the
			// parentheses stay in the property name. Text after the matching ')' is dropped.
			if(closeParen > openParen + 1)
			{
				String args = propertyName.substring(openParen + 1, closeParen);
				// Commas split arguments even inside nested parentheses; "str_Msg(a, b)" gives
				// params "a" and "b".
				StringTokenizer stringTokenizer = new StringTokenizer(args , ",");
				params = new String[stringTokenizer.countTokens()];
				int i=0;
				while (stringTokenizer.hasMoreElements()) {
					String s = (String) stringTokenizer.nextElement();
					params[i] = s.trim();
					i++;
				}
				propertyName = propertyName.substring(0, openParen);
			}
		}
		
		
		propertyName = propertyName.trim();

		// Check if the Cobranded String is present in the Cobranded Properties.
		String propertyValue = LocalizationUtilities.getCobrandedLocalizedString(bundleName, propertyName);

		if(null == propertyValue)
		{
			ResourceBundle rb = ResourceBundle.getBundle(bundleName, I18N.getCurrentLocale());

			if( rb == null )
			{
				throw new RuntimeException("Resource bundle " + bundleName + " is not found");
			}

			try
			{
				propertyValue = rb.getObject(propertyName).toString();
			}
			catch (MissingResourceException e)
			{
				// add the resource bundle and property name so that one attempting to find the error
				// will be told they have to look in this resource bundle for this property.
				throw new RuntimeException(e + " Resource bundle: " + bundleName + " property: " + propertyName, e);
			}
			if (propertyValue == null)
			{
				throw new RuntimeException("Property " + propertyName + " not found in resource bundle " + bundleName);
			}
		}

		// replace any nested markup strings with their localized values
		while (true)
		{
			int startIndex = propertyValue.indexOf(startToken);
			if(startIndex < 0) break;
			String nestedString = propertyValue.substring(startIndex + beginMarkupLength);
			int endIndex = nestedString.indexOf(endToken);
			// An empty reference or a start token without an end stops expansion and leaves the
			// rest as it is. Values must not refer back to themselves, directly or through others,
			// or expansion never ends.
			if (endIndex <= 0) break;
			else
			{
				nestedString = nestedString.substring(0, endIndex);
				int endIndexFromPropertyValue = startIndex + beginMarkupLength + endIndex;
				// Errors in nested references report line -1.
				String localizedNestedString = localizeString(nestedString, -1);
				propertyValue = propertyValue.substring(0, startIndex)
						+ localizedNestedString
						+ propertyValue.substring(endIndexFromPropertyValue + endMarkupLength);
			}
		}
		
		String stringToReturn = propertyValue;
		
		// to handle parameter: 
		// propertyValue may contain parameters in the form {0}, {1}...
		// param value might be localized.  use : $$ActionConstants.col_Name$$
		// for example: 
		//       com.talranix.webapp.CommonResources.str_AddDiscoveryMsg=Discovery job for {0} {1} has been added.
		//  $$col_IP$$:$$str_Agent$$
		//   $$str_AddDiscoveryMsg($$col_IP$$:$$str_Agent$$,203.0.113.89)$$
		if(params != null && params.length > 0)
		{
			for (int i = 0; i < params.length; i++)
			{
				String param = params[i];
				if(param == null) continue;
				if(param.length() <= (beginMarkupLength + endMarkupLength)) continue;
				// Only an argument wrapped whole in start and end tokens is localized; any other
				// argument passes through as literal text.
				if(param.indexOf(startToken)!=0) continue;
				if(param.lastIndexOf(endToken) != param.length()-(endMarkupLength)) continue;
				String subParam = param.substring(beginMarkupLength, param.length()-(endMarkupLength));
				params[i] = localizeString(subParam, lineNumber);
			}
			// MessageFormat runs only when there are arguments, so single quotes need doubling
			// only in values used with parameters.
			stringToReturn = MessageFormat.format(propertyValue, params);
		}
		
		if (testMode)
		{
			stringToReturn = LocalizationUtilities.fakeLocalize(stringToReturn);
		}
		return stringToReturn;
	}
	
}
