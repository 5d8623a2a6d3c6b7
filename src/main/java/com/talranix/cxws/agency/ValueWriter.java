/*
 * Encodes Java values, CIM instances and CIM classes into an in-memory byte stream, each value as
 * a one-byte type code followed by its payload, using the same codes that ValueReader decodes.
 * writeValue dispatches on the runtime class of the value, and the class, property, method,
 * qualifier and type writers recurse back through writeValue, writeType, writeString and
 * writeCount. All output lands in one ByteArrayOutputStream, and every multi-byte number passes
 * through one shared 8-byte scratch buffer, so calls on one writer must not interleave. The flags
 * bitmask, set by the constructor or reset, decides how instances, nulls, datetimes and qualifiers
 * are encoded; writeTo copies the finished bytes out.
 */
package com.talranix.cxws.agency;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifiable;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt64;
import javax.wbem.cim.UnsignedInt8;

/**
 * This class defines a general mechanism for "writing" Agency-format objects
 * into an internal byte stream.
 * 
 */
public class ValueWriter {
    /**
     * Holds every encoded byte until reset; writeTo copies from it without clearing it.
     */
    protected ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    /**
     * ByteBuffer.allocate gives big-endian order, so numbers go out most significant byte first;
     * each write copies 2, 4 or 8 bytes from index 0.
     */
    protected ByteBuffer outbuf = ByteBuffer.allocate(8);
    /**
     * Bit 1 means paths only, 2 types, 4 qualifiers, 8 class origin and 0x10 shallow only;
     * writeInstance and writeFullInstance change it temporarily.
     */
    int flags = 0;

    public ValueWriter() {
        this(0);
    }

    public ValueWriter( int flags) {
        this.flags = flags;
    }

    public void reset() {
        reset(0);
    }

    /**
     * Clears the written bytes and replaces the flags, so one writer can encode another message
     * from scratch.
     */
    public void reset( int flags) {
        byteStream.reset();
        this.flags = flags;
    }

    public int size() {
        return byteStream.size();
    }

    public boolean includeClassOrigin() {
        return (flags & 8) != 0;
    }

    public boolean includeQualifiers() {
        return (flags & 4) != 0;
    }

    public boolean includeTypes() {
        return (flags & 2) != 0;
    }

    /**
     * Return true iff properties that are not part of an object-path should be
     * omitted.
     */
    public boolean pathsOnly() {
        return (flags & 1) != 0;
    }

    /**
     * Return true iff the shallow-only flag is set.
     */
    public boolean shallowOnly() {
        return (flags & 0x10) != 0;
    }

    /**
     * Call reset afterwards before reusing the writer, or the next message is appended to these
     * bytes.
     */
    public void writeTo( OutputStream ostream) throws IOException {
        byteStream.writeTo(ostream);
    }

    public void writeValue( Object value) throws IOException {
        writeValue(value, null);
    }

    public void writeValue( Object value, CxType type) throws IOException {
        // A null becomes code 40 plus a type only when types are wanted and a type is known, so
        // the reader's asNull can receive that type; otherwise it is the bare code 16.
        if (value == null) {
            if (includeTypes() && type != null) {
                byteStream.write(40);
                writeType(type);
            } else {
                byteStream.write(16);
            }
        } else if (value instanceof String) {
        	// Datetimes get code 39 only when types are included; otherwise they go out as
        	// ordinary strings with code 29 and are read back as plain String.
        	byteStream.write(type==CxType.DATETIME && includeTypes() ? 39 : 29);
            writeString((String)value);
        } else if (value instanceof Boolean) {
            byteStream.write(27);
            // True is written as 0xFF and false as 0, the only two bytes the reader accepts.
            byteStream.write(((Boolean)value).booleanValue() ? 0xFF : 0);
        } else if (value instanceof Byte) {
            byteStream.write(17);
            byteStream.write(((Byte)value).intValue());
        } else if (value instanceof UnsignedInt8) {
            byteStream.write(18);
            byteStream.write(((UnsignedInt8)value).intValue());
        } else if (value instanceof Short) {
            byteStream.write(19);
            writeShort(((Short)value).shortValue());
        } else if (value instanceof UnsignedInt16) {
            byteStream.write(20);
            // The cast keeps the low 16 bits, so 65535 goes out as 0xFFFF, which the reader masks
            // back to 65535.
            writeShort((short)((UnsignedInt16)value).intValue());
        } else if (value instanceof Integer) {
            byteStream.write(21);
            writeInt(((Integer)value).intValue());
        } else if (value instanceof UnsignedInt32) {
            byteStream.write(22);
            // intValue keeps the low 32 bits; the reader masks them with 0xFFFFFFFFL to restore
            // the unsigned value.
            writeInt(((UnsignedInt32)value).intValue());
        } else if (value instanceof Long) {
            byteStream.write(23);
            writeLong(((Long)value).longValue());
        } else if (value instanceof UnsignedInt64) {
            byteStream.write(24);
            writeLong(((UnsignedInt64)value).longValue());
        } else if (value instanceof Float) {
            byteStream.write(25);
            // Float, double and char write straight through the scratch buffer rather than a
            // helper, copying 4, 8 and 2 bytes.
            outbuf.putFloat(0, ((Float)value).floatValue());
            byteStream.write(outbuf.array(), 0, 4);
        } else if (value instanceof Double) {
            byteStream.write(26);
            outbuf.putDouble(0, ((Double)value).doubleValue());
            byteStream.write(outbuf.array(), 0, 8);
        } else if (value instanceof Character) {
            byteStream.write(28);
            outbuf.putChar(0, ((Character)value).charValue());
            byteStream.write(outbuf.array(), 0, 2);
        } else if (value instanceof Object[]) {
            Object[] elements = (Object[])value;
            byteStream.write(32);
            writeCount(elements.length);
            for (int i = 0; i < elements.length; i++) {
                // Each element carries its own type code; the scalar type is passed so a null
                // element can still become a typed null.
                writeValue(elements[i], type == null ? null : type.getScalarType());
            }
        } else if (value instanceof CxInstance) {
            writeInstanceAsValue((CxInstance)value);
        } else if (value instanceof CxClass) {
            writeClassAsValue((CxClass)value);
        } else if (!writeValueHook(value)) {
            throw new RuntimeException("Unhandled value: " + value.getClass().getName() + " " + value);
        }
    }

    /**
     * Handle a value which is <b>not </b> one of:
     * <ul>
     * <li>null
     * <li>String or Boolean or Byte or UnsignedInt8 or Short or UnsignedInt16
     * or Integer or UnsignedInt32 or Long or UnsignedInt64 or Float or Double
     * or Character
     * <li>Object[], CxInstance or CxClass
     * </ul>
     * The subclass should check for the Java types it supports, and write a
     * legal encoding into the buffer. If there is a value that's completely
     * impossible for your system, throw a RuntimeException. Returns true iff
     * the value was handled one way or the other.
     */
    protected boolean writeValueHook( Object value) throws IOException {
        // Handles nothing, so in this class any unlisted type makes writeValue throw.
        return false;
    }

    /**
     * Writes one raw byte with no type code; only the low 8 bits of b are kept.
     */
    public void write( int b) {
        byteStream.write(b);
    }

    public void writeLong( long value) {
        outbuf.putLong(0, value);
        byteStream.write(outbuf.array(), 0, 8);
    }

    public void writeInt( int value) {
        outbuf.putInt(0, value);
        byteStream.write(outbuf.array(), 0, 4);
    }

    public void writeShort( short sh) {
        outbuf.putShort(0, sh);
        byteStream.write(outbuf.array(), 0, 2);
    }

    /**
     * Counts below 255 take one byte; 255 and up take the marker 0xFF then a 4-byte int, because
     * the reader treats a first byte of 0xFF as that marker. For example, 300 becomes FF 00 00 01
     * 2C.
     */
    public void writeCount( int c) {
        if (c < 255) {
            byteStream.write(c);
        } else {
            byteStream.write(0xFF);
            outbuf.putInt(0, c);
            byteStream.write(outbuf.array(), 0, 4);
        }
    }

    public void writeString( String value) throws IOException {
        // The count is the UTF-8 byte length, not the character count; "é" is written with count
        // 2.
        byte[] bytes = value.getBytes("UTF-8");
        writeCount(bytes.length);
        byteStream.write(bytes);
    }

    /**
     * Write an instance as a value: as an object path when only paths are
     * wanted, as a simple instance when neither class origins nor qualifiers
     * are wanted, and as a full instance otherwise.
     */
    public void writeInstanceAsValue( CxInstance inst) throws IOException {
        // Paths-only is tested first, so with flags 1|4 the instance still gets code 31 and no
        // qualifiers.
        if (pathsOnly()) {
            byteStream.write(31);
            writeInstance(inst);
        } else if (!includeClassOrigin() && !includeQualifiers()) {
            byteStream.write(30);
            writeInstance(inst);
        } else {
            byteStream.write(41);
            writeFullInstance(inst);
        }
    }

    /**
     * Write an instance as the class name, the property count, and then the
     * name and value of each property (only key properties when only paths
     * are wanted).
     */
    public void writeInstance( CxInstance inst) throws IOException {
        // keysOnly is captured before bit 1 is forced on, so the caller's setting decides this
        // instance while nested instance values come out as paths with code 31.
        boolean keysOnly = pathsOnly();
        int saved_flags = flags;
        flags |= 1;
        try {
            CxClass cc = inst.getCimClass();
            writeString(cc.getName());
            int n = cc.getPropertyCount();
            // The reader trusts this count, so it must equal the number of properties the loop
            // writes; in keys-only mode that is those whose Key qualifier is true.
            writeCount(keysOnly ? cc.getKeyPropertyCount() : n);
            // With no Key qualifier definition on the class, no property passes the test below.
            CxQualifierDefinition KEY = keysOnly ? cc.getQualifierDefinition("Key") : null;
            for (int i = 0; i < n; i++) {
                CxProperty prop = cc.getProperty(i);
                if (!keysOnly || KEY != null && KEY.getBoolean(prop)) {
                    writeString(prop.getName());
                    writeValue(prop.get(inst), prop.getType());
                }
            }
        } finally {
            // Restores the caller's flags even when writing a property throws.
            flags = saved_flags;
        }
    }
    
    /**
     * Writes the class name, the property count, then for every property its origin class, name,
     * type, qualifiers and value; bit 1 is forced on so nested instances become paths, while bits
     * 4 and 8 still come from the caller.
     */
    public void writeFullInstance(CxInstance inst) throws IOException {
        int saved_flags = flags;
        flags |= 1;
        try {
            CxClass cc = inst.getCimClass();
            writeString(cc.getName());
            int n = cc.getPropertyCount();
            writeCount(n);
            for (int i = 0; i < n; i++) {
                CxProperty prop = cc.getProperty(i);
                // An empty string keeps the field in place when class origins are not wanted, so
                // each property record has the same layout.
                writeString(includeClassOrigin() ? prop.getDomain().getName() : "");
                writeString(prop.getName());
                writeType(prop.getType());
                // When qualifiers are not wanted this still writes a zero count rather than
                // skipping the field.
                writeQualifiers(prop, includeQualifiers());
                writeValue(prop.get(inst), prop.getType());
            }
        } finally {
            flags = saved_flags;
        }
        
    }
    
    /**
     * Write a class as a value, with its qualifiers when they are wanted.
     */
    private void writeClassAsValue( CxClass cc) throws IOException {
        // Code 38 makes ValueReader call readClassdef, which throws unless a subclass overrides
        // it.
        byteStream.write(38);
        writeClass(cc, includeQualifiers());
    }

    /**
     * Write a class to the OutputStream.
     */
    private void writeClass( CxClass cc, boolean includeQualifiers) throws IOException {
        writeString(cc.getName());
        // An empty string stands for a class with no superclass.
        writeString(cc.getSuperclass() == null ? "" : cc.getSuperclass().getName());
        writeQualifiers(cc, includeQualifiers);
        writeCount(cc.getPropertyCount());
        // The count above comes from getPropertyCount while the loop walks getProperties, so the
        // two must agree for the reader to stay aligned.
        for (Iterator props = cc.getProperties(); props.hasNext();) {
            writeProperty((CxProperty)props.next(), includeQualifiers);
        }
        writeCount(cc.getMethodCount());
        for (Iterator meths = cc.getMethods(); meths.hasNext();) {
            writeMethod((CxMethod)meths.next(), includeQualifiers);
        }
    }

    /**
     * Write qualifiers to the OutputStream
     */
    private void writeQualifiers( CxQualifiable q, boolean includeQualifiers) throws IOException {
        if (includeQualifiers) {
            CxQualifier[] quals = q.getQualifiers();
            writeCount(quals.length);
            for (int i = 0; i < quals.length; i++) {
                writeQualifier(quals[i]);
            }
        } else {
            // A zero count keeps the field present, so the layout does not depend on the qualifier
            // flag.
            writeCount(0);
        }
    }

    /**
     * Write a qualifier to the OutputStream
     */
    private void writeQualifier( CxQualifier qual) throws IOException {
        writeString(qual.getName());
        // The definition's type lets a null qualifier value become a typed null when types are
        // included.
        writeValue(qual.getValue(), qual.getDefinition().getType());
    }

    /**
     * Write a property to the OutputStream
     */
    private void writeProperty( CxProperty prop, boolean includeQualifiers) throws IOException {
        writeString(prop.getDomain().getName()); // The class where the
        // property is defined
        writeString(prop.getName());
        writeType(prop.getType());
        writeQualifiers(prop, includeQualifiers);
        // The default value may be null, in which case writeValue writes a bare or typed null.
        writeValue(prop.getDefaultValue(), prop.getType());
    }

    /**
     * Write a method to the OutputStream
     */
    private void writeMethod( CxMethod meth, boolean includeQualifiers) throws IOException {
        writeString(meth.getDomain().getName());
        writeString(meth.getName());
        writeType(meth.getReturnType());
        writeQualifiers(meth, includeQualifiers);
        CxParameter[] params = meth.getParameters();
        writeCount(params.length);
        for (int p = 0; p < params.length; p++) {
            writeParameter(params[p], includeQualifiers);
        }
    }

    /**
     * Write a parameter to the OutputStream
     */
    private void writeParameter( CxParameter param, boolean includeQualifiers) throws IOException {
        writeString(param.getName());
        writeType(param.getType());
        writeQualifiers(param, includeQualifiers);
    }

    /**
     * Write a type to the OutputStream
     */
    private void writeType( CxType t) throws IOException {
        // Arrays are checked first and nest, so an array of strings becomes 32 followed by 29;
        // embedded objects are checked before references and share the string code 29.
        if (t.isArrayType()) {
            byteStream.write(32);
            writeType(t.getScalarType());
        } else if (t.isEmbeddedType()) {
            byteStream.write(29);
        } else if (t.isReferenceType()) {
            // A reference is code 30 plus the referenced class name, which is the value readType
            // returns for it.
            byteStream.write(30);
            writeString(t.getReferenceClass().getName());
        } else if (t == CxType.STRING) {
            byteStream.write(29);
        } else if (t == CxType.BOOLEAN) {
            byteStream.write(27);
        } else if (t == CxType.CHAR16) {
            byteStream.write(28);
        } else if (t == CxType.DATETIME) {
            // Code 39 is one of the scalar codes readType accepts, yielding a null type.
            byteStream.write(39);
        } else if (t == CxType.REAL32) {
            byteStream.write(25);
        } else if (t == CxType.REAL64) {
            byteStream.write(26);
        } else if (t == CxType.SINT8) {
            byteStream.write(17);
        } else if (t == CxType.SINT16) {
            byteStream.write(19);
        } else if (t == CxType.SINT32) {
            byteStream.write(21);
        } else if (t == CxType.SINT64) {
            byteStream.write(23);
        } else if (t == CxType.UINT8) {
            byteStream.write(18);
        } else if (t == CxType.UINT16) {
            byteStream.write(20);
        } else if (t == CxType.UINT32) {
            byteStream.write(22);
        } else if (t == CxType.UINT64) {
            byteStream.write(24);
        } else {
            throw new RuntimeException("Can't encode CIM type " + t);
        }
    }
}
