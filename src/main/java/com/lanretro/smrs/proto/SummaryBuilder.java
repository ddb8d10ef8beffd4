package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Collections;

/**
 * Writes straight into a single Summary. finishBuild hands that object out and drops the
 * reference, so each builder yields one message, and setters used after that hit a null message.
 */
public final class SummaryBuilder extends com.google.protobuf.GeneratedMessageLite.Builder
{
  Summary message;
  
  private SummaryBuilder()
  {
  }
  
  // Builds a message read from the wire, reporting missing required fields as a parse error.
  Summary buildParsed() throws InvalidProtocolBufferException
  {
    if (!isInitialized())
    {
      throw newUninitializedMessageException(message).asInvalidProtocolBufferException();
    }
    return finishBuild();
  }
  
  private SummaryBuilder mergeFromStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
  {
    for (;;)
    {
      // A tag is (field number << 3) | wire type, e.g. 8 = field 1 varint. Tag 0 means the input
      // is exhausted.
      int tag = input.readTag();
      
      switch (tag)
      {
      case 0: 
        return this;
      case 8: 
        setFirst64(input.readInt64());
        break;
      case 16: 
        setSecond64(input.readInt64());
        break;
      case 24: 
        setThird64(input.readInt64());
        break;
      case 32: 
        setFourth64(input.readInt64());
        break;
      case 40: 
        setFifth64(input.readInt64());
        break;
      // 49 = (6 << 3) | 1, the fixed 64-bit wire type a double uses.
      case 49: 
        setSixthDouble(input.readDouble());
        break;
      case 56: 
        setSeventh64(input.readInt64());
        break;
      case 64: 
        setEighth64(input.readInt64());
        break;
      case 72: 
        setNinth64(input.readInt64());
        break;
      case 80: 
        setTenth64(input.readInt64());
        break;
      // 90 = (11 << 3) | 2, length-delimited. The nested builder reads exactly that many bytes,
      // and the result is appended to itemList.
      case 90: 
      {
        SummaryItemBuilder subBuilder = SummaryItem.builder();
        input.readMessage(subBuilder, extensionRegistry);
        addItem(subBuilder.finishBuild());
        break;
      }
      // Field 12 (tag 98) is a Tally and goes to blockList through addEntry.
      case 98: 
      {
        TallyBuilder subBuilder = Tally.newBuilder();
        input.readMessage(subBuilder, extensionRegistry);
        addEntry(subBuilder.takeCounters());
        break;
      }
      // Field 13 (tag 106) is appended to entryList here, with the same null check and empty-list
      // swap as the add methods.
      case 106: 
      {
        RecordBuilder subBuilder = Record.builder();
        input.readMessage(subBuilder, extensionRegistry);
        Record value = subBuilder.buildRecord();
        if (value == null)
        {
          throw new NullPointerException();
        }
        if (this.message.entryList.isEmpty())
        {
          this.message.entryList = new java.util.ArrayList();
        }
        this.message.entryList.add(value);
        break;
      }
      // Tags from 160 (field 20 << 3) up arrive as two-byte varints, but readTag returns the
      // decoded value.
      case 160: 
        setTwentieth64(input.readInt64());
        break;
      case 168: 
        setTwentyFirst64(input.readInt64());
        break;
      case 176: 
        setInts22(input.readInt32());
        break;
      case 184: 
        setInt23(input.readInt32());
        break;
      case 192: 
        setInt24(input.readInt32());
        break;
      case 200: 
        setInt25(input.readInt32());
        break;
      case 208: 
        setFlag26(input.readBool());
        break;
      // Unrecognised fields are skipped; a false return (an end-group tag) ends this message.
      default: 
        if (!parseUnknownField(input, extensionRegistry, tag)) {
          return this;
        }
        break;
      }
    }
  }
  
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
   * Resets every field and flag, and all three lists, to the shared empty list. After build the
   * message is null, hence the exception.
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
   * The copy gets its own lists through mergeFromSummary, but the nested messages in them are
   * shared.
   */
  public SummaryBuilder clone()
  {
    return create().mergeFromSummary(message);
  }
  
  public SummaryBuilder mergeFrom(GeneratedMessageLite other)
  {
    return mergeFromSummary((Summary)other);
  }
  
  public SummaryBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
  {
    return mergeFromStream(input, extensionRegistry);
  }
  
  public SummaryBuilder setSixthDouble(double sixthDouble)
  {
    message.hasSixthDouble = true;
    message.sixthDouble = sixthDouble;
    return this;
  }
  
  public SummaryBuilder setInts22(int ints22)
  {
    message.hasInts22 = true;
    message.ints22 = ints22;
    return this;
  }
  
  public SummaryBuilder setFirst64(long first64)
  {
    message.hasFirst64 = true; 
    message.first64 = first64;
    return this;
  }
  
  /**
   * Scalars that are set in other overwrite ours, and lists are appended, not replaced. The
   * default instance has nothing set, so it returns at once.
   */
  public SummaryBuilder mergeFromSummary(Summary other)
  {
    if (other == Summary.getDefaultInstance()) { return this;
    }
    if (other.hasFlag26()) {
      setFlag26(other.getFlag26());
    }
    if (other.hasFirst64()) {
      setFirst64(other.getFirst64());
    }
    if (other.hasSecond64()) {
      setSecond64(other.getSecond64());
    }
    if (other.hasThird64()) {
      setThird64(other.getThird64());
    }
    if (other.hasFourth64()) {
      setFourth64(other.getFourth64());
    }
    if (other.hasFifth64()) {
      setFifth64(other.getFifth64());
    }
    if (other.hasSixthDouble()) {
      setSixthDouble(other.getSixthDouble());
    }
    if (other.hasSeventh64()) {
      setSeventh64(other.getSeventh64());
    }
    if (other.hasEighth64()) {
      setEighth64(other.getEighth64());
    }
    if (other.hasNinth64()) {
      setNinth64(other.getNinth64());
    }
    if (other.hasTenth64()) {
      setTenth64(other.getTenth64());
    }
    // Our list may still be the immutable shared empty list, so it is replaced by an ArrayList
    // before addAll. A list that already has elements is appended to.
    if (!other.itemList.isEmpty())
    {
      if (message.itemList.isEmpty())
      {
        message.itemList = new java.util.ArrayList();
      }
      message.itemList.addAll(other.itemList);
    }
    if (!other.blockList.isEmpty())
    {
      if (message.blockList.isEmpty())
      {
        message.blockList = new java.util.ArrayList();
      }
      message.blockList.addAll(other.blockList);
    }
    if (!other.entryList.isEmpty())
    {
      if (message.entryList.isEmpty())
      {
        message.entryList = new java.util.ArrayList();
      }
      message.entryList.addAll(other.entryList);
    }
    if (other.hasTwentieth64()) {
      setTwentieth64(other.getTwentieth64());
    }
    if (other.hasTwentyFirst64()) {
      setTwentyFirst64(other.getTwentyFirst64());
    }
    if (other.hasInts22()) {
      setInts22(other.getInts22());
    }
    if (other.hasInt23()) {
      setInt23(other.getInt23());
    }
    if (other.hasInt24()) {
      setInt24(other.getInt24());
    }
    if (other.hasInt25()) {
      setInt25(other.getInt25());
    }
    return this;
  }
  
  public long getFirst64()
  {
    return message.getFirst64();
  }
  
  /**
   * Adds to blockList (field 12), despite the method name.
   */
  public SummaryBuilder addEntry(Tally value)
  {
    if (value == null)
    {
      throw new NullPointerException();
    }
    if (message.blockList.isEmpty())
    {
      message.blockList = new java.util.ArrayList();
    }
    message.blockList.add(value);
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
  
  public SummaryBuilder setFlag26(boolean flag26)
  {
    message.hasFlag26 = true;
    message.flag26 = flag26;
    return this;
  }
  
  public SummaryBuilder clearFlag26()
  {
    message.hasFlag26 = false;
    message.flag26 = false;
    return this;
  }
  
  public SummaryBuilder setInt23(int int23)
  {
    message.hasInt23 = true;
    message.int23 = int23;
    return this;
  }
  
  public SummaryBuilder setSecond64(long second64)
  {
    message.hasSecond64 = true;
    message.second64 = second64;
    return this;
  }
  
  public Summary getDefaultInstanceForType()
  {
    return Summary.getDefaultInstance();
  }
  
  public Summary build() {
    return buildChecked();
  }
  
  /**
   * With a null message the check is skipped and finishBuild throws IllegalStateException.
   */
  public Summary buildChecked()
  {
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
    return finishBuild();
  }
  
  public SummaryBuilder setInt24(int int24)
  {
    message.hasInt24 = true;
    message.int24 = int24;
    return this;
  }
  
  public SummaryBuilder setThird64(long third64)
  {
    message.hasThird64 = true;
    message.third64 = third64;
    return this;
  }
  
  private Summary finishBuild()
  {
    if (message == null)
    {
      throw new IllegalStateException(
        "build() has already been called on this Builder.");
    }
    
    // A list that was never filled is still the shared empty list, which is already immutable, so
    // only filled lists are wrapped.
    if (message.itemList != Collections.EMPTY_LIST)
    {
      message.itemList = Collections.unmodifiableList(message.itemList);
    }
    if (message.blockList != Collections.EMPTY_LIST)
    {
      message.blockList = Collections.unmodifiableList(message.blockList);
    }
    if (message.entryList != Collections.EMPTY_LIST)
    {
      message.entryList = Collections.unmodifiableList(message.entryList);
    }
    Summary returnMe = message;
    // Dropping the reference stops later builder calls from changing a message that has been
    // handed out.
    message = null;
    return returnMe;
  }
  
  public long getSecond64()
  {
    return message.getSecond64();
  }
  
  public SummaryBuilder setInt25(int int25)
  {
    message.hasInt25 = true;
    message.int25 = int25;
    return this;
  }
  
  public SummaryBuilder setFourth64(long fourth64)
  {
    message.hasFourth64 = true;
    message.fourth64 = fourth64;
    return this;
  }
  
  public long getThird64()
  {
    return message.getThird64();
  }
  
  public SummaryBuilder setFifth64(long fifth64)
  {
    message.hasFifth64 = true; 
    message.fifth64 = fifth64;
    return this;
  }
  
  public long getFourth64()
  {
    return message.getFourth64();
  }
  
  public SummaryBuilder setSeventh64(long seventh64)
  {
    message.hasSeventh64 = true;
    message.seventh64 = seventh64;
    return this;
  }
  
  public double getSixthDouble()
  {
    return message.getSixthDouble();
  }
  
  public SummaryBuilder setEighth64(long eighth64)
  {
    message.hasEighth64 = true;
    message.eighth64 = eighth64;
    return this;
  }
  
  public long getSeventh64()
  {
    return message.getSeventh64();
  }
  
  public SummaryBuilder setNinth64(long ninth64)
  {
    message.hasNinth64 = true;
    message.ninth64 = ninth64;
    return this;
  }
  
  public long getEighth64()
  {
    return message.getEighth64();
  }
  
  public SummaryBuilder setTenth64(long tenth64)
  {
    message.hasTenth64 = true; 
    message.tenth64 = tenth64;
    return this;
  }
  
  public long getNinth64()
  {
    return message.getNinth64();
  }
  
  public SummaryBuilder setTwentieth64(long twentieth64)
  {
    message.hasTwentieth64 = true;
    message.twentieth64 = twentieth64;
    return this;
  }
  
  public long getTenth64()
  {
    return message.getTenth64();
  }
  
  public SummaryBuilder setTwentyFirst64(long twentyFirst64)
  {
    message.hasTwentyFirst64 = true;
    message.twentyFirst64 = twentyFirst64;
    return this;
  }
  
  /**
   * Goes back to the shared empty list; the next addItem allocates a fresh ArrayList.
   */
  public SummaryBuilder clearItems()
  {
    message.itemList = Collections.emptyList();
    return this;
  }
}
