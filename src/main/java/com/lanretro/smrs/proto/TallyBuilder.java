/*
 * Builds a Tally, a message with three int32 fields, by writing the values and presence flags
 * directly on one Tally instance. Values come from the setters, from another Tally through
 * mergeCounters, or from wire bytes through mergeFromStream, which maps tags 8, 16 and 24 to
 * setDigestIndex, setCrashCount and setEvictions. build runs the isInitialized check before
 * handing out the message, and buildPartial skips it. Both go through takeCounters, which sets the
 * field to null so the builder cannot be reused. clear then throws instead of reviving it.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

/**
 * Builder for {@link Tally} messages.
 *
 */
public final class TallyBuilder extends
      GeneratedMessageLite.Builder<Tally, TallyBuilder> {

   /**
    * Null once the message has been taken by build, buildPartial or takeCounters; after that the
    * builder is single-use.
    */
   private Tally counters;

   private TallyBuilder() {
   }

   /**
    * Reads tags until end of input (tag 0) or an end-group tag. Tags 8, 16 and 24 are fields 1 to
    * 3 with varint wire type (field number shifted left by 3, plus 0). Any other tag goes to
    * parseUnknownField. A repeated occurrence of a field overwrites the earlier value.
    */
   private TallyBuilder mergeFromStream(final CodedInputStream codedInputStream,
                                   final ExtensionRegistryLite extensionRegistryLite) throws IOException {
      do {
         final int tag = codedInputStream.readTag();
         switch (tag) {
            default: {
               // parseUnknownField returns false for end-group tags
               if (!parseUnknownField(codedInputStream, extensionRegistryLite, tag)) {
                  return this;
               }
               break;
            }
            case 0: {
               return this;
            }
            case 8: {
               // Each case reads a varint as an int32 and stores it through the setter that also
               // sets the presence flag.
               setDigestIndex(codedInputStream.readInt32());
               break;
            }
            case 16: {
               setCrashCount(codedInputStream.readInt32());
               break;
            }
            case 24: {
               setEvictions(codedInputStream.readInt32());
               break;
            }
         }
      } while (true);
   }

   /**
    * Every builder starts with its own empty Tally.
    */
   static TallyBuilder create() {
      final TallyBuilder counterBuilder = new TallyBuilder();
      counterBuilder.counters = new Tally();
      return counterBuilder;
   }

   /**
    * Copies only the fields set here into a new Tally, so the two builders share no state.
    */
   private TallyBuilder cloneCurrent() {
      return create().mergeCounters(counters);
   }


   public Tally buildCounters() {
      // The null check lets a second build reach takeCounters and fail with IllegalStateException
      // instead of failing inside isInitialized.
      if (counters != null && !isInitialized()) {
         throw newUninitializedMessageException(counters);
      }
      return takeCounters();
   }

   public TallyBuilder setDigestIndex(final int value) {
      // Sets field 1 and its presence flag, firstSet.
      counters.firstSet = true;
      counters.digestIndex = value;
      return this;
   }


   /**
    * The parameter shadows the field. Fields set on the source overwrite values here, and unset
    * source fields leave them untouched. The default instance is skipped by reference comparison.
    */
   public TallyBuilder mergeCounters(final Tally counters) {
      // Example: if the source has only crash count 3 set, only setCrashCount(3) runs, and the
      // digest index and evictions here keep their values.
      if (counters != Tally.getDefaultInstance()) {
         if (counters.hasDigestIndex()) {
            setDigestIndex(counters.getDigestIndex());
         }
         if (counters.hasCrashCount()) {
            setCrashCount(counters.getCrashCount());
         }
         if (counters.hasThird32()) {
            // Field 3 is read through getThird32 and stored through setEvictions, which writes
            // third32.
            setEvictions(counters.getThird32());
         }
      }
      return this;
   }


   /**
    * Takes the built message without the initialization check.
    *
    * @return the message without performing the validation checks
    * @throws IllegalStateException if we have already built the message
    */
   public Tally takeCounters() {
      if (counters == null) {
         throw new IllegalStateException(
               "build() has already been called on this Builder.");
      }

      // Clearing the field hands the message to the caller; setters on this builder must not be
      // used afterwards.
      final Tally returnMe = counters;
      counters = null;
      return returnMe;
   }

   public TallyBuilder setCrashCount(final int value) {
      // Sets field 2 and its presence flag, secondSet.
      counters.secondSet = true;
      counters.crashCount = value;
      return this;
   }

   @Override
   public Tally build() {
      return buildCounters();
   }

   // Defer initialisation validation to "wrapper".
   @Override
   public Tally buildPartial() {
      return takeCounters();
   }

   public TallyBuilder setEvictions(final int value) {
      // Sets field 3 and its presence flag, thirdSet.
      counters.thirdSet = true;
      counters.third32 = value;
      return this;
   }

   @Override
   public TallyBuilder clear() {
      // clear cannot revive a builder whose message has already been taken.
      if (counters == null) {
         throw new IllegalStateException("Cannot call clear() after build().");
      }
      // A fresh Tally drops every value and flag. The old instance is not reset or reused.
      counters = new Tally();
      return this;
   }

   @Override
   public TallyBuilder clone() {
      // The copy holds its own Tally, so this builder and the copy can each be built once,
      // independently.
      return cloneCurrent();
   }

   @Override
   public Tally getDefaultInstanceForType() {
      return Tally.getDefaultInstance();
   }

   @Override
   protected Tally internalGetResult() {
      // This is null after the message has been taken.
      return counters;
   }

   @Override
   public boolean isInitialized() {
      return counters.isInitialized();
   }

   @Override
   public TallyBuilder mergeFrom(final CodedInputStream codedInputStream,
                                    final ExtensionRegistryLite extensionRegistryLite) throws IOException {
      // Merges into the current values, so fields missing from the input keep whatever was set
      // before.
      return mergeFromStream(codedInputStream, extensionRegistryLite);
   }

   @Override
   public TallyBuilder mergeFrom(final Tally tally) {
      // Goes through mergeCounters, so passing the default instance changes nothing.
      return mergeCounters(tally);
   }
}
