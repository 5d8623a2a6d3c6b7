/*
 * Wraps the file-backed repository provider so that a password property is kept encrypted on disk
 * and handed out decrypted. Reads pass each instance through a receiver that decrypts it before
 * forwarding, and writes replace instances with encrypted copies before delegating. Each
 * instance's key is its systemName value, or the literal string "systemName" when that value is
 * absent.
 */
package com.talranix.cxws.providers.repository;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.NotFoundException;
import com.talranix.cxws.utils.PersistenceObfuscator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.jdom.JDOMException;

public class ObfuscatingRepositoryProvider extends RepositoryProvider
	{
	public static final String	PASSWORD	= "password";
	public static final String SYSTEM_NAME = "systemName";
	private	CxProperty	password;
	private	CxProperty	systemName;
	
	public ObfuscatingRepositoryProvider(CxClass c)
		{
		this(c, false);
		}
	
	public ObfuscatingRepositoryProvider(CxClass c, boolean privateRepo)
		{
		super(c, privateRepo);
		initialize(c);
		}
	
    public ObfuscatingRepositoryProvider(CxClass c, File repoFileI)
	    {
        super(c, repoFileI);
        initialize(c);
	    }
    
	/**
	 * systemName is only looked up when the class has a password property; otherwise both stay
	 * null and reads and writes pass instances through unchanged.
	 */
	private void initialize(CxClass c)
		{
		password	= c.getPropertyOrNull(PASSWORD);
		if(password != null)
			{
			systemName	= c.getPropertyOrNull(SYSTEM_NAME);
			}
		}

	protected void readFile(File f, CxCondition cond, InstanceReceiver rcvr) throws IOException, NotFoundException, JDOMException
		{
		super.readFile(f, cond, new InstanceReceiver()
			{
			protected void accept(CxInstance i)
				{
				// Null instances and those with no password value are forwarded as they are;
				// otherwise the password is replaced in place before the caller's receiver sees
				// the instance.
				if(password != null && i != null && password.get(i) != null)
					{
					String key = systemName != null ? (String)systemName.get(i) : null;
					if(key == null)
						{
						key = SYSTEM_NAME;
						}
					password.set(i, ObfuscatingRepositoryProvider.this.decrypt(key, (String)password.get(i)));
					}
				rcvr.test(i);
				}
			});
		}

	protected String decrypt(String key, String toDecrypt)
		{
		return PersistenceObfuscator.decrypt(key, toDecrypt);
		}

	/**
	 * Entries in the given list are replaced by new instances carrying the encrypted password, so
	 * after this returns the caller's list holds the encrypted form.
	 */
	protected void writeFile(File f, List instances) throws FileNotFoundException
		{
		if(password != null)
			{
			int		n	= instances.size();
			for(int i = 0; i < n; i++)
				{
				CxInstance	inst = (CxInstance)instances.get(i);
				if(password.get(inst) != null)
					{
					Object	vals[]	= inst.getValues();
					
					String	key	= systemName != null ? (String)systemName.get(inst) : null;
					if(key == null)
						{
						key	= SYSTEM_NAME;
						}
					password.set(vals, PersistenceObfuscator.encrypt(key, (String)password.get(inst)));
					instances.set(i, new CxInstance(inst.getCimClass(), vals));
					}
				}
			}
		super.writeFile(f, instances);
		}

	}
