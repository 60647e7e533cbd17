/*
 * Turns objects into byte arrays and back using standard Java object serialization. It is the
 * serializer SecuredCache applies before encryption and after decryption. toBytes writes the value
 * through an ObjectOutputStream over an in-memory buffer, and fromBytes reads one object back and
 * casts it to T. Both methods reject null input with NullPointerException, wrap I/O and
 * class-loading failures in SerializeException, and close their stream in finally. A static
 * initializer fills the table that decodeLabel copies for every call.
 */
package com.selrotor.core.util;

import com.cipher.runtime.BlockCharCipher;
import com.selrotor.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

/**
 * Values must be Serializable at runtime. Otherwise writeObject throws an IOException, which
 * toBytes rethrows as SerializeException.
 */
public class SerializeUtility<T> implements ISerialize<T>
{
    
    static {
        // table must be filled before any decodeLabel call, which is why initTable runs in the
        // static initializer.
        initTable();
        new Logger();
    }

    @Override
    public byte[] toBytes(T value) throws NullPointerException, SerializeException {
        // With xyy at 1, the length passed for the null message is 20.
        int xyy = 1 ;
        if(value == null) {
            throw new NullPointerException(decodeLabel(new int[] {
                              }  ,
                      xyy+19).intern());
        }
        
        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(value);
            // The flushes move buffered ObjectOutputStream data into bos. Without them,
            // toByteArray could return an array that is missing its trailing bytes.
            out.flush();
            bos.flush();
            return bos.toByteArray();
            
        } catch(IOException ex) {
            decodeLabel(new int[] {
                               }  ,
                       xyy+44).intern();
            throw new SerializeException(ex);
        } finally {
            // out stays null if the ObjectOutputStream constructor threw. A failure in close is
            // swallowed so it cannot replace the returned bytes or the exception already in
            // flight.
            if (out != null) {
                try {
                    out.close();
                }  catch (Throwable exx) { decodeLabel(new int[] {
                                        }  ,
                                         xyy+48).intern(); }  
            }
            
        }

        
    }

    @Override
    public T fromBytes(byte[] array)  throws NullPointerException, SerializeException {
        int xyy = 1 ;
        if(array == null) {
            throw new NullPointerException(decodeLabel(new int[] {
                              }  ,
                                xyy+25).intern());
        }
        
        ObjectInputStream in = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(array);
            in = new ObjectInputStream(bis);
            
            // The cast is unchecked, so a stored object of the wrong type fails with
            // ClassCastException in the caller, not with SerializeException here.
            return (T) in.readObject();
            
        } catch(OptionalDataException e) {
            // OptionalDataException and StreamCorruptedException are subclasses of IOException, so
            // they must be caught before it. All four branches wrap the cause in the same way.
            decodeLabel(new int[] {
                              }  ,
                        xyy+48).intern();
            throw new SerializeException(e);
        } catch(StreamCorruptedException e) {
            decodeLabel(new int[] {
                              }  ,
                        xyy+48).intern();
            throw new SerializeException(e);
        } catch(IOException e) {
            decodeLabel(new int[] {
                              }  ,
                        xyy+48).intern();
            throw new SerializeException(e);
        } catch(ClassNotFoundException e) {
            decodeLabel(new int[] {
                              }  ,
                        xyy+48).intern();
            throw new SerializeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch(Throwable exx) {decodeLabel(new int[] {
                                                 }  ,
                        xyy+48).intern(); }  
            }
        }
        
    
    }

    /**
     * Set by initTable. decodeLabel clones it on every call so each decode starts from the same
     * table contents.
     */
    private static int[] table ;

    // Decodes a label from packed char pairs with the key table
    private static String decodeLabel(int[] source,
               int finalLength) {
        // Each int in source supplies two chars, its high 16 bits and its low 16 bits. A pair of
        // ints therefore fills the four-char block, and the result holds source.length * 2 chars.
        // For example, 0x00010002 gives the chars 1 and 2.
        char[] buffor = new char[4] ;
        char[] result = new char[source.length * 2] ;
        int[] tab = table.clone() ;
        // Reads source[i + 1], so source must have an even length.
        for (int i = 0; i < source.length; i += 2) {
            buffor[0] = (char)(source[i] >> 16) ;
            buffor[1] = (char)(source[i]) ;
            buffor[2] = (char)(source[i + 1] >> 16) ;
            buffor[3] = (char)(source[i + 1]) ;
            BlockCharCipher.process(buffor, tab, false) ;
            result[i * 2] = buffor[0] ;
            result[i * 2 + 1] = buffor[1] ;
            result[i * 2 + 2] = buffor[2] ;
            result[i * 2 + 3] = buffor[3] ;
        }
        // finalLength must not exceed source.length * 2, and it drops any trailing chars beyond
        // it.
        return new String(result, 0, finalLength) ;
    }
    /**
     * Replaces the table used by every later decodeLabel call.
     */
    static void initTable() {
        table = new int[] {
                                                };
    }
    
   
}
