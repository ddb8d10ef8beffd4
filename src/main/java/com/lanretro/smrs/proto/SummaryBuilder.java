/*
 * Collects field values into a single Summary held in message, then hands that same object to the
 * caller at build time. Data arrives three ways: setters store a value and raise its has-flag;
 * mergeFromSummary copies flagged scalars and appends lists; and mergeFromStream decodes wire tags
 * and feeds them to the setters and adders. finishBuild freezes the lists and sets message to
 * null, so each builder yields one message; after that, clear and the build methods throw
 * IllegalStateException. build rejects uninitialized nested messages, buildParsed reports the same
 * case as a parse error, and buildPartial skips the check.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Collections;

public final class SummaryBuilder extends com.google.protobuf.GeneratedMessageLite.Builder
{
  /**
   * Owned by this builder alone until finishBuild returns it; null afterwards, which clear and
   * finishBuild detect.
   */
  Summary message;
  
  /**
   * Private so that every builder comes from create, which supplies the message before any setter
   * runs.
   */
  private SummaryBuilder()
  {
  }
  
  // Builds a message read from the wire, reporting missing required fields as a parse error.
  Summary buildParsed() throws InvalidProtocolBufferException
  {
    if (!isInitialized())
    {
      // Converting to InvalidProtocolBufferException gives parseFrom the checked exception type it
      // declares.
      throw newUninitializedMessageException(message).asInvalidProtocolBufferException();
    }
    return finishBuild();
  }
  
  /**
   * Reads tags until the stream ends. Each tag is the field number shifted left three bits, plus
   * the wire type. For example, 8 is field 1 as a varint, 49 is (6<<3)|1 for the fixed 64-bit
   * double of field 6, and 90 is (11<<3)|2 for a length-delimited message. A scalar that appears
   * twice keeps its last value because setters overwrite; repeated fields append.
   */
  private SummaryBuilder mergeFromStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
  {
    for (;;)
    {
      int tag = input.readTag();
      
      switch (tag)
      {
      // readTag returns 0 at the end of input, which ends the merge normally.
      case 0: 
        return this;
      case 8: 
        setTimestamp(input.readInt64());
        break;
      case 16: 
        setSmsInCount(input.readInt64());
        break;
      case 24: 
        setSmsOutCount(input.readInt64());
        break;
      case 32: 
        setCallInCount(input.readInt64());
        break;
      case 40: 
        setCallOutCount(input.readInt64());
        break;
      case 49: 
        setTotalPower(input.readDouble());
        break;
      case 56: 
        setResidentBytes(input.readInt64());
        break;
      case 64: 
        setRuntimeDataSize(input.readInt64());
        break;
      case 72: 
        setInventoryDataSize(input.readInt64());
        break;
      case 80: 
        setElapsedRealtime(input.readInt64());
        break;
      case 90: 
      {
        SummaryItemBuilder subBuilder = SummaryItem.builder();
        // readMessage reads the length prefix and merges only that many bytes into the
        // sub-builder, then reading resumes after them.
        input.readMessage(subBuilder, extensionRegistry);
        addItem(subBuilder.finishBuild());
        break;
      }
      // Field 12 (tag 98) is a Tally and goes to crashList through addCrash.
      case 98: 
      {
        TallyBuilder subBuilder = Tally.newBuilder();
        input.readMessage(subBuilder, extensionRegistry);
        addCrash(subBuilder.takeCounters());
        break;
      }
      // Field 13, since 106 = (13<<3)|2. Elements are appended inline, with the same null check
      // and empty-list swap that addItem uses.
      case 106: 
      {
        RecordBuilder subBuilder = Record.builder();
        input.readMessage(subBuilder, extensionRegistry);
        Record value = subBuilder.buildRecord();
        if (value == null)
        {
          throw new NullPointerException();
        }
        // Checking isEmpty is enough: while empty, the list may be the immutable shared one, and
        // once non-empty it is always an ArrayList this builder created.
        if (this.message.entryList.isEmpty())
        {
          this.message.entryList = new java.util.ArrayList();
        }
        this.message.entryList.add(value);
        break;
      }
      // 160 = 20<<3 with varint wire type. Fields 21 to 26 follow in steps of 8, up to 208.
      case 160: 
        setLastUploadTime(input.readInt64());
        break;
      case 168: 
        setFirstCollectTime(input.readInt64());
        break;
      case 176: 
        setSdkLevel(input.readInt32());
        break;
      case 184: 
        setRuntimeRecordCount(input.readInt32());
        break;
      case 192: 
        setInventoryRecordCount(input.readInt32());
        break;
      case 200: 
        setConnectionCount(input.readInt32());
        break;
      case 208: 
        setRooted(input.readBool());
        break;
      // parseUnknownField returns false on an end-group tag, which ends this message. Other
      // unknown fields are skipped and reading continues.
      default: 
        if (!parseUnknownField(input, extensionRegistry, tag)) {
          return this;
        }
        break;
      }
    }
  }
  
  /**
   * The only place message is first assigned; the builder and its fresh Summary are paired from
   * the start.
   */
  static SummaryBuilder create()
  {
    SummaryBuilder builder = new SummaryBuilder();
    builder.message = new Summary();
    return builder;
  }
  
  protected Summary internalGetResult()
  {
    return message;
  }
  
  public boolean isInitialized()
  {
    return message.isInitialized();
  }
  
  /**
   * Replaces the message with a new empty Summary, dropping every flag and list. The null check
   * keeps a builder that has already built from being revived.
   */
  public SummaryBuilder clear()
  {
    if (message == null)
    {
      throw new IllegalStateException(
        "Cannot call clear() after build().");
    }
    message = new Summary();
    return this;
  }
  
  /**
   * The copy gets its own ArrayLists, because mergeFromSummary adds into the fresh message's empty
   * lists, but the element objects are shared. Unset scalars stay unset.
   */
  public SummaryBuilder clone()
  {
    return create().mergeFromSummary(message);
  }
  
  /**
   * Any message that is not a Summary fails this cast with ClassCastException.
   */
  public SummaryBuilder mergeFrom(GeneratedMessageLite other)
  {
    return mergeFromSummary((Summary)other);
  }
  
  public SummaryBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
  {
    return mergeFromStream(input, extensionRegistry);
  }
  
  /**
   * Each setter stores the value and raises its has-flag together, so setting 0.0 still puts field
   * 6 on the wire.
   */
  public SummaryBuilder setTotalPower(double totalPower)
  {
    message.hasTotalPower = true;
    message.totalPower = totalPower;
    return this;
  }
  
  public SummaryBuilder setSdkLevel(int sdkLevel)
  {
    message.hasSdkLevel = true;
    message.sdkLevel = sdkLevel;
    return this;
  }
  
  public SummaryBuilder setTimestamp(long timestamp)
  {
    message.hasTimestamp = true; 
    message.timestamp = timestamp;
    return this;
  }
  
  /**
   * A scalar from other replaces ours only when other has it set. Lists are appended after ours.
   * Example: if ours has smsInCount 5 and other has smsInCount 7 and one item, the result has
   * smsInCount 7 and our items followed by that one.
   */
  public SummaryBuilder mergeFromSummary(Summary other)
  {
    if (other == Summary.getDefaultInstance()) { return this;
    }
    if (other.hasRooted()) {
      setRooted(other.getRooted());
    }
    if (other.hasTimestamp()) {
      setTimestamp(other.getTimestamp());
    }
    if (other.hasSmsInCount()) {
      setSmsInCount(other.getSmsInCount());
    }
    if (other.hasSmsOutCount()) {
      setSmsOutCount(other.getSmsOutCount());
    }
    if (other.hasCallInCount()) {
      setCallInCount(other.getCallInCount());
    }
    if (other.hasCallOutCount()) {
      setCallOutCount(other.getCallOutCount());
    }
    if (other.hasTotalPower()) {
      setTotalPower(other.getTotalPower());
    }
    if (other.hasResidentBytes()) {
      setResidentBytes(other.getResidentBytes());
    }
    if (other.hasRuntimeDataSize()) {
      setRuntimeDataSize(other.getRuntimeDataSize());
    }
    if (other.hasInventoryDataSize()) {
      setInventoryDataSize(other.getInventoryDataSize());
    }
    if (other.hasElapsedRealtime()) {
      setElapsedRealtime(other.getElapsedRealtime());
    }
    // Example: two items here plus three in other gives five, ours first. If ours was empty, a new
    // ArrayList replaces the immutable empty list before addAll.
    if (!other.itemList.isEmpty())
    {
      if (message.itemList.isEmpty())
      {
        message.itemList = new java.util.ArrayList();
      }
      message.itemList.addAll(other.itemList);
    }
    if (!other.crashList.isEmpty())
    {
      if (message.crashList.isEmpty())
      {
        message.crashList = new java.util.ArrayList();
      }
      message.crashList.addAll(other.crashList);
    }
    if (!other.entryList.isEmpty())
    {
      if (message.entryList.isEmpty())
      {
        message.entryList = new java.util.ArrayList();
      }
      message.entryList.addAll(other.entryList);
    }
    if (other.hasLastUploadTime()) {
      setLastUploadTime(other.getLastUploadTime());
    }
    if (other.hasFirstCollectTime()) {
      setFirstCollectTime(other.getFirstCollectTime());
    }
    if (other.hasSdkLevel()) {
      setSdkLevel(other.getSdkLevel());
    }
    if (other.hasRuntimeRecordCount()) {
      setRuntimeRecordCount(other.getRuntimeRecordCount());
    }
    if (other.hasInventoryRecordCount()) {
      setInventoryRecordCount(other.getInventoryRecordCount());
    }
    if (other.hasConnectionCount()) {
      setConnectionCount(other.getConnectionCount());
    }
    return this;
  }
  
  public long getTimestamp()
  {
    return message.getTimestamp();
  }
  
  /**
   * Adds to crashList (field 12).
   */
  public SummaryBuilder addCrash(Tally value)
  {
    // Rejecting null keeps every list free of null elements, which getSerializedSize and writeTo
    // would otherwise dereference.
    if (value == null)
    {
      throw new NullPointerException();
    }
    // Swaps out the shared immutable empty list before the first add; later adds reuse the same
    // ArrayList.
    if (message.crashList.isEmpty())
    {
      message.crashList = new java.util.ArrayList();
    }
    message.crashList.add(value);
    return this;
  }
  
  public SummaryBuilder addItem(SummaryItem value)
  {
    if (value == null)
    {
      throw new NullPointerException();
    }
    if (message.itemList.isEmpty())
    {
      message.itemList = new java.util.ArrayList();
    }
    message.itemList.add(value);
    return this;
  }
  
  public SummaryBuilder setRooted(boolean rooted)
  {
    message.hasRooted = true;
    message.rooted = rooted;
    return this;
  }
  
  public SummaryBuilder clearRooted()
  {
    // Resets both flag and value, so field 26 is left out of the output and the message reads as
    // if rooted had never been set.
    message.hasRooted = false;
    message.rooted = false;
    return this;
  }
  
  public SummaryBuilder setRuntimeRecordCount(int runtimeRecordCount)
  {
    message.hasRuntimeRecordCount = true;
    message.runtimeRecordCount = runtimeRecordCount;
    return this;
  }
  
  public SummaryBuilder setSmsInCount(long smsInCount)
  {
    message.hasSmsInCount = true;
    message.smsInCount = smsInCount;
    return this;
  }
  
  public Summary getDefaultInstanceForType()
  {
    return Summary.getDefaultInstance();
  }
  
  public Summary build() {
    return buildChecked();
  }
  
  public Summary buildChecked()
  {
    // When message is already null, this check is skipped and finishBuild throws
    // IllegalStateException instead.
    if ((message != null) && (!isInitialized()))
    {
      throw newUninitializedMessageException(message);
    }
    return finishBuild();
  }
  
  /**
   * Skips the isInitialized check, so nested SummaryItem or Record messages may be incomplete.
   */
  public Summary buildPartial()
  {
    // Still goes through finishBuild, so the builder is used up exactly as with build.
    return finishBuild();
  }
  
  public SummaryBuilder setInventoryRecordCount(int inventoryRecordCount)
  {
    message.hasInventoryRecordCount = true;
    message.inventoryRecordCount = inventoryRecordCount;
    return this;
  }
  
  public SummaryBuilder setSmsOutCount(long smsOutCount)
  {
    message.hasSmsOutCount = true;
    message.smsOutCount = smsOutCount;
    return this;
  }
  
  private Summary finishBuild()
  {
    if (message == null)
    {
      throw new IllegalStateException(
        "build() has already been called on this Builder.");
    }
    
    // Collections.emptyList() returns EMPTY_LIST, so this identity test finds lists that were
    // never filled and leaves them as the shared instance. Any other list is an ArrayList from
    // this builder and is wrapped so the built message cannot be changed through it.
    if (message.itemList != Collections.EMPTY_LIST)
    {
      message.itemList = Collections.unmodifiableList(message.itemList);
    }
    if (message.crashList != Collections.EMPTY_LIST)
    {
      message.crashList = Collections.unmodifiableList(message.crashList);
    }
    if (message.entryList != Collections.EMPTY_LIST)
    {
      message.entryList = Collections.unmodifiableList(message.entryList);
    }
    Summary returnMe = message;
    // Clearing the reference gives the caller sole ownership: this builder can no longer reach the
    // returned message, and clear and finishBuild now throw IllegalStateException.
    message = null;
    return returnMe;
  }
  
  public long getSmsInCount()
  {
    return message.getSmsInCount();
  }
  
  public SummaryBuilder setConnectionCount(int connectionCount)
  {
    message.hasConnectionCount = true;
    message.connectionCount = connectionCount;
    return this;
  }
  
  public SummaryBuilder setCallInCount(long callInCount)
  {
    message.hasCallInCount = true;
    message.callInCount = callInCount;
    return this;
  }
  
  public long getSmsOutCount()
  {
    return message.getSmsOutCount();
  }
  
  public SummaryBuilder setCallOutCount(long callOutCount)
  {
    message.hasCallOutCount = true; 
    message.callOutCount = callOutCount;
    return this;
  }
  
  public long getCallInCount()
  {
    return message.getCallInCount();
  }
  
  public SummaryBuilder setResidentBytes(long residentBytes)
  {
    message.hasResidentBytes = true;
    message.residentBytes = residentBytes;
    return this;
  }
  
  public double getTotalPower()
  {
    return message.getTotalPower();
  }
  
  public SummaryBuilder setRuntimeDataSize(long runtimeDataSize)
  {
    message.hasRuntimeDataSize = true;
    message.runtimeDataSize = runtimeDataSize;
    return this;
  }
  
  public long getResidentBytes()
  {
    return message.getResidentBytes();
  }
  
  public SummaryBuilder setInventoryDataSize(long inventoryDataSize)
  {
    message.hasInventoryDataSize = true;
    message.inventoryDataSize = inventoryDataSize;
    return this;
  }
  
  public long getRuntimeDataSize()
  {
    return message.getRuntimeDataSize();
  }
  
  public SummaryBuilder setElapsedRealtime(long elapsedRealtime)
  {
    message.hasElapsedRealtime = true; 
    message.elapsedRealtime = elapsedRealtime;
    return this;
  }
  
  public long getInventoryDataSize()
  {
    return message.getInventoryDataSize();
  }
  
  public SummaryBuilder setLastUploadTime(long lastUploadTime)
  {
    message.hasLastUploadTime = true;
    message.lastUploadTime = lastUploadTime;
    return this;
  }
  
  public long getElapsedRealtime()
  {
    return message.getElapsedRealtime();
  }
  
  public SummaryBuilder setFirstCollectTime(long firstCollectTime)
  {
    message.hasFirstCollectTime = true;
    message.firstCollectTime = firstCollectTime;
    return this;
  }
  
  public SummaryBuilder clearItems()
  {
    // Returns field 11 to the shared empty list, so it is omitted from the output and the next
    // addItem allocates a fresh list; the other two lists are left alone.
    message.itemList = Collections.emptyList();
    return this;
  }
}
