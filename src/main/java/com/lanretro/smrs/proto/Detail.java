/*
 * Holds one protobuf lite message of nine optional fields, each paired with a has-flag that
 * decides whether the field is written at all. DetailBuilder, in the same package, fills the
 * package-private fields and flags directly. writeTo and getSerializedSize walk the fields in
 * field-number order and emit only those whose flag is set. The size is computed on the first call
 * and cached, so the fields must not change after the first size or write call.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

public final class Detail extends GeneratedMessageLite {
  // Use Detail.newBuilder() to construct.
  Detail() {}
  /**
   * Builds the shared default instance; like the no-argument constructor it leaves every field at
   * its initializer value, so the default reports no field as present.
   */
  private Detail(boolean noInit) {}
  
  private static final Detail defaultInstance = new Detail(true);
  public static Detail getDefaultInstance() {
    return defaultInstance;
  }
  
  static {
    ProtoInit.init();
  }
  
  
  // optional int32 number = 1;
  boolean hasNumber;
  /**
   * The flag is kept apart from the value so that an explicitly set 0 is still written, while an
   * unset field reads as 0 and is skipped.
   */
  int number_ = 0;
  public boolean hasNumber() { return hasNumber; }
  public int getNumber() { return number_; }
  
  // optional int32 count = 2;
  boolean hasCount;
  int count_ = 0;
  public boolean hasCount() { return hasCount; }
  public int getCount() { return count_; }
  
  // optional string name = 3;
  boolean hasName;
  java.lang.String name_ = "";
  public boolean hasName() { return hasName; }
  public String getName() { return name_; }
  
  // optional string title = 4;
  boolean hasTitle;
  java.lang.String title_ = "";
  public boolean hasTitle() { return hasTitle; }
  public String getTitle() { return title_; }
  
  // optional string label = 5;
  boolean hasLabel;
  java.lang.String label_ = "";
  public boolean hasLabel() { return hasLabel; }
  public String getLabel() { return label_; }
  
  // optional string summary = 6;
  boolean hasSummary;
  java.lang.String summary_ = "";
  public boolean hasSummary() { return hasSummary; }
  public String getSummary() { return summary_; }
  
  // optional string note = 7;
  boolean hasNote;
  java.lang.String note_ = "";
  public boolean hasNote() { return hasNote; }
  public String getNote() { return note_; }
  
  // optional string code = 8;
  boolean hasCode;
  java.lang.String code_ = "";
  public boolean hasCode() { return hasCode; }
  public String getCode() { return code_; }
  
  // optional bool enabled = 9;
  boolean hasEnabled;
  boolean enabled_ = false;
  public boolean hasEnabled() { return hasEnabled; }
  public boolean getEnabled() { return enabled_; }
  
  public Detail getDefaultInstanceForType() {
    return defaultInstance;
  }
  
  public final boolean isInitialized() {
    // Always true because every field is optional, so DetailBuilder.build() never rejects a
    // Detail.
    return true;
  }
  
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws java.io.IOException {
    // Fills the size cache before writing; the return value is not used here.
    getSerializedSize();
    if (hasNumber()) {
      output.writeInt32(1, getNumber());
    }
    if (hasCount()) {
      output.writeInt32(2, getCount());
    }
    if (hasName()) {
      output.writeString(3, getName());
    }
    if (hasTitle()) {
      output.writeString(4, getTitle());
    }
    if (hasLabel()) {
      output.writeString(5, getLabel());
    }
    if (hasSummary()) {
      output.writeString(6, getSummary());
    }
    if (hasNote()) {
      output.writeString(7, getNote());
    }
    if (hasCode()) {
      output.writeString(8, getCode());
    }
    if (hasEnabled()) {
      output.writeBool(9, getEnabled());
    }
  }
  
  /**
   * -1 marks the size as not yet computed, since a real size is never negative.
   */
  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
    
    size = 0;
    if (hasNumber()) {
      // For number 150 this adds 3 bytes: one key byte for field 1 and two varint bytes; a
      // negative int32 costs 10 value bytes because it is sign-extended to 64 bits.
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(1, getNumber());
    }
    if (hasCount()) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(2, getCount());
    }
    if (hasName()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(3, getName());
    }
    if (hasTitle()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(4, getTitle());
    }
    if (hasLabel()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(5, getLabel());
    }
    if (hasSummary()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(6, getSummary());
    }
    if (hasNote()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(7, getNote());
    }
    if (hasCode()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(8, getCode());
    }
    if (hasEnabled()) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(9, getEnabled());
    }
    // Nothing resets this cache, so it keeps reflecting the fields as they were at the first call.
    memoizedSerializedSize = size;
    return size;
  }
  
  
  public static DetailBuilder newBuilder() {
    return DetailBuilder.create();
  }

  public MessageLite.Builder newBuilderForType() {
    return DetailBuilder.create();
  }
  public MessageLite.Builder toBuilder() {
    // The new builder holds its own Detail and copies in only the fields whose has-flag is set, so
    // later builder changes never touch this message.
    return DetailBuilder.create().mergeFrom(this);
  }
  
  public static DetailBuilder newBuilder(Detail prototype) {
    return DetailBuilder.create().mergeFrom(prototype);
  }

}
