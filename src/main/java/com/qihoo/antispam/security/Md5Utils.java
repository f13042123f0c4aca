/*
 * Hashes strings with MD5 into lowercase hex, one at a time or for each string in a set;
 * md5OfSubstrings calls md5, which calls bytesToHex.
 */
package com.qihoo.antispam.security;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Md5Utils {
    /**
     * Hashes the UTF-8 bytes and returns 32 hex characters, or the fixed text md5error if anything
     * throws, such as for a null str.
     */
    public static String md5(String str){
        String output="md5error";
        try {
            MessageDigest md5=MessageDigest.getInstance("MD5");
            md5.update(str.getBytes("UTF-8"));
            byte[] md5byte=md5.digest();
            output=bytesToHex(md5byte);
        } catch (Throwable e) {
            Logger.error(e,null);
        }
        return output;
    }
    public static String bytesToHex(byte[] bytes)
    {

        StringBuilder sb = new StringBuilder(64);
        for ( byte b : bytes )
        {
            // Masking turns a negative byte into 0..255, e.g. -1 into 255 (ff); values below 0x10
            // get a leading zero so each byte gives two characters, e.g. 10 gives 0a.
            int i = (0xFF & b);
            if ( i < 0x10 )
            {
                sb.append( '0' );
            }
            sb.append( Integer.toHexString( i ) );
        }
        return sb.toString();

    }

    /**
     * Returns null for a null or empty set. Each string hashes its [start, end) slice, or the
     * whole string when shorter than end; with start 0 and end 8, abcdefghij hashes abcdefgh and
     * abc hashes abc. Equal hashes collapse, so the result can be smaller than the input.
     */
    public static Set md5OfSubstrings(Set set,int start,int end){
        Set setNew=null;
        if(set!=null&&!set.isEmpty()){
            setNew=new HashSet(set.size());
            for(Iterator iter=set.iterator();iter.hasNext();){
                String str=(String)iter.next();
                if(str.length()>=end){
                    setNew.add(md5(str.substring(start, end)));
                }else{
                    setNew.add(md5(str));
                }
            }
        }
        return setNew;
    }
}
