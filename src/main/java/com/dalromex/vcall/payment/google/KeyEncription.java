/*
 * Builds a string by XOR-ing each byte of the given arrays, in order, with the passphrase
 * characters used cyclically. For a 3-character passphrase and 5 bytes, characters 0, 1, 2, 0, 1
 * are used.
 */
package com.dalromex.vcall.payment.google;

public class KeyEncription {

	private final byte mArray[][];
	private final String mPassphrase;
	public int mOffset = 0;
	 
	public KeyEncription(String passphrase, byte[]... array) {
	  mPassphrase = passphrase;
	  mArray = array;
	}
	 
	  public String encode() {
	    StringBuilder sb = new StringBuilder();
	    // Resetting makes every call start from the first passphrase character.
	    mOffset = 0;
	 
	    for (int i = 0; i < mArray.length; i++) {
	      byte[] part = mArray[i];
	      for (int j = 0; j < part.length; j++) {
	        sb.append((char) (part[j] ^ getNextByte()));
	      }
	    }
	 
	    return sb.toString();
	  }
	 
	  private char getNextByte() {
	    if (mOffset == mPassphrase.length()) {
	      mOffset = 0;
	    }
	    return mPassphrase.charAt(mOffset++);
	  }
}
