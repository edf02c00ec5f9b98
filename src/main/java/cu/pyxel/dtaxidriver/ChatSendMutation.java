/*
 * Builds the ChatSend GraphQL mutation and reads its response. A message text and a demand id go
 * in, and the created chat entry comes back with its id, text, owner and date. The constructor or
 * the Builder null-checks both inputs before Variables is created; Variables exposes them by name
 * and writes them into the request. Data.Mapper reads the chatCreate object into an optional
 * ChatCreate, whose messageOwner string becomes the Owner enum. Data and ChatCreate are immutable
 * and cache toString and hashCode after the first call.
 */
package cu.pyxel.dtaxidriver;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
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
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends a chat line from the driver to the client of a demand.
 */
public final class ChatSendMutation implements Mutation<ChatSendMutation.Data, ChatSendMutation.Data, ChatSendMutation.Variables> {
    /**
     * One shared instance, returned by name(); it must match the operation name in
     * queryDocument().
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "ChatSend";
        }
    };

    private final ChatSendMutation.Variables variables;

    /**
     * Both parameters are Strings in the order message then demandId, so swapping the arguments
     * still compiles but sends the text as the id.
     */
    public ChatSendMutation(@NotNull String message, @NotNull String demandId) {
        Utils.checkNotNull(message, "message == null");
        Utils.checkNotNull(demandId, "demandId == null");
        variables = new ChatSendMutation.Variables(message, demandId);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "9df6174e22f92155060d2306ce58cf50e1289e093a01d5a2231c74d661273ca7";
    }

    @Override
    public String queryDocument() {
        // date is selected as a plain String field and kept as the server sends it, without
        // parsing.
        return "mutation ChatSend($message: String!, $demandId: ID!) {\n"
                + "  chatCreate(message: $message, demandId: $demandId) {\n"
                + "    __typename\n"
                + "    id\n"
                + "    message\n"
                + "    messageOwner\n"
                + "    date\n"
                + "  }\n"
                + "}";
    }

    @Override
    public ChatSendMutation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<ChatSendMutation.Data> responseFieldMapper() {
        return new ChatSendMutation.Data.Mapper();
    }

    /**
     * Raw and wrapped data are the same Data type, so the parsed object passes through.
     */
    @Override
    public ChatSendMutation.Data wrapData(ChatSendMutation.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static ChatSendMutation.Builder builder() {
        return new ChatSendMutation.Builder();
    }

    /**
     * Both fields stay null until set; build() rejects either one that is still missing.
     */
    public static final class Builder {
        @NotNull
        private String message;

        @NotNull
        private String demandId;

        Builder() {
        }

        public ChatSendMutation.Builder message(@NotNull String message) {
            this.message = message;
            return this;
        }

        public ChatSendMutation.Builder demandId(@NotNull String demandId) {
            this.demandId = demandId;
            return this;
        }

        public ChatSendMutation build() {
            Utils.checkNotNull(message, "message == null");
            Utils.checkNotNull(demandId, "demandId == null");
            return new ChatSendMutation(message, demandId);
        }
    }

    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String message;

        @NotNull
        private final String demandId;

        /**
         * transient keeps it out of Java serialization; LinkedHashMap keeps message before
         * demandId, the order the query declares them.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String message, @NotNull String demandId) {
            this.message = message;
            this.demandId = demandId;
            this.valueMap.put("message", message);
            this.valueMap.put("demandId", demandId);
        }

        @Override
        public Map<String, Object> valueMap() {
            // Returns a read-only view, so callers cannot change which variables are sent.
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // message goes out as a plain string, while demandId goes through the ID
                    // custom type and its registered adapter.
                    writer.writeString("message", message);
                    writer.writeCustom("demandId", CustomType.ID, demandId);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * Both arguments of chatCreate are bound to the operation variables with the same names;
         * true marks the created entry as optional in the response.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("chatCreate", "chatCreate", new UnmodifiableMapBuilder<String, Object>(2)
                        .put("message", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "message")
                                .build())
                        .put("demandId", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "demandId")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        /**
         * Null when the server returns null for chatCreate.
         */
        @Nullable
        final ChatCreate chatCreate;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable ChatCreate chatCreate) {
            this.chatCreate = chatCreate;
        }

        @Nullable
        public ChatCreate chatCreate() {
            return this.chatCreate;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // When there is no chat entry, the writer gets null in place of a child
                    // marshaller.
                    writer.writeObject($responseFields[0], chatCreate != null ? chatCreate.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "chatCreate=" + chatCreate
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
                return ((this.chatCreate == null) ? (that.chatCreate == null) : this.chatCreate.equals(that.chatCreate));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Example: with chatCreate null, h = 1000003 ^ 0 = 1000003.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (chatCreate == null) ? 0 : chatCreate.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            final ChatCreate.Mapper chatCreateFieldMapper = new ChatCreate.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // The ObjectReader runs only for a present object, so a null chatCreate never
                // reaches ChatCreate.Mapper.
                final ChatCreate chatCreate = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<ChatCreate>() {
                    @Override
                    public ChatCreate read(ResponseReader reader) {
                        return chatCreateFieldMapper.map(reader);
                    }
                });
                return new Data(chatCreate);
            }
        }
    }

    public static class ChatCreate {
        /**
         * Five entries read in this order. Only __typename is required; id uses the ID custom
         * type, and message, messageOwner and date are optional strings.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("message", "message", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("messageOwner", "messageOwner", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("date", "date", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String id;

        @Nullable
        final String message;

        /**
         * Kept as the enum; Mapper converts the raw string, and marshaller() turns it back into
         * that string.
         */
        @Nullable
        final Owner messageOwner;

        /**
         * The date as the raw string from the response; nothing here parses or validates it.
         */
        @Nullable
        final String date;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public ChatCreate(@NotNull String __typename, @Nullable String id, @Nullable String message, @Nullable Owner messageOwner, @Nullable String date) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.message = message;
            this.messageOwner = messageOwner;
            this.date = date;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    writer.writeString($responseFields[2], message);
                    // The enum is written as its raw value, mirroring how Mapper read it; a null
                    // owner is written as null.
                    writer.writeString($responseFields[3], messageOwner != null ? messageOwner.rawValue() : null);
                    writer.writeString($responseFields[4], date);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "ChatCreate{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id + ", "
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
            if (o instanceof ChatCreate) {
                ChatCreate that = (ChatCreate) o;
                // Compares __typename directly, since the constructor guarantees it is non-null;
                // every other field uses a null-aware comparison.
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                        && ((this.message == null) ? (that.message == null) : this.message.equals(that.message))
                        && ((this.messageOwner == null) ? (that.messageOwner == null) : this.messageOwner.equals(that.messageOwner))
                        && ((this.date == null) ? (that.date == null) : this.date.equals(that.date));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the five fields in order. Example: with all four optional fields null, each
            // XOR adds 0, so h = (1000003 ^ typenameHash) * 1000003 four times over, wrapping on
            // int overflow.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (id == null) ? 0 : id.hashCode();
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

        public static final class Mapper implements ResponseFieldMapper<ChatCreate> {
            @Override
            public ChatCreate map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // readCustomType returns Object, and the cast throws ClassCastException if the ID
                // adapter produces something other than a String.
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String message = reader.readString($responseFields[2]);
                final String messageOwnerStr = reader.readString($responseFields[3]);
                // Owner.safeValueOf runs only on a present string; a missing owner stays null.
                final Owner messageOwner = messageOwnerStr != null ? Owner.safeValueOf(messageOwnerStr) : null;
                final String date = reader.readString($responseFields[4]);
                // The constructor rejects a null __typename, so a response missing that field
                // fails here rather than yielding a partial ChatCreate.
                return new ChatCreate(__typename, id, message, messageOwner, date);
            }
        }
    }
}
