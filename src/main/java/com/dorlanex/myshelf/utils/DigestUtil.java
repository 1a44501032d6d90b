/*
 * Hashes a string with MD5, SHA-1 or SHA-256 and returns the digest as lowercase hex, two
 * characters per byte, or an empty string if hashing fails.
 */
package com.dorlanex.myshelf.utils;

import java.security.MessageDigest;

public class DigestUtil {
    public static String hashString(String message, DigestAlgorithm algorithm) {
        String hexString = "";
        
        // Create hash instance for the desired algorithm
        try {
            // MessageDigest.getInstance matches algorithm names regardless of case, so the
            // lowercase names work.
            MessageDigest hash = MessageDigest.getInstance(algorithm.algorithmName);
            
            // Pass the string to be hashed
            hash.update(message.getBytes());
            
            // Generate the hash
            byte[] hashed = hash.digest();
            
            // Convert the hex numbers below 0x10 to two digit numbers
            StringBuilder sb = new StringBuilder();
            
            // For example, byte -1 becomes 255 and then "ff", and byte 10 becomes "a", padded to
            // "0a"; a SHA-256 digest thus yields 64 characters.
            for (byte number : hashed) {
                // Treat the byte as unsigned
                String hex = Integer.toHexString(number & 0xff);
    
                // Pad single hex digits with a leading zero
                if (hex.length() == 1) sb.append('0');
    
                sb.append(hex);
            }
            
            hexString = sb.toString();
        } catch (Exception e) {}
        
        return hexString;
    }
    
    /**
     * Supported digest algorithms
     */
    public enum DigestAlgorithm {
        SHA256("sha-256"), SHA1("sha-1"), MD5("md5");
        
        public final String algorithmName;
        
        DigestAlgorithm(String name) { this.algorithmName = name; }
    }
}
