/*
 * Builds a GraphQL query that sends one demand ID and reads back a nullable list of chat entries,
 * each with a message text, an owner value and a date string. The constructor or Builder.build()
 * checks the ID and wraps it in Variables, which exposes it both as a map and as a custom ID
 * input. When a response arrives, Data.Mapper reads the chatList field and maps each element with
 * ChatList.Mapper, which turns the owner string into an Owner through Owner.safeValueOf. The
 * marshallers reverse this, writing each owner back as its rawValue(), and Data and ChatList each
 * cache their toString and hashCode after the first call.
 */
package cu.pyxel.dtaxidriver;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import cu.pyxel.dtaxidriver.type.CustomType;
import cu.pyxel.dtaxidriver.type.Owner;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chat lines of a demand, oldest first, each with who wrote it and when.
 */
public final class MessageListQuery implements Query<MessageListQuery.Data, MessageListQuery.Data, MessageListQuery.Variables> {
    /**
     * Returned by name(); the string matches the operation name in queryDocument(), so the two
     * must be changed together.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "MessageList";
        }
    };

    private final MessageListQuery.Variables variables;

    /**
     * Rejects a null demandId before Variables is built; the document declares $demandId as ID!,
     * so the server would not accept a null value either.
     */
    public MessageListQuery(@NotNull String demandId) {
        Utils.checkNotNull(demandId, "demandId == null");
        variables = new MessageListQuery.Variables(demandId);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "e084f2f8f87f649f9334bbb424afbb1924b6778deb92f13105e9365438ebbd08";
    }

    @Override
    public String queryDocument() {
        // No fragment is used, so nothing is appended after the operation; each selected field has
        // a matching entry in ChatList.$responseFields and its mapper, so adding a field here
        // needs changes in both places.
        return "query MessageList($demandId: ID!) {\n"
                + "  chatList(demandId: $demandId) {\n"
                + "    __typename\n"
                + "    message\n"
                + "    messageOwner\n"
                + "    date\n"
                + "  }\n"
                + "}";
    }

    @Override
    public MessageListQuery.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<MessageListQuery.Data> responseFieldMapper() {
        return new MessageListQuery.Data.Mapper();
    }

    @Override
    public MessageListQuery.Data wrapData(MessageListQuery.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static MessageListQuery.Builder builder() {
        return new MessageListQuery.Builder();
    }

    /**
     * demandId(...) stores the value unchecked; build() performs the null check, so building
     * without setting an ID fails with "demandId == null".
     */
    public static final class Builder {
        @NotNull
        private String demandId;

        Builder() {
        }

        public MessageListQuery.Builder demandId(@NotNull String demandId) {
            this.demandId = demandId;
            return this;
        }

        public MessageListQuery build() {
            Utils.checkNotNull(demandId, "demandId == null");
            return new MessageListQuery(demandId);
        }
    }

    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String demandId;

        /**
         * Insertion-ordered map holding the one variable under the same name the document uses,
         * "demandId".
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String demandId) {
            this.demandId = demandId;
            this.valueMap.put("demandId", demandId);
        }

        @Override
        public Map<String, Object> valueMap() {
            // Read-only view, so callers cannot change the variables sent with the query.
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // Written through CustomType.ID so the client's adapter for the ID scalar
                    // decides how the value is encoded.
                    writer.writeCustom("demandId", CustomType.ID, demandId);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * One list field whose demandId argument refers to the query variable and is resolved from
         * Variables.valueMap(); the true flag makes the list optional.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forList("chatList", "chatList", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("demandId", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "demandId")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        /**
         * Null when the server returns null for chatList; an empty list and a null list are
         * different values.
         */
        @Nullable
        final List<ChatList> chatList;

        /**
         * Lazily filled caches; volatile makes the stored value visible across threads, and a race
         * only repeats the same computation.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable List<ChatList> chatList) {
            this.chatList = chatList;
        }

        @Nullable
        public List<ChatList> chatList() {
            return this.chatList;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeList($responseFields[0], chatList, new ResponseWriter.ListWriter() {
                        @Override
                        public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                            for (Object item : items) {
                                // Each item is cast to ChatList and written as a nested object, so
                                // the list must contain only ChatList values.
                                listItemWriter.writeObject(((ChatList) item).marshaller());
                            }
                        }
                    });
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "chatList=" + chatList
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Data) {
                Data that = (Data) o;
                // Null-safe: two Data objects with null lists compare equal.
                return ((this.chatList == null) ? (that.chatList == null) : this.chatList.equals(that.chatList));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                // 1 * 1000003 XOR the list hash; a null list gives 1000003.
                h ^= (chatList == null) ? 0 : chatList.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * A single item mapper is shared by all elements of the list.
             */
            final ChatList.Mapper chatListFieldMapper = new ChatList.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // Elements are read in response order and each nested object goes to the shared
                // item mapper.
                final List<ChatList> chatList = reader.readList($responseFields[0], new ResponseReader.ListReader<ChatList>() {
                    @Override
                    public ChatList read(ResponseReader.ListItemReader listItemReader) {
                        return listItemReader.readObject(new ResponseReader.ObjectReader<ChatList>() {
                            @Override
                            public ChatList read(ResponseReader reader) {
                                return chatListFieldMapper.map(reader);
                            }
                        });
                    }
                });
                return new Data(chatList);
            }
        }
    }

    public static class ChatList {
        /**
         * Only __typename is required; message, messageOwner and date are optional and may be
         * null. messageOwner is declared as a string field even though it is held as an Owner
         * value.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("message", "message", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("messageOwner", "messageOwner", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("date", "date", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String message;

        /**
         * Converted from the response string when read and back to its raw string when written;
         * null when the response held null.
         */
        @Nullable
        final Owner messageOwner;

        @Nullable
        final String date;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        /**
         * Only __typename is checked; the other three values may be null.
         */
        public ChatList(@NotNull String __typename, @Nullable String message, @Nullable Owner messageOwner, @Nullable String date) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.message = message;
            this.messageOwner = messageOwner;
            this.date = date;
        }

        @Nullable
        public String message() {
            return this.message;
        }

        @Nullable
        public Owner messageOwner() {
            return this.messageOwner;
        }

        @Nullable
        public String date() {
            return this.date;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeString($responseFields[1], message);
                    // A null owner is written as null; otherwise its rawValue() string is written,
                    // mirroring the conversion done in the mapper.
                    writer.writeString($responseFields[2], messageOwner != null ? messageOwner.rawValue() : null);
                    writer.writeString($responseFields[3], date);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "ChatList{"
                        + "__typename=" + __typename + ", "
                        + "message=" + message + ", "
                        + "messageOwner=" + messageOwner + ", "
                        + "date=" + date
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof ChatList) {
                ChatList that = (ChatList) o;
                // Each optional field is compared null-safely, so two entries that are both
                // missing a message are still equal if the rest match.
                return this.__typename.equals(that.__typename)
                        && ((this.message == null) ? (that.message == null) : this.message.equals(that.message))
                        && ((this.messageOwner == null) ? (that.messageOwner == null) : this.messageOwner.equals(that.messageOwner))
                        && ((this.date == null) ? (that.date == null) : this.date.equals(that.date));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Four rounds of multiply by 1000003 then XOR, with int overflow wrapping; a null
                // field contributes 0, so with only __typename set the value is ((1 * 1000003 ^ t)
                // * 1000003) * 1000003 * 1000003, where t is the type hash.
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (message == null) ? 0 : message.hashCode();
                h *= 1000003;
                h ^= (messageOwner == null) ? 0 : messageOwner.hashCode();
                h *= 1000003;
                h ^= (date == null) ? 0 : date.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<ChatList> {
            @Override
            public ChatList map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String message = reader.readString($responseFields[1]);
                final String messageOwnerStr = reader.readString($responseFields[2]);
                // A null owner string stays null without calling Owner.safeValueOf; only non-null
                // strings are converted.
                final Owner messageOwner = messageOwnerStr != null ? Owner.safeValueOf(messageOwnerStr) : null;
                final String date = reader.readString($responseFields[3]);
                return new ChatList(__typename, message, messageOwner, date);
            }
        }
    }
}
