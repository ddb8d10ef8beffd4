/*
 * Holds up to three optional int32 fields, numbered 1 to 3, each paired with a presence flag that
 * decides whether the field is sized and written. No field is required, so isInitialized returns
 * true, which lets Summary leave crashList out of its own check. The size is computed once and
 * cached, and writeTo emits the fields in ascending order, matching that computation.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

public final class Tally extends GeneratedMessageLite
{
  Tally()
  {
  }
  
  private Tally(boolean initTrue)
  {
  }
  
  public static Tally getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }
  
  private static final Tally DEFAULT_INSTANCE = new Tally(true);
  
  static
  {
    ProtoInit.init();
  }
  
  public static TallyBuilder newBuilder()
  {
    return TallyBuilder.create();
  }
  
  /**
   * firstSet marks field 1 (digestIndex), secondSet field 2 (crashCount) and thirdSet field 3
   * (third32); each has-method returns one of them.
   */
  boolean firstSet;
  boolean secondSet;
  boolean thirdSet;
  
  public boolean hasDigestIndex()
  {
    return firstSet;
  }
  
  int digestIndex = 0;
  
  public int getDigestIndex()
  {
    return digestIndex;
  }
  
  public boolean hasCrashCount()
  {
    return secondSet;
  }
  
  int crashCount = 0;
  
  public int getCrashCount()
  {
    return crashCount;
  }
  
  public boolean hasThird32()
  {
    return thirdSet;
  }
  
  int third32 = 0;
  
  public int getThird32()
  {
    return third32;
  }
  
  public MessageLite getDefaultInstanceForType()
  {
    return DEFAULT_INSTANCE;
  }
  
  /**
   * -1 means not computed yet, and the cached size is never recomputed afterwards.
   */
  private int memoizedSize = -1;
  
  public int getSerializedSize()
  {
    int size = memoizedSize;
    if (size != -1)
    {
      return size;
    }
    
    // Example: with digestIndex 5 and crashCount 2 set, each field costs 1 tag byte + 1 value
    // byte, so the total is 4. With all three flags false, the size is 0.
    size = 0;
    if (firstSet) {
      size += CodedOutputStream.computeInt32Size(1, digestIndex);
    }
    
    if (secondSet) {
      size += CodedOutputStream.computeInt32Size(2, crashCount);
    }
    
    if (thirdSet) {
      size += CodedOutputStream.computeInt32Size(3, third32);
    }
    
    memoizedSize = size;
    return size;
  }
  
  public final boolean isInitialized()
  {
    return true;
  }
  
  public MessageLite.Builder newBuilderForType()
  {
    return TallyBuilder.create();
  }
  
  public MessageLite.Builder toBuilder()
  {
    return TallyBuilder.create().mergeCounters(this);
  }
  
  public void writeTo(CodedOutputStream output) throws IOException
  {
    // Fills the size cache first; the writes below follow the same flags in the same order, so the
    // output length equals that size.
    getSerializedSize();
    
    if (firstSet) {
      output.writeInt32(1, digestIndex);
    }
    
    if (secondSet) {
      output.writeInt32(2, crashCount);
    }
    
    if (thirdSet) {
      output.writeInt32(3, third32);
    }
  }
}
