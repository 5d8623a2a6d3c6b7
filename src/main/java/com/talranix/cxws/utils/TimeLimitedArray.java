/*
 * Treats the value returned by the inherited get() as an Object array and gives its length and
 * elements, returning 0 or null when get() returns null.
 */
package com.talranix.cxws.utils;

/**
 * TimeLimitedArray is for finding the elements of the Time limited Cache, 
 * List of Objects will be available.
 * 
 */

public abstract class TimeLimitedArray extends TimeLimitedCache
{
    public TimeLimitedArray(long ttl) 
    {
        super(ttl);
    }

    public int getCount()
    {
        // A non-null value that is not an Object[] fails here with ClassCastException.
        Object tmpObj[] = (Object[]) get();
        int count = 0;
        if (tmpObj != null)
        {
            count = tmpObj.length ;
        }
        return count;
    }
    
    public Object get(int index)
    {
        Object tmpObj[] = (Object[]) get();
        if (tmpObj != null)
        {
            try {
            // An index that is negative or too large prints a message and returns null, the same
            // result as a missing array.
            return tmpObj[index];
            } catch (ArrayIndexOutOfBoundsException ex)
            {
                // index lies outside the cached array
                System.out.println("Exception - bigger array index");
            }
        }
        return null;
    }
}
