/*
 * Fills a Query from wire data or from another Query and releases it once. newBuilder pairs a
 * builder with a new Query in message. setText, setLimit and addId write straight into it, and
 * both mergeFrom overloads go through those setters or through mergeQuery. buildUnchecked makes
 * the id list read-only and nulls message, after which clear and any further build throw. build
 * and buildPartial are thin wrappers over buildChecked and buildUnchecked.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public final class QueryBuilder extends GeneratedMessageLite.Builder {
    private QueryBuilder()
    {
    }
    static QueryBuilder newBuilder()
    {
        QueryBuilder builder = new QueryBuilder();
        builder.message = new Query();
        return builder;
    }
    private QueryBuilder copy()
    {
        return newBuilder().mergeQuery(message);
    }
    public @Override final GeneratedMessageLite getDefaultInstanceForType()
    {
        return Query.getDefaultInstance();
    }
    public @Override final QueryBuilder clone()
    {
        return copy();
    }
    /**
     * Hands out message without checking that text is set, wraps a grown id list read-only, and
     * leaves the builder spent. The identity test skips the constructor's Collections.emptyList(),
     * which is that same immutable EMPTY_LIST.
     */
    public final Query buildUnchecked()
    {
        if (message == null)
        {
            throw new IllegalStateException("build() has already been called on this Builder.");
        } else
        {
            Query returnMe = message;
            message = null;
            if (returnMe.ids != Collections.EMPTY_LIST)
            {
                returnMe.ids = Collections.unmodifiableList(returnMe.ids);
            }
            return returnMe;
        }
    }
    /**
     * Rejects a message that lacks text; a null message falls through so that buildUnchecked
     * raises the already-built error.
     */
    public final Query buildChecked()
    {
        if (message != null && !isInitialized())
        {
            throw newUninitializedMessageException(message);
        } else
        {
            return buildUnchecked();
        }
    }
    public @Override final MessageLite build()
    {
        return buildChecked();
    }
    public @Override final MessageLite buildPartial()
    {
        return buildUnchecked();
    }
    public @Override final QueryBuilder clear()
    {
        if (message == null)
        {
            throw new IllegalStateException("Cannot call clear() after build().");
        } else
        {
            message = new Query();
            return this;
        }
    }
    public @Override final boolean isInitialized()
    {
        return message.isInitialized();
    }
    protected @Override final GeneratedMessageLite internalGetResult()
    {
        return message;
    }
    public @Override final QueryBuilder mergeFrom(CodedInputStream codedinputstream, ExtensionRegistryLite extensionregistrylite)
        throws IOException
    {
        // Loops until tag 0 (end of input) or until parseUnknownField returns false. Ids are
        // accepted both one per tag as 24 (field 3, varint) and packed as 26 (field 3,
        // length-delimited), so either encoding of the same list parses to the same ids.
        do {
            int i = codedinputstream.readTag();
            switch (i) {
            default:
                if (!parseUnknownField(codedinputstream, extensionregistrylite, i))
                    return this;
                break;

            case 0: // '\0'
                return this;

            case 10: // '\n'
                setText(codedinputstream.readString());
                break;

            case 18: // '\022'
                setLimit(codedinputstream.readString());
                break;

            case 24: // '\030'
                addId(codedinputstream.readInt32());
                break;

            case 26: // '\032'
                // The payload length becomes a temporary read limit; ids are read until it is used
                // up, then the outer limit is restored. The bytes 26, 3, 1, 172, 2 give limit 3
                // and the ids 1 and 300.
                int j = codedinputstream.pushLimit(codedinputstream.readRawVarint32());
                while (codedinputstream.getBytesUntilLimit() > 0) {
                    addId(codedinputstream.readInt32());
                }
                codedinputstream.popLimit(j);
                break;
            }
        } while (true);
    }
    public @Override final QueryBuilder mergeFrom(GeneratedMessageLite generatedmessagelite)
    {
        return mergeQuery((Query)generatedmessagelite);
    }
    /**
     * Text and limit from query overwrite this builder's values only where query has them set,
     * while ids are appended after the existing ones. An empty id list here is swapped for a new
     * ArrayList first because it may be the constructor's immutable empty list.
     */
    public final QueryBuilder mergeQuery(Query query)
    {
        if (query != Query.getDefaultInstance())
        {
            if (query.hasText())
            {
                setText(query.getText());
            }
            if (query.hasLimit())
            {
                setLimit(query.getLimit());
            }
            if (!query.ids.isEmpty()) {
                if (message.ids.isEmpty()) {
                    message.ids = new ArrayList<Integer>();
                }
                message.ids.addAll(query.ids);
            }
        }
        return this;
    }
    public final QueryBuilder setText(String s)
    {
        if (s == null)
        {
            throw new NullPointerException();
        } else
        {
            message.textSet = true;
            message.text = s;
            return this;
        }
    }
    public final QueryBuilder setLimit(String s)
    {
        if (s == null)
        {
            throw new NullPointerException();
        } else
        {
            message.limitSet = true;
            message.limit = s;
            return this;
        }
    }
    /**
     * The first id swaps the empty list for an ArrayList, in the same way as mergeQuery.
     */
    public final QueryBuilder addId(int i)
    {
        if (message.ids.isEmpty()) {
            message.ids = new ArrayList<Integer>();
        }
        message.ids.add(i);
        return this;
    }
    
    /**
     * Query being filled; it is null after buildUnchecked, which clear and the build methods check
     * for.
     */
    private Query message;
}
