/*
 * Holds a query of text (field 1), limit (field 2) and a list of int32 ids that is written packed
 * as field 3. Sizes are computed once and cached in two memos. writeTo relies on the ids memo that
 * getSerializedSize fills in, so the fields must not change once the size has been asked for. Only
 * text counts as required.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class Query extends GeneratedMessageLite {
    private static final Query  DEFAULT_INSTANCE = new Query(true);
    String text;
    List ids;
    private int memoizedSize;
    /**
     * Byte length of the packed id payload alone, without its tag or length prefix; -1 until
     * getSerializedSize first runs.
     */
    private int memoizedIdsSize;
    
    boolean textSet;
    
    boolean limitSet;
    
    String limit;

    public static Query getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    Query()
    {
        text = "";
        limit = "";
        ids = Collections.emptyList();
        memoizedIdsSize = -1;
        memoizedSize = -1;
    }
    private Query(boolean flag)
    {
        text = "";
        limit = "";
        ids = Collections.emptyList();
        memoizedIdsSize = -1;
        memoizedSize = -1;
    }
    
    public final boolean hasText()
    {
        return textSet;
    }
    public final String getText()
    {
        return text;
    }
    public final boolean hasLimit()
    {
        return limitSet;
    }
    public final String getLimit()
    {
        return limit;
    }
    public final List getIds()
    {
        return ids;
    }
    public @Override final MessageLite getDefaultInstanceForType()
    {
        return DEFAULT_INSTANCE;
    }
    public static QueryBuilder newBuilder()
    {
        return QueryBuilder.newBuilder();
    }
    public @Override final MessageLite.Builder newBuilderForType()
    {
        return QueryBuilder.newBuilder();
    }
    public @Override final MessageLite.Builder toBuilder()
    {
        return QueryBuilder.newBuilder().mergeQuery(this);
    }
    public @Override final int getSerializedSize()
    {
        int i = memoizedSize;
        if (i != -1) {
            return i;
        }
        else {
            i = 0;
            if (textSet) {
                i = 0 + CodedOutputStream.computeStringSize(1, text);
            }
            if (limitSet) {
                i += CodedOutputStream.computeStringSize(2, limit);
            }
            int j = 0;
            // Example: text "ab" and ids [1, 300] give 4 bytes for the text and j = 1 + 2 = 3
            // payload bytes, then one byte for tag 26 and one for the length 3, which is 9 in all.
            // The tag always fits in one byte, hence the i++; each negative id costs ten bytes.
            for (Integer iteration : (List<Integer>)ids) {
                int k = iteration;
                j += CodedOutputStream.computeInt32SizeNoTag(k);
            }

            i += j;
            if (!ids.isEmpty()) {
                i++;
                i += CodedOutputStream.computeInt32SizeNoTag(j);
            }
            memoizedIdsSize = j;
            memoizedSize = i;
            return i;
        }
    }
    public @Override final boolean isInitialized()
    {
        return textSet;
    }
    public @Override final void writeTo(CodedOutputStream codedoutputstream)
        throws IOException
    {
        // Called for its side effect of filling memoizedIdsSize, which the length prefix below
        // needs even if the caller never asked for the size.
        getSerializedSize();
        if (textSet) {
            codedoutputstream.writeString(1, text);
        }
        if (limitSet) {
            codedoutputstream.writeString(2, limit);
        }
        if (ids.size() > 0)
        {
            // Tag 26 is field 3 with wire type 2, so all ids follow as one length-delimited run of
            // varints with no tag per element.
            codedoutputstream.writeRawVarint32(26);
            codedoutputstream.writeRawVarint32(memoizedIdsSize);
        }
        for (Integer iteration : (List<Integer>)ids) {
            codedoutputstream.writeInt32NoTag(iteration);
        }

    }
    static  {
        ProtoInit.init();
    }
}
