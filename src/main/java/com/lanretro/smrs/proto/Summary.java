/*
 * Holds one summary message: the builder fills it, and after that callers only read it. Getters
 * return the stored fields directly. getSerializedSize and writeTo visit the same fields in the
 * same order, with the same has-flag tests: fields 1 to 10, then the three repeated fields 11 to
 * 13, then fields 20 to 26. Because of that, the cached size always matches the bytes written.
 * isInitialized lets build accept the message only when every nested SummaryItem and Record
 * reports itself initialized. parseFrom turns bytes into a message by running them through a fresh
 * SummaryBuilder.
 */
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
 * (itemList), 12 (crashList) and 13 (entryList). Each scalar has its own has-flag, and only
 * flagged fields are sized and written, so an unset field and a field set to 0 or false differ on
 * the wire.
 */
public final class Summary extends GeneratedMessageLite
{
  /**
   * Package-private, so working instances come from SummaryBuilder.create and clear. Every
   * has-flag starts false and every list starts as the shared empty list, so a new instance
   * serializes to zero bytes.
   */
  Summary()
  {
  }
  
  /**
   * Used only for DEFAULT_INSTANCE. The boolean is never read, so the default instance has the
   * same empty content as a fresh message.
   */
  private Summary(boolean initTrue)
  {
  }
  
  /**
   * Each call returns a separate builder wrapping its own new Summary, so builders never share
   * state.
   */
  public static SummaryBuilder newBuilder()
  {
    return SummaryBuilder.create();
  }
  
  public static Summary getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }
  
  /**
   * Static initializers run in textual order, so this is assigned before ProtoInit.init() runs
   * below. mergeFromSummary compares against this object by identity and returns at once when
   * given it.
   */
  private static final Summary DEFAULT_INSTANCE = new Summary(true);
  
  static
  {
    ProtoInit.init();
  }
  
  /**
   * Field 1 value. Like every scalar here, it keeps its default until a builder setter stores a
   * value and raises the matching has-flag together.
   */
  long timestamp = 0L;
  
  /**
   * Throws InvalidProtocolBufferException for malformed bytes, and also when a nested SummaryItem or
   * Record is not initialized, because buildParsed converts that failure.
   */
  public static Summary parseFrom(byte[] data) throws InvalidProtocolBufferException{
    return ((SummaryBuilder)newBuilder().mergeFrom(data)).buildParsed();
  }
  
  /**
   * The builder receives only the scalars the prototype has flagged, plus all three of its lists
   * appended in order. Unset scalars stay unset in the copy.
   */
  public static SummaryBuilder newBuilderFrom(Summary prototype){
    return newBuilder().mergeFromSummary(prototype);
  }
  
  /**
   * Counts crashList (field 12, Tally messages), not entryList; getEntryListCount counts
   * entryList.
   */
  public int getCrashCount()
  {
    return this.crashList.size();
  }
  
  /**
   * One presence flag per optional scalar. getSerializedSize, writeTo and mergeFromSummary test
   * these flags, never the values, so a stored 0 is still sent when its flag is set.
   */
  boolean hasTimestamp;
  boolean hasSmsInCount;
  boolean hasSmsOutCount;
  boolean hasCallInCount;
  boolean hasCallOutCount;
  boolean hasTotalPower;
  boolean hasResidentBytes;
  boolean hasRuntimeDataSize;
  boolean hasInventoryDataSize;
  boolean hasElapsedRealtime;
  boolean hasLastUploadTime;
  boolean hasFirstCollectTime;
  boolean hasSdkLevel;
  boolean hasRuntimeRecordCount;
  boolean hasInventoryRecordCount;
  boolean hasConnectionCount;
  boolean hasRooted;
  
  /**
   * Returns the stored list itself, not a copy. On a built message it is either the shared empty
   * list or an unmodifiable wrapper, so calling add on it throws UnsupportedOperationException.
   */
  public List getEntryList()
  {
    return this.entryList;
  }
  
  public int getEntryListCount()
  {
    return this.entryList.size();
  }
  
  public boolean hasLastUploadTime()
  {
    return this.hasLastUploadTime;
  }
  
  long lastUploadTime = 0L;
  
  public long getLastUploadTime()
  {
    return lastUploadTime;
  }
  
  public boolean hasFirstCollectTime()
  {
    return hasFirstCollectTime;
  }
  
  long firstCollectTime = 0L;
  
  public long getFirstCollectTime()
  {
    return firstCollectTime;
  }
  
  public boolean hasSdkLevel()
  {
    return hasSdkLevel;
  }
  
  /**
   * Written as int32, so a negative sdkLevel is sign-extended by protobuf and costs ten value
   * bytes plus a two-byte tag.
   */
  int sdkLevel = 0;
  
  public int getSdkLevel()
  {
    return sdkLevel;
  }
  
  public boolean hasRuntimeRecordCount()
  {
    return hasRuntimeRecordCount;
  }
  
  int runtimeRecordCount = 0;
  
  public int getRuntimeRecordCount()
  {
    return runtimeRecordCount;
  }
  
  public boolean hasInventoryRecordCount()
  {
    return hasInventoryRecordCount;
  }
  
  int inventoryRecordCount = 0;
  
  public int getInventoryRecordCount()
  {
    return inventoryRecordCount;
  }
  
  public boolean hasConnectionCount()
  {
    return hasConnectionCount;
  }
  
  int connectionCount = 0;
  
  public int getConnectionCount()
  {
    return connectionCount;
  }
  
  public boolean hasRooted()
  {
    return hasRooted;
  }
  
  /**
   * Field 26 has tag 208, which needs two varint bytes. A rooted flag set to false therefore still
   * costs three bytes, while an unset one costs none.
   */
  boolean rooted = false;
  
  public boolean getRooted()
  {
    return rooted;
  }
  
  public boolean hasTimestamp()
  {
    return hasTimestamp;
  }
  
  public long getTimestamp()
  {
    return timestamp;
  }
  
  public boolean hasSmsInCount()
  {
    return hasSmsInCount;
  }
  
  long smsInCount = 0L;
  
  public long getSmsInCount()
  {
    return smsInCount;
  }
  
  public boolean hasSmsOutCount()
  {
    return hasSmsOutCount;
  }
  
  long smsOutCount = 0L;
  
  public long getSmsOutCount()
  {
    return smsOutCount;
  }
  
  public boolean hasCallInCount()
  {
    return hasCallInCount;
  }
  
  long callInCount = 0L;
  
  public long getCallInCount()
  {
    return callInCount;
  }
  
  public boolean hasCallOutCount()
  {
    return hasCallOutCount;
  }
  
  long callOutCount = 0L;
  
  public long getCallOutCount()
  {
    return callOutCount;
  }
  
  public boolean hasTotalPower()
  {
    return hasTotalPower;
  }
  
  /**
   * Encoded as a fixed 64-bit value, so whenever hasTotalPower is set it costs exactly nine bytes:
   * one tag byte and eight data bytes, whatever the number.
   */
  double totalPower = 0.0D;
  
  public double getTotalPower()
  {
    return totalPower;
  }
  
  public boolean hasResidentBytes()
  {
    return hasResidentBytes;
  }
  
  long residentBytes = 0L;
  
  public long getResidentBytes()
  {
    return residentBytes;
  }
  
  public boolean hasRuntimeDataSize()
  {
    return hasRuntimeDataSize;
  }
  
  long runtimeDataSize = 0L;
  
  public long getRuntimeDataSize()
  {
    return runtimeDataSize;
  }
  
  public boolean hasInventoryDataSize()
  {
    return hasInventoryDataSize;
  }
  
  long inventoryDataSize = 0L;
  
  public long getInventoryDataSize()
  {
    return inventoryDataSize;
  }
  
  public boolean hasElapsedRealtime()
  {
    return hasElapsedRealtime;
  }
  
  long elapsedRealtime = 0L;
  
  public long getElapsedRealtime()
  {
    return elapsedRealtime;
  }
  
  public MessageLite getDefaultInstanceForType()
  {
    return DEFAULT_INSTANCE;
  }
  
  /**
   * -1 marks "not computed yet"; a real size is never negative, so the two cannot be confused. The
   * cached size is never recomputed, so it stays correct only while the fields stay unchanged
   * after the first call.
   */
  private int memoizedSize = -1;
  
  public int getSerializedSize()
  {
    int size = this.memoizedSize;
    if (size != -1)
    {
      return size;
    }
    
    // Example: with only timestamp 300 and rooted true set, field 1 costs 1 tag byte + 2 varint
    // bytes = 3, and field 26 costs 2 tag bytes + 1 = 3, so the total is 6.
    size = 0;
    if (hasTimestamp) {
      size += CodedOutputStream.computeInt64Size(1, this.timestamp);
    }
    
    if (hasSmsInCount) {
      size += CodedOutputStream.computeInt64Size(2, this.smsInCount);
    }
    
    if (hasSmsOutCount) {
      size += CodedOutputStream.computeInt64Size(3, this.smsOutCount);
    }
    
    if (hasCallInCount) {
      size += CodedOutputStream.computeInt64Size(4, this.callInCount);
    }
    
    if (hasCallOutCount) {
      size += CodedOutputStream.computeInt64Size(5, this.callOutCount);
    }
    
    if (hasTotalPower) {
      size += CodedOutputStream.computeDoubleSize(6, this.totalPower);
    }
    
    if (hasResidentBytes) {
      size += CodedOutputStream.computeInt64Size(7, this.residentBytes);
    }
    
    if (hasRuntimeDataSize) {
      size += CodedOutputStream.computeInt64Size(8, this.runtimeDataSize);
    }
    
    if (hasInventoryDataSize) {
      size += CodedOutputStream.computeInt64Size(9, this.inventoryDataSize);
    }
    
    if (hasElapsedRealtime) {
      size += CodedOutputStream.computeInt64Size(10, this.elapsedRealtime);
    }
    
    // Each element adds its own tag, a length prefix and its own serialized size. An empty list
    // adds nothing, so no tag is written for it.
    for (Iterator iterator = this.itemList.iterator(); iterator.hasNext();) {
      size += CodedOutputStream.computeMessageSize(11, (SummaryItem)iterator.next());
    }
    for (Iterator iterator = this.crashList.iterator(); iterator.hasNext();) {
      size += CodedOutputStream.computeMessageSize(12, (Tally)iterator.next());
    }
    for (Iterator iterator = this.entryList.iterator(); iterator.hasNext();) {
      size += CodedOutputStream.computeMessageSize(13, (Record)iterator.next());
    }
    
    // Fields 20 to 26 have tags from 160 upward, which need two varint bytes, so each costs one
    // byte more than a field from 1 to 10 with the same value.
    if (hasLastUploadTime) {
      size += CodedOutputStream.computeInt64Size(20, this.lastUploadTime);
    }
    
    if (hasFirstCollectTime) {
      size += CodedOutputStream.computeInt64Size(21, this.firstCollectTime);
    }
    
    if (hasSdkLevel) {
      size += CodedOutputStream.computeInt32Size(22, this.sdkLevel);
    }
    
    if (hasRuntimeRecordCount) {
      size += CodedOutputStream.computeInt32Size(23, this.runtimeRecordCount);
    }
    
    if (hasInventoryRecordCount) {
      size += CodedOutputStream.computeInt32Size(24, this.inventoryRecordCount);
    }
    
    if (hasConnectionCount) {
      size += CodedOutputStream.computeInt32Size(25, this.connectionCount);
    }
    
    if (hasRooted) {
      size += CodedOutputStream.computeBoolSize(26, this.rooted);
    }
    
    // Caching here means writeTo, which calls this first, pays for the size walk only once per
    // message.
    this.memoizedSize = size;
    return size;
  }
  
  /**
   * crashList is not checked because Tally.isInitialized always returns true.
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
    // Fills the size cache before writing. The steps below follow getSerializedSize flag for flag
    // and in the same order, so the number of bytes written equals the cached size.
    getSerializedSize();
    
    if (hasTimestamp) {
      output.writeInt64(1, this.timestamp);
    }
    
    if (hasSmsInCount) {
      output.writeInt64(2, this.smsInCount);
    }
    
    if (hasSmsOutCount) {
      output.writeInt64(3, this.smsOutCount);
    }
    
    if (hasCallInCount) {
      output.writeInt64(4, this.callInCount);
    }
    
    if (hasCallOutCount) {
      output.writeInt64(5, this.callOutCount);
    }
    
    if (hasTotalPower) {
      output.writeDouble(6, this.totalPower);
    }
    
    if (hasResidentBytes) {
      output.writeInt64(7, this.residentBytes);
    }
    
    if (hasRuntimeDataSize) {
      output.writeInt64(8, this.runtimeDataSize);
    }
    
    if (hasInventoryDataSize) {
      output.writeInt64(9, this.inventoryDataSize);
    }
    
    if (hasElapsedRealtime) {
      output.writeInt64(10, this.elapsedRealtime);
    }
    
    // writeMessage writes the tag, then the element's length from its getSerializedSize, then its
    // bytes; every element gets its own tag.
    for (Iterator iterator = this.itemList.iterator(); iterator.hasNext();) {
      output.writeMessage(11, (SummaryItem)iterator.next());
    }
    for (Iterator iterator = this.crashList.iterator(); iterator.hasNext();) {
      output.writeMessage(12, (Tally)iterator.next());
    }
    for (Iterator iterator = this.entryList.iterator(); iterator.hasNext();) {
      output.writeMessage(13, (Record)iterator.next());
    }
    
    if (hasLastUploadTime) {
      output.writeInt64(20, this.lastUploadTime);
    }
    
    if (hasFirstCollectTime) {
      output.writeInt64(21, this.firstCollectTime);
    }
    
    if (hasSdkLevel) {
      output.writeInt32(22, this.sdkLevel);
    }
    
    if (hasRuntimeRecordCount) {
      output.writeInt32(23, this.runtimeRecordCount);
    }
    
    if (hasInventoryRecordCount) {
      output.writeInt32(24, this.inventoryRecordCount);
    }
    
    if (hasConnectionCount) {
      output.writeInt32(25, this.connectionCount);
    }
    
    if (hasRooted) {
      output.writeBool(26, this.rooted);
    }
  }
  
  /**
   * Starts as the shared immutable empty list. SummaryBuilder swaps in an ArrayList on the first
   * add, and finishBuild wraps that list as unmodifiable.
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
  
  /**
   * Holds Tally elements for field 12, and follows the same empty-list and wrapping lifecycle as
   * itemList.
   */
  List crashList = Collections.emptyList();
  
  public List getCrashList()
  {
    return crashList;
  }
  
  /**
   * Holds Record elements for field 13, and follows the same lifecycle as the other two lists.
   */
  List entryList = Collections.emptyList();
}
