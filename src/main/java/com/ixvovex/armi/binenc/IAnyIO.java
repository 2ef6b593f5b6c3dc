/*
 * Pairs a Java class and type byte with writing a value to an inserter and reading it back.
 */
package com.ixvovex.armi.binenc;

// a IO lambda that can support all possible types

public interface IAnyIO
{
  Class getTypeClass ();
  byte  getType      ();

  void   put         ( Object value, PacketInserter inserter );
  Object get         ( PacketExtractor extractor );
}
