package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Message with optional scalar fields 1 to 10 and 20 to 26, plus repeated message fields 11
 * (itemList), 12 (blockList) and 13 (entryList). Each scalar has its own has-flag, and only
 * flagged fields are sized and written, so an unset field and a field set to 0 or false differ on
 * the wire.
 */
public final class Summary extends GeneratedMessageLite
{
  Summary()
  {
  }
  
  private Summary(boolean initTrue)
  {
  }
  
  public static SummaryBuilder newBuilder()
  {
    return SummaryBuilder.create();
  }
  
  public static Summary getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }
  
  /**
   * Static initializers run in textual order, so DEFAULT_INSTANCE already exists when
   * ProtoInit.init() runs below.
   */
  private static final Summary DEFAULT_INSTANCE = new Summary(true);
  
  static
  {
    ProtoInit.init();
  }
  
  long first64 = 0L;
  
  /**
   * Throws InvalidProtocolBufferException for malformed bytes, and also when a nested SummaryItem or
   * Record is not initialized, because buildParsed converts that failure.
   */
  public static Summary parseFrom(byte[] data) throws InvalidProtocolBufferException{
    return ((SummaryBuilder)newBuilder().mergeFrom(data)).buildParsed();
  }
  
  public static SummaryBuilder newBuilderFrom(Summary prototype){
    return newBuilder().mergeFromSummary(prototype);
  }
  
  /**
   * Counts blockList (field 12, Tally messages), not entryList; getEntryListCount counts
   * entryList.
   */
  public int getEntryCount()
  {
    return this.blockList.size();
  }
  
  boolean hasFirst64;
  boolean hasSecond64;
  boolean hasThird64;
  boolean hasFourth64;
  boolean hasFifth64;
  boolean hasSixthDouble;
  boolean hasSeventh64;
  boolean hasEighth64;
  boolean hasNinth64;
  boolean hasTenth64;
  boolean hasTwentieth64;
  boolean hasTwentyFirst64;
  boolean hasInts22;
  boolean hasInt23;
  boolean hasInt24;
  boolean hasInt25;
  boolean hasFlag26;
  
  public List getEntryList()
  {
    return this.entryList;
  }
  
  public int getEntryListCount()
  {
    return this.entryList.size();
  }
  
  public boolean hasTwentieth64()
  {
    return this.hasTwentieth64;
  }
  
  long twentieth64 = 0L;
  
  public long getTwentieth64()
  {
    return twentieth64;
  }
  
  public boolean hasTwentyFirst64()
  {
    return hasTwentyFirst64;
  }
  
  long twentyFirst64 = 0L;
  
  public long getTwentyFirst64()
  {
    return twentyFirst64;
  }
  
  public boolean hasInts22()
  {
    return hasInts22;
  }
  
  int ints22 = 0;
  
  public int getInts22()
  {
    return ints22;
  }
  
  public boolean hasInt23()
  {
    return hasInt23;
  }
  
  int int23 = 0;
  
  public int getInt23()
  {
    return int23;
  }
  
  public boolean hasInt24()
  {
    return hasInt24;
  }
  
  int int24 = 0;
  
  public int getInt24()
  {
    return int24;
  }
  
  public boolean hasInt25()
  {
    return hasInt25;
  }
  
  int int25 = 0;
  
  public int getInt25()
  {
    return int25;
  }
  
  public boolean hasFlag26()
  {
    return hasFlag26;
  }
  
  boolean flag26 = false;
  
  public boolean getFlag26()
  {
    return flag26;
  }
  
  public boolean hasFirst64()
  {
    return hasFirst64;
  }
  
  public long getFirst64()
  {
    return first64;
  }
  
  public boolean hasSecond64()
  {
    return hasSecond64;
  }
  
  long second64 = 0L;
  
  public long getSecond64()
  {
    return second64;
  }
  
  public boolean hasThird64()
  {
    return hasThird64;
  }
  
  long third64 = 0L;
  
  public long getThird64()
  {
    return third64;
  }
  
  public boolean hasFourth64()
  {
    return hasFourth64;
  }
  
  long fourth64 = 0L;
  
  public long getFourth64()
  {
    return fourth64;
  }
  
  public boolean hasFifth64()
  {
    return hasFifth64;
  }
  
  long fifth64 = 0L;
  
  public long getFifth64()
  {
    return fifth64;
  }
  
  public boolean hasSixthDouble()
  {
    return hasSixthDouble;
  }
  
  double sixthDouble = 0.0D;
  
  public double getSixthDouble()
  {
    return sixthDouble;
  }
  
  public boolean hasSeventh64()
  {
    return hasSeventh64;
  }
  
  long seventh64 = 0L;
  
  public long getSeventh64()
  {
    return seventh64;
  }
  
  public boolean hasEighth64()
  {
    return hasEighth64;
  }
  
  long eighth64 = 0L;
  
  public long getEighth64()
  {
    return eighth64;
  }
  
  public boolean hasNinth64()
  {
    return hasNinth64;
  }
  
  long ninth64 = 0L;
  
  public long getNinth64()
  {
    return ninth64;
  }
  
  public boolean hasTenth64()
  {
    return hasTenth64;
  }
  
  long tenth64 = 0L;
  
  public long getTenth64()
  {
    return tenth64;
  }
  
  public MessageLite getDefaultInstanceForType()
  {
    return DEFAULT_INSTANCE;
  }
  
  /**
   * -1 means the size has not been computed yet, since a real size is never negative. The cached
   * value is never reset, so no field may change after the first call.
   */
  private int memoizedSize = -1;
  
  public int getSerializedSize()
  {
    int size = this.memoizedSize;
    if (size != -1)
    {
      return size;
    }
    
    // Each field costs tag bytes plus its value, e.g. computeInt64Size(1, 300) is 1 tag byte plus
    // 2 varint bytes, 3 in all; a double is always 1 + 8 = 9 for field 6.
    size = 0;
    if (hasFirst64) {
      size += CodedOutputStream.computeInt64Size(1, this.first64);
    }
    
    if (hasSecond64) {
      size += CodedOutputStream.computeInt64Size(2, this.second64);
    }
    
    if (hasThird64) {
      size += CodedOutputStream.computeInt64Size(3, this.third64);
    }
    
    if (hasFourth64) {
      size += CodedOutputStream.computeInt64Size(4, this.fourth64);
    }
    
    if (hasFifth64) {
      size += CodedOutputStream.computeInt64Size(5, this.fifth64);
    }
    
    if (hasSixthDouble) {
      size += CodedOutputStream.computeDoubleSize(6, this.sixthDouble);
    }
    
    if (hasSeventh64) {
      size += CodedOutputStream.computeInt64Size(7, this.seventh64);
    }
    
    if (hasEighth64) {
      size += CodedOutputStream.computeInt64Size(8, this.eighth64);
    }
    
    if (hasNinth64) {
      size += CodedOutputStream.computeInt64Size(9, this.ninth64);
    }
    
    if (hasTenth64) {
      size += CodedOutputStream.computeInt64Size(10, this.tenth64);
    }
    
    // Each nested message costs its tag, a varint length prefix and its own serialized size.
    for (Iterator iterator = this.itemList.iterator(); iterator.hasNext();) {
      size += CodedOutputStream.computeMessageSize(11, (SummaryItem)iterator.next());
    }
    for (Iterator iterator = this.blockList.iterator(); iterator.hasNext();) {
      size += CodedOutputStream.computeMessageSize(12, (Tally)iterator.next());
    }
    for (Iterator iterator = this.entryList.iterator(); iterator.hasNext();) {
      size += CodedOutputStream.computeMessageSize(13, (Record)iterator.next());
    }
    
    // Fields from 20 up need two-byte tags: 20 << 3 = 160 is above 127, so computeInt64Size(20, 0)
    // is 3.
    if (hasTwentieth64) {
      size += CodedOutputStream.computeInt64Size(20, this.twentieth64);
    }
    
    if (hasTwentyFirst64) {
      size += CodedOutputStream.computeInt64Size(21, this.twentyFirst64);
    }
    
    if (hasInts22) {
      size += CodedOutputStream.computeInt32Size(22, this.ints22);
    }
    
    if (hasInt23) {
      size += CodedOutputStream.computeInt32Size(23, this.int23);
    }
    
    if (hasInt24) {
      size += CodedOutputStream.computeInt32Size(24, this.int24);
    }
    
    if (hasInt25) {
      size += CodedOutputStream.computeInt32Size(25, this.int25);
    }
    
    if (hasFlag26) {
      size += CodedOutputStream.computeBoolSize(26, this.flag26);
    }
    
    this.memoizedSize = size;
    return size;
  }
  
  /**
   * blockList is not checked because Tally.isInitialized always returns true.
   */
  public final boolean isInitialized()
  {
    for (Iterator iterator = this.itemList.iterator(); iterator.hasNext();) {
      SummaryItem element = (SummaryItem)iterator.next();
      if (!element.isInitialized()) {
        return false;
      }
    }
    for (Iterator iterator = this.entryList.iterator(); iterator.hasNext();) {
      Record element = (Record)iterator.next();
      if (!element.isInitialized()) {
        return false;
      }
    }
    return true;
  }
  
  public MessageLite.Builder newBuilderForType()
  {
    return SummaryBuilder.create();
  }
  
  public MessageLite.Builder toBuilder()
  {
    return newBuilder().mergeFromSummary(this);
  }
  
  public void writeTo(CodedOutputStream output) throws IOException
  {
    // Computes and caches the sizes of this message and its nested messages before writing, since
    // writeMessage prefixes each nested message with its size.
    getSerializedSize();
    
    // Fields are written in ascending field number under the same has-flags as getSerializedSize;
    // if the two disagree, the length prefix written by an enclosing message will not match the
    // bytes.
    if (hasFirst64) {
      output.writeInt64(1, this.first64);
    }
    
    if (hasSecond64) {
      output.writeInt64(2, this.second64);
    }
    
    if (hasThird64) {
      output.writeInt64(3, this.third64);
    }
    
    if (hasFourth64) {
      output.writeInt64(4, this.fourth64);
    }
    
    if (hasFifth64) {
      output.writeInt64(5, this.fifth64);
    }
    
    if (hasSixthDouble) {
      output.writeDouble(6, this.sixthDouble);
    }
    
    if (hasSeventh64) {
      output.writeInt64(7, this.seventh64);
    }
    
    if (hasEighth64) {
      output.writeInt64(8, this.eighth64);
    }
    
    if (hasNinth64) {
      output.writeInt64(9, this.ninth64);
    }
    
    if (hasTenth64) {
      output.writeInt64(10, this.tenth64);
    }
    
    for (Iterator iterator = this.itemList.iterator(); iterator.hasNext();) {
      output.writeMessage(11, (SummaryItem)iterator.next());
    }
    for (Iterator iterator = this.blockList.iterator(); iterator.hasNext();) {
      output.writeMessage(12, (Tally)iterator.next());
    }
    for (Iterator iterator = this.entryList.iterator(); iterator.hasNext();) {
      output.writeMessage(13, (Record)iterator.next());
    }
    
    if (hasTwentieth64) {
      output.writeInt64(20, this.twentieth64);
    }
    
    if (hasTwentyFirst64) {
      output.writeInt64(21, this.twentyFirst64);
    }
    
    if (hasInts22) {
      output.writeInt32(22, this.ints22);
    }
    
    if (hasInt23) {
      output.writeInt32(23, this.int23);
    }
    
    if (hasInt24) {
      output.writeInt32(24, this.int24);
    }
    
    if (hasInt25) {
      output.writeInt32(25, this.int25);
    }
    
    if (hasFlag26) {
      output.writeBool(26, this.flag26);
    }
  }
  
  /**
   * Starts as the shared immutable empty list; the builder swaps in an ArrayList before the first
   * add, and finishBuild relies on this identity.
   */
  List itemList = Collections.emptyList();
  
  public List getItemList()
  {
    return itemList;
  }
  
  public int getItemCount()
  {
    return itemList.size();
  }
  
  List blockList = Collections.emptyList();
  
  public List getBlockList()
  {
    return blockList;
  }
  
  List entryList = Collections.emptyList();
}
