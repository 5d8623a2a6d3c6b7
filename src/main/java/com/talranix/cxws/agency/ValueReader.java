package com.talranix.cxws.agency;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt64;
import javax.wbem.cim.UnsignedInt8;

/**
 * This abstract class defines a general mechanism for reading Agency-format
 * objects. It deals with the major Agency types, and leaves support for
 * arbitrary CxInstances and CxClasses up to its subclasses.
 * 
 */
public abstract class ValueReader {
    /**
     * Read a counter from the given buffer, leaving it positioned just after
     * the counter, and returning the count.
     */
    public static int readCount(ByteBuffer buff) {
        // A first byte of 0 to 254 is the count itself; 0xFF is an escape meaning a 4-byte int
        // follows. The writer emits 300 as FF 00 00 01 2C.
        byte b = buff.get();
        return b != (byte) 0xFF ? 0xFF & b : buff.getInt();
    }

    /**
     * Read a length-encoded string from the given buffer, leaving it positioned
     * just after the string, and returning the string.
     */
    public static String readString(ByteBuffer buff) {
        int c = readCount(buff);
        try {
            // This needs an array-backed buffer, because the string is decoded straight from the
            // backing array at the current position.
            String s = new String(buff.array(), buff.position(), c, "UTF-8");
            // Decoding from the array does not move the buffer, so the position is advanced by the
            // byte count here.
            buff.position(buff.position() + c);
            return s;
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("Can't happen", e);
        }
    }

    /**
     * Base class for cache entries, identified by a template number.
     */
    private static class Numbered {
        private int templateNo;

        public Numbered(int templateNo) {
            this.templateNo = templateNo;
        }
    }

    /**
     * Class description in-line
     */
    protected static class Template extends Numbered {
        public String classname;
        public boolean keysonly;
        public String[] propnames;
        public byte[] types;

        public Template(int templateNo, boolean keysonly, String classname, String[] propnames, byte[] types) {
            super(templateNo);
            this.classname = classname;
            this.keysonly = keysonly;
            this.propnames = propnames;
            this.types = types;
        }

        public Template(int templateNo, boolean keysonly, String classname, String[] propnames) {
            this(templateNo, keysonly, classname, propnames, null);
        }

    }

    /**
     * A value remembered under a template number, so that later messages can
     * recall it.
     */
    private static class Memorable extends Numbered {
        private Object value;

        public Memorable(int templateNo, Object value) {
            super(templateNo);
            this.value = value;
        }

    }

    /**
     * Read a value from the given buffer, leaving it positioned just after the
     * value, and returning the value. The CIM semantics of the value will
     * <b>not</b> be recorded; the {@link #asNull} method may be used to convert
     * a null value to a typed null value, but there will be no further
     * indications of the expected type of the value.
     * 
     * @param buff
     *                the {@link ByteBuffer} being read from
     */
    public Object readValue( ByteBuffer buff) throws Exception {
        // the first byte is the type code of the value
        byte b = buff.get();
        // The type codes here match the ones ValueWriter writes. Code 16 is an untyped null.
        switch (b) {
        case 16:
            return null;
        case 17:
            return Byte.valueOf(buff.get());
        case 18:
            // Masking gives the unsigned range, so byte 0xFF reads as 255 rather than -1.
            return new UnsignedInt8((short) (0xFF & buff.get()));
        case 19:
            return Short.valueOf(buff.getShort());
        case 20:
            return new UnsignedInt16(0xFFFF & buff.getShort());
        case 21:
            return Integer.valueOf(buff.getInt());
        case 22:
            // The long mask keeps values above 2^31 - 1 positive; FF FF FF FF reads as 4294967295.
            return new UnsignedInt32(0xFFFFFFFFL & buff.getInt());
        case 23:
            return Long.valueOf(buff.getLong());
        case 24:
            byte[] bytes = new byte[8];
            buff.get(bytes);
            return new UnsignedInt64(bytes);
        case 25:
            return Float.valueOf(buff.getFloat());
        case 26:
            return Double.valueOf(buff.getDouble());
        case 27:
            byte bb = buff.get();
            // Only 0x00 and 0xFF are accepted, which are the two bytes the writer produces.
            if (bb != 0 && bb != (byte) 0xFF) {
                throw new RuntimeException("Invalid Boolean value " + bb);
            }
            return bb == (byte) 0xFF ? Boolean.TRUE : Boolean.FALSE;
        case 28:
            return Character.valueOf(buff.getChar());
        case 29:
            return readString(buff);
        case 30:
        case 31:
            // Code 31 marks an instance carrying key properties only. Neither code 30 nor 31
            // carries a template.
            return readInstance(buff, b == 31, false, 0);
        case 32:
            int c = readCount(buff);
            // Each element takes at least its one-byte type code, so a count above the remaining
            // bytes cannot be valid. The check also stops a huge or negative escaped count from
            // allocating the array.
            if (c < 0 || c > buff.remaining()) {
                throw new RuntimeException("Invalid array count " + c);
            }
            Object[] array = new Object[c];
            for (int i = 0; i < c; i++) {
                array[i] = readValue(buff);
            }
            return array;
        case 33:
        case 34:
            // The template number is read before the instance body, as an unsigned 16-bit value.
            // Code 34 is the keys-only form.
            return readInstance(buff,b == 34, true, 0xFFFF & buff.getShort());
        case 35:
            // The number must name a Template stored earlier; a value stored under code 36 fails
            // the cast here.
            return readSimilarInstance( buff, (Template)getCache(0xFFFF & buff.getShort()));
        case 36:
            // The number is registered only after the value has been read, so the value cannot
            // refer to its own number. Reusing a number throws in addCache.
            int tno = 0xFFFF & buff.getShort();
            Object value = readValue(buff);
            addCache( new Memorable( tno, value));
            return value;
        case 37:
            // Code 37 recalls a value stored under code 36; a number naming a Template fails the
            // cast.
            return ((Memorable)getCache(0xFFFF & buff.getShort())).value;
        case 38:
            return readClassdef(buff);
        case 39:
            return asDatetime(readString(buff));
        case 40:
            // A typed null: the type that follows is consumed and handed to asNull.
            return asNull(readType(buff));
        case 41:
            return readFullInstance( buff);
        default:
            throw new RuntimeException("Code " + Message.getCodeName(b) + " not understood as a value");
        }
    }

    /**
     * Read an instance from the given buffer, leaving it positioned just after
     * the instance, and returning the instance. The instance is read without
     * a template.
     * 
     * @param buff
     *                the {@link ByteBuffer} being read from
     * @param keysOnly
     *                true if only the key properties are present
     */
    public Object readInstance( ByteBuffer buff, boolean keysOnly) throws Exception {
    	// Untemplated form, so the template number is passed as 0.
    	return readInstance(buff, keysOnly, false, 0);
    }
    
    /**
     * Read an instance from the given buffer, leaving it positioned just after
     * the instance, and returning the instance.
     * 
     * @param buff
     *                the {@link ByteBuffer} being read from
     * @param keysOnly
     *                true if only the key properties are present
     * @param template
     *                true if the instance carries a template description
     * @param tno
     * 				the template number
     */
    protected abstract Object readInstance( ByteBuffer buff, boolean keysOnly, boolean template, int tno) throws Exception;

    /**
     * Read instance data using a template
     * 
     * @param buff
     *                the {@link ByteBuffer} being read from
     * @param template
     *                the cached template describing the instance
     */
    protected abstract Object readSimilarInstance( ByteBuffer buff, Template template) throws Exception;

    /**
     * Read a full instance from the given buffer. This implementation does not
     * support it and always throws.
     * 
     * @param buff
     *                the {@link ByteBuffer} being read from
     */
    protected Object readFullInstance( ByteBuffer buff) throws Exception {
    	// Subclasses override this to accept code 41, which the writer emits when class origins or
    	// qualifiers are requested.
    	throw new UnsupportedOperationException("FULL_INSTANCE_VALUE not readable by "+getClass().getName());
    }
    
    /**
     * This method is called when reading a null value that carries a type,
     * and is called with the value returned by {@link #readType} for that
     * type. It returns the object that you want to represent that value.
     * 
     * @param type
     *                the type being processed
     * @return the value to return; this implementation returns null
     */
    protected Object asNull( Object type) {
        return null;
    }
    
    /**
     * This method is called when reading a datetime value, and is called
     * with a String giving the timestamp. It returns the object that you want
     * to represent that value; this implementation returns the string itself.
     */
    protected Object asDatetime(String s)
    {
    	return s;
    }

    /**
     * Read a type description from the buffer, leaving the buffer positioned
     * after the type. The objects returned will be used only as type values,
     * and will not be further analyzed -- they'll be passed back to the
     * subclass in {@link #asNull}.
     * 
     * @return the object to use for type information of the value; this
     *         implementation returns the class name for references and null
     *         otherwise
     */
    protected Object readType( ByteBuffer buff) {
        byte b = buff.get();
        switch (b) {
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 39:
            return null;
        case 30:
            // A reference type carries its class name, which becomes the type object passed to
            // asNull.
            return readString(buff);
        case 32:
            // The element type must still be consumed to keep the buffer aligned, but it is
            // discarded, so a reference class inside an array type is lost.
            readType(buff);
            return null;
        default:
            throw new UnsupportedOperationException("Unexpected type code: " + b);
        }
    }

    /**
     * Reading a class definition is not supported; this always throws.
     */
    protected Object readClassdef( ByteBuffer buff) throws Exception {
        throw new UnsupportedOperationException("Can't read class definition (shouldn't have to)");
    }

    //
    // CACHE MANAGEMENT
    //
    private List cache = new ArrayList();

    /**
     * The search is linear, and entries are never removed, so template numbers stay unique for the
     * life of this reader.
     */
    private Numbered getCacheOrNull( int tno) {
        for (int i = 0; i < cache.size(); i++) {
            Numbered nugget = (Numbered)cache.get(i);
            if (nugget.templateNo == tno) {
                return nugget;
            }
        }
        return null;
    }

    private Numbered getCache( int tno) {
        Numbered nugget = (Numbered)getCacheOrNull(tno);
        if (nugget == null) {
            throw new RuntimeException("Reader cache has nothing under template_no " + tno);
        }
        return nugget;
    }

    /**
     * Add the given object to the cache; fails if its template number is
     * already in use.
     */
    protected void addCache( Numbered nugget) {
        // Template numbers may not be reused: a second entry with the same number would be
        // unreachable because lookup returns the first match.
        if (getCacheOrNull(nugget.templateNo) != null) {
            throw new RuntimeException("Reader cache already has a template_no " + nugget.templateNo);
        }
        cache.add(nugget);
    }
}
