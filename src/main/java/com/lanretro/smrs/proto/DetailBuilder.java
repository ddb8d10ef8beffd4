/*
 * Builds one Detail by writing straight into the private Detail held in result, field by field
 * through the setters, by copying the set fields of another Detail, or by reading protobuf wire
 * format from a CodedInputStream. Each setter marks its field present and stores the value, and
 * the string setters reject null first. buildPartial hands the held object to the caller and drops
 * the reference, so one builder yields a single message, and clear() or another build() afterwards
 * throws IllegalStateException.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

public final class DetailBuilder extends
    GeneratedMessageLite.Builder<Detail, DetailBuilder> {
  /**
   * Null once build() or buildPartial() has run; the setters and merges all write through it.
   */
  private Detail result;
  
  // Construct using DetailBuilder.create()
  private DetailBuilder() {}

  static DetailBuilder create() {
    DetailBuilder builder = new DetailBuilder();
    builder.result = new Detail();
    return builder;
  }

  protected Detail internalGetResult() {
    return result;
  }
  
  public DetailBuilder clear() {
    if (result == null) {
      throw new IllegalStateException(
        "Cannot call clear() after build().");
    }
    // Swaps in a fresh Detail whose flags are all false, which drops every set field at once.
    result = new Detail();
    return this;
  }
  
  public DetailBuilder clone() {
    // Copying through mergeFrom gives the clone its own Detail, so setters on either builder do
    // not affect the other.
    return create().mergeFrom(result);
  }
  
  public Detail getDefaultInstanceForType() {
    return Detail.getDefaultInstance();
  }
  
  public boolean isInitialized() {
    return result.isInitialized();
  }
  public Detail build() {
    // The null check lets a second build() reach buildPartial(), which reports the reuse as
    // IllegalStateException instead of failing inside isInitialized().
    if (result != null && !isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return buildPartial();
  }
  
  public Detail buildPartial() {
    if (result == null) {
      throw new IllegalStateException(
        "build() has already been called on this Builder.");
    }
    Detail returnMe = result;
    // Dropping the reference keeps this builder's setters from changing the Detail that was
    // returned.
    result = null;
    return returnMe;
  }
  
  public DetailBuilder mergeFrom(Detail other) {
    // Merging the shared default changes nothing because none of its flags are set, so the
    // identity check just skips the loop; a distinct empty Detail takes the loop and changes
    // nothing either.
    if (other == Detail.getDefaultInstance()) return this;
    // Only present fields are copied, and they overwrite values already in result; absent ones
    // leave result as it is.
    if (other.hasNumber()) {
      setNumber(other.getNumber());
    }
    if (other.hasCount()) {
      setCount(other.getCount());
    }
    if (other.hasName()) {
      setName(other.getName());
    }
    if (other.hasTitle()) {
      setTitle(other.getTitle());
    }
    if (other.hasLabel()) {
      setLabel(other.getLabel());
    }
    if (other.hasSummary()) {
      setSummary(other.getSummary());
    }
    if (other.hasNote()) {
      setNote(other.getNote());
    }
    if (other.hasCode()) {
      setCode(other.getCode());
    }
    if (other.hasEnabled()) {
      setEnabled(other.getEnabled());
    }
    return this;
  }
  
  public DetailBuilder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return mergeFromStream(input, extensionRegistry);
  }
  
  private DetailBuilder mergeFromStream(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    while (true) {
      // readTag returns 0 at the end of input; any other tag is the field number shifted left
      // three bits plus the wire type, so field 1 as a varint is 8, field 3 length-delimited is
      // 26, and field 9 is 72.
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default: {
          // An unrecognised tag goes to parseUnknownField; a false result ends parsing, keeping
          // the fields read so far.
          if (!parseUnknownField(input, extensionRegistry, tag)) {
            return this;
          }
          break;
        }
        case 8: {
          // A repeated key for the same field overwrites the earlier value, so the last occurrence
          // in the input wins.
          setNumber(input.readInt32());
          break;
        }
        case 16: {
          setCount(input.readInt32());
          break;
        }
        case 26: {
          setName(input.readString());
          break;
        }
        case 34: {
          setTitle(input.readString());
          break;
        }
        case 42: {
          setLabel(input.readString());
          break;
        }
        case 50: {
          setSummary(input.readString());
          break;
        }
        case 58: {
          setNote(input.readString());
          break;
        }
        case 66: {
          setCode(input.readString());
          break;
        }
        case 72: {
          setEnabled(input.readBool());
          break;
        }
      }
    }
  }
  
  
  // optional int32 number = 1;
  public DetailBuilder setNumber(int value) {
    result.hasNumber = true;
    result.number_ = value;
    return this;
  }
  
  // optional int32 count = 2;
  public DetailBuilder setCount(int value) {
    result.hasCount = true;
    result.count_ = value;
    return this;
  }
  
  // optional string name = 3;
  public DetailBuilder setName(String value) {
    // The null check comes before result is touched, so a rejected value leaves both the flag and
    // the old value unchanged.
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasName = true;
    result.name_ = value;
    return this;
  }
  
  // optional string title = 4;
  public DetailBuilder setTitle(String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasTitle = true;
    result.title_ = value;
    return this;
  }
  
  // optional string label = 5;
  public DetailBuilder setLabel(String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasLabel = true;
    result.label_ = value;
    return this;
  }
  
  // optional string summary = 6;
  public DetailBuilder setSummary(String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasSummary = true;
    result.summary_ = value;
    return this;
  }
  
  // optional string note = 7;
  public DetailBuilder setNote(String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasNote = true;
    result.note_ = value;
    return this;
  }
  
  // optional string code = 8;
  public DetailBuilder setCode(String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasCode = true;
    result.code_ = value;
    return this;
  }
  
  // optional bool enabled = 9;
  public DetailBuilder setEnabled(boolean value) {
    // A stored false is still written on the wire, because hasEnabled is now true.
    result.hasEnabled = true;
    result.enabled_ = value;
    return this;
  }
}
