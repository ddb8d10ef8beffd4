/*
 * Collects the fields of an Envelope, either from another Envelope or from protobuf wire data, and
 * releases the finished message once. create() pairs the builder with a fresh Envelope in result,
 * and the setters, both mergeFrom overloads and addAllTags write directly into that object.
 * buildPartial makes the tag list read-only and nulls result, so any later clear or build throws
 * IllegalStateException. When both sides already hold the nested messages detail, extra or packed,
 * those are merged field by field rather than replaced, while tags are appended.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

public final class EnvelopeBuilder extends
    GeneratedMessageLite.Builder<Envelope, EnvelopeBuilder> {
  /**
   * Message under construction, mutated in place by every setter and merge; it becomes null once
   * buildPartial hands it out, which is how the builder detects reuse.
   */
  private Envelope result;
  
  // Construct using EnvelopeBuilder.create()
  private EnvelopeBuilder() {}

  static EnvelopeBuilder create() {
    EnvelopeBuilder builder = new EnvelopeBuilder();
    builder.result = new Envelope();
    return builder;
  }

  protected Envelope internalGetResult() {
    return result;
  }
  
  public EnvelopeBuilder clear() {
    if (result == null) {
      throw new IllegalStateException(
        "Cannot call clear() after build().");
    }
    result = new Envelope();
    return this;
  }
  
  public EnvelopeBuilder clone() {
    return create().mergeFrom(result);
  }
  
  public Envelope getDefaultInstanceForType() {
    return Envelope.getDefaultInstance();
  }
  
  public boolean isInitialized() {
    return result.isInitialized();
  }
  /**
   * When result is already null, the required-field check is skipped so that buildPartial reports
   * the reuse with its IllegalStateException instead of failing on a null here.
   */
  public Envelope build() {
    if (result != null && !isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return buildPartial();
  }
  
  public Envelope buildPartial() {
    if (result == null) {
      throw new IllegalStateException(
        "build() has already been called on this Builder.");
    }
    // Tag lists built up by merges are wrapped read-only before release; the shared
    // Collections.EMPTY_LIST is left alone because it is already immutable.
    if (result.tags_ != java.util.Collections.EMPTY_LIST) {
      result.tags_ =
        java.util.Collections.unmodifiableList(result.tags_);
    }
    Envelope returnMe = result;
    // Nulling result makes the builder single-use, so the returned message can no longer be
    // changed through it.
    result = null;
    return returnMe;
  }
  
  public EnvelopeBuilder mergeFrom(Envelope other) {
    if (other == Envelope.getDefaultInstance()) return this;
    if (other.hasDetail()) {
      Detail value = other.getDetail();
      // A present submessage is merged into the one already held; plain replacement happens only
      // when nothing is held or the held value is the default instance. The same pattern repeats
      // for extra and packed, each through its own builder's merge method.
      if (result.hasDetail() &&
          result.detail_ != Detail.getDefaultInstance()) {
        result.detail_ =
          Detail.newBuilder(result.detail_).mergeFrom(value).buildPartial();
      } else {
        result.detail_ = value;
      }
      result.hasDetail = true;
    }
    if (other.hasExtra()) {
      AccountInfo value = other.getExtra();
      if (result.hasExtra() &&
          result.extra_ != AccountInfo.getDefaultInstance()) {
        result.extra_ =
          AccountInfo.newBuilderFrom(result.extra_).mergeRecord(value).buildUnchecked();
      } else {
        result.extra_ = value;
      }
      result.hasExtra = true;
    }
    // Tags are concatenated, not replaced: merging ["a"] into ["b"] gives ["b", "a"]. An empty
    // list on this side is swapped for a fresh ArrayList first, because the empty list it holds
    // may not accept additions.
    if (!other.tags_.isEmpty()) {
      if (result.tags_.isEmpty()) {
        result.tags_ = new java.util.ArrayList<String>();
      }
      result.tags_.addAll(other.tags_);
    }
    if (other.hasPacked()) {
      PackedInts value = other.getPacked();
      if (result.hasPacked() &&
          result.packed_ != PackedInts.getDefaultInstance()) {
        result.packed_ =
          PackedInts.newBuilder(result.packed_).mergeIds(value).buildUnchecked();
      } else {
        result.packed_ = value;
      }
      result.hasPacked = true;
    }
    return this;
  }
  
  public EnvelopeBuilder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return mergeFromStream(input, extensionRegistry);
  }
  
  private EnvelopeBuilder mergeFromStream(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    // Reads tag by tag until tag 0 marks the end of input or parseUnknownField returns false. Each
    // tag is the field number shifted left three bits plus the wire type, so 10, 18, 26 and 34 are
    // fields 1 to 4, all length-delimited.
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default: {
          if (!parseUnknownField(input, extensionRegistry, tag)) {
            return this;
          }
          break;
        }
        case 10: {
          DetailBuilder subBuilder = Detail.newBuilder();
          // Seeding the sub-builder with the current detail makes a repeated occurrence of field 1
          // merge into the earlier value instead of overwriting it.
          if (result.hasDetail()) {
            subBuilder.mergeFrom(result.getDetail());
          }
          input.readMessage(subBuilder, extensionRegistry);
          setDetail(subBuilder.buildPartial());
          break;
        }
        case 18: {
          AccountInfoBuilder subBuilder = AccountInfo.newBuilder();
          if (result.hasExtra()) {
            subBuilder.mergeFrom(result.getExtra());
          }
          input.readMessage(subBuilder, extensionRegistry);
          setExtra(subBuilder.buildUnchecked());
          break;
        }
        case 26: {
          String value = input.readString();
          if (value == null) {
            throw new NullPointerException();
          }
          if (result.tags_.isEmpty()) {
            result.tags_ = new java.util.ArrayList<String>();
          }
          result.tags_.add(value);
          break;
        }
        case 34: {
          PackedIntsBuilder subBuilder = PackedInts.newBuilder();
          if (result.hasPacked()) {
            subBuilder.mergeIds(result.getPacked());
          }
          input.readMessage(subBuilder, extensionRegistry);
          setPacked(subBuilder.buildUnchecked());
          break;
        }
      }
    }
  }
  
  
  // optional Detail detail = 1;
  public EnvelopeBuilder setDetail(Detail value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasDetail = true;
    result.detail_ = value;
    return this;
  }
  
  // optional AccountInfo extra = 2;
  public EnvelopeBuilder setExtra(AccountInfo value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasExtra = true;
    result.extra_ = value;
    return this;
  }
  
  // repeated string tags = 3;
  public EnvelopeBuilder addAllTags(
      Iterable<? extends String> values) {
    if (result.tags_.isEmpty()) {
      result.tags_ = new java.util.ArrayList<String>();
    }
    super.addAll(values, result.tags_);
    return this;
  }
  
  // optional PackedInts packed = 4;
  public EnvelopeBuilder setPacked(PackedInts value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasPacked = true;
    result.packed_ = value;
    return this;
  }
}
