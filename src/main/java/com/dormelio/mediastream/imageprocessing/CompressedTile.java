/*
 * Wraps a byte array by reference, exposing it as a public field and through a getter; toString
 * reports its length.
 */
package com.dormelio.mediastream.imageprocessing;

public class CompressedTile {
	public byte[] compressedTile;
	
	public CompressedTile (byte[] compressed) {
	  compressedTile = compressed;
	}
	
	public byte[] getCompressedTile () { return compressedTile; }
	public String toString () {
	  return "CompressedTile, len: " + compressedTile.length;
	}
}
