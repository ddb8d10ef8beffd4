/*
 * Fills an AccountInfo field by field, either through the setters, by merging another record, or
 * by parsing protobuf wire input. Every mutation writes straight into the one record the builder
 * holds, and each setter raises that field's presence flag. buildUnchecked hands that record out
 * and drops the builder's reference, so a builder can be built only once; later setter calls hit a
 * null record, and clear throws. build and buildChecked both end in buildUnchecked, because the
 * record's isInitialized always returns true.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

public final class AccountInfoBuilder extends GeneratedMessageLite.Builder {
    /**
     * The record under construction. It is null after a build, which marks the builder as spent.
     */
    private AccountInfo record;

    private AccountInfoBuilder() {}

    // Reads tagged fields until the end of input or a field that cannot be skipped.
    private AccountInfoBuilder parseFields(CodedInputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        while (true) {
            // A tag is the field number shifted left by three, OR'ed with the wire type, and 0
            // means end of input. For example, 10 = (1 << 3) | 2 is field 1 as a length-delimited
            // string, and 104 = (13 << 3) | 0 is field 13 as a varint.
            int tag = inputStream.readTag();
            switch (tag) {
                case 0:
                    return this;
                default:
                    // Handles any tag not listed below through the base builder. A false result
                    // ends parsing, leaving the fields read so far in place.
                    if (!this.parseUnknownField(inputStream, extensionRegistry, tag)) {
                        return this;
                    }
                    break;
                // Fields that repeat in the input overwrite earlier values, because each setter
                // simply replaces the stored value.
                case 10:
                    this.setName(inputStream.readString());
                    break;
                case 18:
                    this.setEmail(inputStream.readString());
                    break;
                case 26:
                    this.setPhone(inputStream.readString());
                    break;
                case 34:
                    this.setStreet(inputStream.readString());
                    break;
                case 42:
                    this.setCity(inputStream.readString());
                    break;
                case 50:
                    this.setState(inputStream.readString());
                    break;
                case 58:
                    this.setZip(inputStream.readString());
                    break;
                case 66:
                    this.setCountry(inputStream.readString());
                    break;
                case 74:
                    this.setFax(inputStream.readString());
                    break;
                case 82:
                    this.setUrl(inputStream.readString());
                    break;
                case 90:
                    this.setNote(inputStream.readString());
                    break;
                case 98:
                    this.setCode(inputStream.readString());
                    break;
                // Field 13 carries count as a varint int32; field 14 below carries active as a
                // varint bool.
                case 104:
                    this.setCount(inputStream.readInt32());
                    break;
                // Last case, without a break; control leaves the switch and the loop reads the
                // next tag.
                case 112:
                    this.setActive(inputStream.readBool());
            }
        }
    }

    static AccountInfoBuilder newBuilder() {
        AccountInfoBuilder builder = new AccountInfoBuilder();
        // A fresh record with all presence flags false, so the first build without setters equals
        // an empty record.
        builder.record = new AccountInfo();
        return builder;
    }

    private AccountInfoBuilder copyBuilder() {
        // Copies only present fields into a new builder, so the clone and this builder no longer
        // share a record.
        return newBuilder().mergeRecord(this.record);
    }

    public final AccountInfo buildChecked() {
        // Only the record being present is checked before the completeness test. A null record
        // falls through to buildUnchecked, which then throws IllegalStateException.
        if (this.record != null && !this.isInitialized()) {
            throw newUninitializedMessageException(this.record);
        } else {
            return this.buildUnchecked();
        }
    }

    public final AccountInfoBuilder setCount(int value) {
        // The flag is set together with the value so that even count 0 is counted and written by
        // AccountInfo.
        this.record.hasCount = true;
        this.record.count = value;
        return this;
    }

    public final AccountInfoBuilder mergeRecord(AccountInfo from) {
        // Identity test against the shared empty record. Merging it would change nothing, since
        // all its presence flags are false.
        if (from != AccountInfo.getDefaultInstance()) {
            // Only fields present in from overwrite this builder. For example, merging a record
            // with just email set keeps this builder's name but replaces its email.
            if (from.hasName()) {
                this.setName(from.getName());
            }

            if (from.hasEmail()) {
                this.setEmail(from.getEmail());
            }

            if (from.hasPhone()) {
                this.setPhone(from.getPhone());
            }

            if (from.hasStreet()) {
                this.setStreet(from.getStreet());
            }

            if (from.hasCity()) {
                this.setCity(from.getCity());
            }

            if (from.hasState()) {
                this.setState(from.getState());
            }

            if (from.hasZip()) {
                this.setZip(from.getZip());
            }

            if (from.hasCountry()) {
                this.setCountry(from.getCountry());
            }

            if (from.hasFax()) {
                this.setFax(from.getFax());
            }

            if (from.hasUrl()) {
                this.setUrl(from.getUrl());
            }

            if (from.hasNote()) {
                this.setNote(from.getNote());
            }

            if (from.hasCode()) {
                this.setCode(from.getCode());
            }

            if (from.hasCount()) {
                this.setCount(from.getCount());
            }

            if (from.hasActive()) {
                this.setActive(from.getActive());
            }

            return this;
        } else {
            return this;
        }
    }

    public final AccountInfoBuilder setName(String value) {
        // Null is rejected before the presence flag is raised, so the record is left unchanged
        // when this throws. The other string setters follow the same rule.
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasName = true;
            this.record.name = value;
            return this;
        }
    }

    public final AccountInfoBuilder setActive(boolean value) {
        this.record.hasActive = true;
        this.record.active = value;
        return this;
    }

    public final AccountInfo buildUnchecked() {
        if (this.record == null) {
            // A second build, or any build after one, lands here because the first build set the
            // record to null.
            throw new IllegalStateException("build() has already been called on this Builder.");
        } else {
            AccountInfo returnMe = this.record;
            // Drops the builder's reference so the returned record cannot be changed through this
            // builder afterwards.
            this.record = null;
            return returnMe;
        }
    }

    public final AccountInfoBuilder setEmail(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasEmail = true;
            this.record.email = value;
            return this;
        }
    }

    @Override
    public final MessageLite build() {
        return this.buildChecked();
    }

    @Override
    public final MessageLite buildPartial() {
        return this.buildUnchecked();
    }

    public final AccountInfoBuilder setPhone(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasPhone = true;
            this.record.phone = value;
            return this;
        }
    }

    @Override
    public final MessageLite.Builder clear() {
        // After a build the builder cannot be reused, even by clearing it; only a builder that
        // still holds a record can be reset.
        if (this.record == null) {
            throw new IllegalStateException("Cannot call clear() after build().");
        } else {
            this.record = new AccountInfo();
            return this;
        }
    }

    @Override
    public final GeneratedMessageLite.Builder clone() {
        // Returns a new builder holding copies of this builder's present fields.
        return this.copyBuilder();
    }

    public final AccountInfoBuilder setStreet(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasStreet = true;
            this.record.street = value;
            return this;
        }
    }

    public final AccountInfoBuilder setCity(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasCity = true;
            this.record.city = value;
            return this;
        }
    }

    @Override
    public final GeneratedMessageLite getDefaultInstanceForType() {
        return AccountInfo.getDefaultInstance();
    }

    public final AccountInfoBuilder setState(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasState = true;
            this.record.state = value;
            return this;
        }
    }

    public final AccountInfoBuilder setZip(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasZip = true;
            this.record.zip = value;
            return this;
        }
    }

    public final AccountInfoBuilder setCountry(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasCountry = true;
            this.record.country = value;
            return this;
        }
    }

    public final AccountInfoBuilder setFax(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasFax = true;
            this.record.fax = value;
            return this;
        }
    }

    @Override
    protected final GeneratedMessageLite internalGetResult() {
        return this.record;
    }

    @Override
    public final boolean isInitialized() {
        // Delegates to the record, which always reports true, so this builder is always complete
        // while it holds a record.
        return this.record.isInitialized();
    }

    public final AccountInfoBuilder setUrl(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasUrl = true;
            this.record.url = value;
            return this;
        }
    }

    public final AccountInfoBuilder setNote(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasNote = true;
            this.record.note = value;
            return this;
        }
    }

    public final AccountInfoBuilder setCode(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.record.hasCode = true;
            this.record.code = value;
            return this;
        }
    }

    @Override
    public final AbstractMessageLite.Builder mergeFrom(CodedInputStream input,ExtensionRegistryLite extensionRegistry) throws IOException {
        // Merges parsed fields on top of any already set, through the same setters the public API
        // uses.
        return this.parseFields(input, extensionRegistry);
    }

    @Override
    public final GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite record) {
        // The cast throws ClassCastException when given any message type other than AccountInfo.
        return this.mergeRecord((AccountInfo) record);
    }
}
