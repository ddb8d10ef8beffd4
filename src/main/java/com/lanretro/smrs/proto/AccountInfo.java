/*
 * Holds an account record of twelve string fields, an int count and a boolean active flag, each
 * paired with a boolean presence flag, and writes the present ones in protobuf wire format as
 * field numbers 1 to 14. Instances are filled only through AccountInfoBuilder, which sets the
 * package-private fields directly and hands the record over on build. getSerializedSize computes
 * the encoded length once and caches it, and writeTo relies on that same cache. A field whose
 * presence flag is false is neither counted nor written, even when its value is non-empty.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

public final class AccountInfo extends GeneratedMessageLite {
    /**
     * Shared empty record built through the no-op private constructor, so every presence flag is
     * false. AccountInfoBuilder.mergeRecord compares against it by identity and skips it.
     */
    private static final AccountInfo defaultInstance = new AccountInfo(true);
    /**
     * Each value field follows its presence flag; only the flag decides whether the value is
     * encoded, so the empty-string and zero defaults are never sent unless a setter marks them
     * present.
     */
    boolean hasName;
    String name = "";
    boolean hasEmail;
    String email = "";
    boolean hasPhone;
    String phone = "";
    boolean hasStreet;
    String street = "";
    boolean hasCity;
    String city = "";
    boolean hasState;
    String state = "";
    boolean hasZip;
    String zip = "";
    boolean hasCountry;
    String country = "";
    boolean hasFax;
    String fax = "";
    boolean hasUrl;
    String url = "";
    boolean hasNote;
    String note = "";
    boolean hasCode;
    String code = "";
    boolean hasCount;
    int count = 0;
    boolean hasActive;
    boolean active = false;
    /**
     * -1 means the size has not been computed yet. Any real size is zero or more, so the sentinel
     * cannot clash with a result.
     */
    private int memoizedSerializedSize = -1;

    static {
        // Runs once, when the class is first loaded, before defaultInstance is used.
        ProtoInit.init();
    }

    /**
     * Package-private so that AccountInfoBuilder.newBuilder and clear can create fresh, empty
     * records to fill.
     */
    AccountInfo() {}

    /**
     * The argument is ignored; it only gives the default instance a constructor of its own.
     */
    private AccountInfo(boolean noInit) {}

    public static AccountInfoBuilder newBuilder() {
        return AccountInfoBuilder.newBuilder();
    }

    public static AccountInfo getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Returns a new builder holding copies of every field that is present in the given record;
     * absent fields stay unset.
     */
    public static AccountInfoBuilder newBuilderFrom(AccountInfo record) {
        return AccountInfoBuilder.newBuilder().mergeRecord(record);
    }

    @Override
    public final MessageLite getDefaultInstanceForType() {
        return defaultInstance;
    }

    @Override
    public final MessageLite.Builder newBuilderForType() {
        return AccountInfoBuilder.newBuilder();
    }

    @Override
    public final MessageLite.Builder toBuilder() {
        // Builds from this record's present fields, so changes made through the returned builder
        // do not touch this instance.
        return AccountInfoBuilder.newBuilder().mergeRecord(this);
    }

    public final boolean hasName() {
        return this.hasName;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean hasEmail() {
        return this.hasEmail;
    }

    public final String getEmail() {
        return this.email;
    }

    public final boolean hasPhone() {
        return this.hasPhone;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final boolean hasStreet() {
        return this.hasStreet;
    }

    public final String getStreet() {
        return this.street;
    }

    public final boolean hasCity() {
        return this.hasCity;
    }

    public final String getCity() {
        return this.city;
    }

    public final boolean hasState() {
        return this.hasState;
    }

    public final String getState() {
        return this.state;
    }

    public final boolean hasZip() {
        return this.hasZip;
    }

    public final String getZip() {
        return this.zip;
    }

    public final String getCountry() {
        return this.country;
    }

    public final boolean hasCountry() {
        return this.hasCountry;
    }

    public final String getFax() {
        return this.fax;
    }

    public final boolean hasFax() {
        return this.hasFax;
    }

    public final String getUrl() {
        return this.url;
    }

    public final boolean hasUrl() {
        return this.hasUrl;
    }

    public final boolean hasNote() {
        return this.hasNote;
    }

    public final String getNote() {
        return this.note;
    }

    public final boolean hasCode() {
        return this.hasCode;
    }

    public final String getCode() {
        return this.code;
    }

    public final boolean hasCount() {
        return this.hasCount;
    }

    public final int getCount() {
        return this.count;
    }

    public final boolean hasActive() {
        return this.hasActive;
    }

    public final boolean getActive() {
        return this.active;
    }

    @Override
    public final boolean isInitialized() {
        // No field is required, so a record is always complete; because of this, buildChecked in
        // the builder never throws.
        return true;
    }

    @Override
    public final int getSerializedSize() {
        // Returns the cached size on later calls. The cache is never reset, so it holds only if no
        // field changes after the first call.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            if (this.hasName) {
                // Each string costs one tag byte for these field numbers, plus a varint length,
                // plus its UTF-8 bytes. For example, name "Ann" gives 1 + 1 + 3 = 5 bytes.
                size += CodedOutputStream.computeStringSize(1, this.name);
            }

            if (this.hasEmail) {
                size += CodedOutputStream.computeStringSize(2, this.email);
            }

            if (this.hasPhone) {
                size += CodedOutputStream.computeStringSize(3, this.phone);
            }

            if (this.hasStreet) {
                size += CodedOutputStream.computeStringSize(4, this.street);
            }

            if (this.hasCity) {
                size += CodedOutputStream.computeStringSize(5, this.city);
            }

            if (this.hasState) {
                size += CodedOutputStream.computeStringSize(6, this.state);
            }

            if (this.hasZip) {
                size += CodedOutputStream.computeStringSize(7, this.zip);
            }

            if (this.hasCountry) {
                size += CodedOutputStream.computeStringSize(8, this.country);
            }

            if (this.hasFax) {
                size += CodedOutputStream.computeStringSize(9, this.fax);
            }

            if (this.hasUrl) {
                size += CodedOutputStream.computeStringSize(10, this.url);
            }

            if (this.hasNote) {
                size += CodedOutputStream.computeStringSize(11, this.note);
            }

            if (this.hasCode) {
                size += CodedOutputStream.computeStringSize(12, this.code);
            }

            if (this.hasCount) {
                // Encoded as a varint. A count of 5 takes 2 bytes with its tag, but a negative
                // count is sign-extended to a 10-byte varint, 11 bytes in all.
                size += CodedOutputStream.computeInt32Size(13, this.count);
            }

            if (this.hasActive) {
                // A bool is always one tag byte plus one value byte, whether it is true or false.
                size += CodedOutputStream.computeBoolSize(14, this.active);
            }

            // Stored before returning so that writeTo and later size queries reuse it.
            this.memoizedSerializedSize = size;
            return size;
        }
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
        // Fills the size cache before writing. Fields are then written in ascending field-number
        // order, matching the order used to count them.
        this.getSerializedSize();
        if (this.hasName) {
            output.writeString(1, this.name);
        }

        if (this.hasEmail) {
            output.writeString(2, this.email);
        }

        if (this.hasPhone) {
            output.writeString(3, this.phone);
        }

        if (this.hasStreet) {
            output.writeString(4, this.street);
        }

        if (this.hasCity) {
            output.writeString(5, this.city);
        }

        if (this.hasState) {
            output.writeString(6, this.state);
        }

        if (this.hasZip) {
            output.writeString(7, this.zip);
        }

        if (this.hasCountry) {
            output.writeString(8, this.country);
        }

        if (this.hasFax) {
            output.writeString(9, this.fax);
        }

        if (this.hasUrl) {
            output.writeString(10, this.url);
        }

        if (this.hasNote) {
            output.writeString(11, this.note);
        }

        if (this.hasCode) {
            output.writeString(12, this.code);
        }

        if (this.hasCount) {
            output.writeInt32(13, this.count);
        }

        if (this.hasActive) {
            output.writeBool(14, this.active);
        }
    }
}
