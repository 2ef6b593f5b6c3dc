package com.ixvovex.armi.binenc;

// default endian for machine architecture
class DefaultEndianAllocator
  extends LittleEndianAllocator
{
}
