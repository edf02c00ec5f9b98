/*
 * Describes a fixed GraphQL query for the demands in the states ACCEPTED, IN_COURSE and STARTED.
 * For each demand it fetches an id, the client's full name and profile image id, the text of the
 * origin and destination addresses, and a createdBy string. Parsing starts at Data.Mapper, which
 * hands each list element to DemandsByStatesV2.Mapper; that mapper in turn delegates to the
 * Client, OriginAddress and DestinationAddress mappers. Each marshaller() walks the same tree in
 * the same field order to write the values back out. Every result class is immutable after
 * construction and caches its toString and hashCode in volatile fields.
 */
package cu.pyxel.dtaxidriver;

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

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data serves as both the raw response type and the wrapped result type, so wrapData returns its
 * argument unchanged. The query has no variables, so every instance behaves the same.
 */
public final class ChatClientListQuery implements Query<ChatClientListQuery.Data, ChatClientListQuery.Data, Operation.Variables> {
    /**
     * A single shared instance is returned by name(). Its string matches the operation name
     * written in queryDocument().
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "chatClientList";
        }
    };

    /**
     * Always the shared empty set, because the query text declares no arguments. The state filter
     * is written literally into the document instead.
     */
    private final Operation.Variables variables = Operation.EMPTY_VARIABLES;

    @Override
    public String operationId() {
        // Returns a constant string. Nothing in this class derives it from queryDocument(), so
        // editing the query text leaves this value as it is.
        return "f11224087d3fd2c498aa1e0a0550e47623627f6879a944a9192857f69c8a52ac";
    }

    @Override
    public String queryDocument() {
        // Each selection here must line up with a $responseFields array below, because the mappers
        // read values by these response names. For example, a demand is read as six values in the
        // order __typename, id, client, originAddress, destinationAddress, createdBy. __typename
        // is requested on every object because the field arrays mark it non-null and every
        // constructor rejects a null __typename.
        return "query chatClientList {\n"
                + "  demandsByStatesV2(states: [ACCEPTED, IN_COURSE, STARTED]) {\n"
                + "    __typename\n"
                + "    id\n"
                + "    client {\n"
                + "      __typename\n"
                + "      fullname\n"
                + "      profileImageId\n"
                + "    }\n"
                + "    originAddress {\n"
                + "      __typename\n"
                + "      addressText\n"
                + "    }\n"
                + "    destinationAddress {\n"
                + "      __typename\n"
                + "      addressText\n"
                + "    }\n"
                + "    createdBy\n"
                + "  }\n"
                + "}";
    }

    @Override
    public Operation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<Data> responseFieldMapper() {
        // A new mapper is made on each call. It keeps only nested mapper instances and no
        // per-response state, so the instances are interchangeable.
        return new Data.Mapper();
    }

    public static Builder builder() {
        // The builder takes no settings, so build() only creates a fresh query object.
        return new Builder();
    }

    @Override
    public Data wrapData(Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static final class Builder {
        Builder() {
        }

        public ChatClientListQuery build() {
            return new ChatClientListQuery();
        }
    }

    /**
     * Root of the parsed response: a single nullable list of demands under the name
     * demandsByStatesV2.
     */
    public static class Data implements Operation.Data {
        /**
         * Index 0 is the only entry, and both Mapper and marshaller() use it. The argument map
         * holds the states as one string value, and the true flag marks the list as optional.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forList("demandsByStatesV2", "demandsByStatesV2", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("states", "[ACCEPTED, IN_COURSE, STARTED]")
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        /**
         * Null when the response carries no list. Mapper passes on whatever readList returns.
         */
        @Nullable
        final List<DemandsByStatesV2> demandsByStatesV2;

        /**
         * Built lazily on the first toString() call. Because the fields are final, two threads
         * that race here build equal strings, so a double build does no harm; volatile makes the
         * stored string visible across threads.
         */
        private volatile String $toString;

        private volatile int $hashCode;

        /**
         * Kept as a separate flag because a computed hash can itself be 0, so $hashCode == 0
         * cannot mean "not yet computed".
         */
        private volatile boolean $hashCodeMemoized;

        /**
         * Keeps the given list reference without copying it. If that list changes later, the
         * cached string and hash are not refreshed.
         */
        public Data(@Nullable List<DemandsByStatesV2> demandsByStatesV2) {
            this.demandsByStatesV2 = demandsByStatesV2;
        }

        @Nullable
        public List<DemandsByStatesV2> demandsByStatesV2() {
            return this.demandsByStatesV2;
        }

        @SuppressWarnings("WeakerAccess")
        public ResponseFieldMarshaller marshaller() {
            // Writes the list under field 0. The ListWriter then asks each demand for its own
            // marshaller, so nested objects are written recursively in the same order they were
            // read.
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeList($responseFields[0], Data.this.demandsByStatesV2, new ResponseWriter.ListWriter() {
                        @Override
                        public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                            // The cast is unchecked because ListWriter receives a raw List; the
                            // elements are the DemandsByStatesV2 objects passed in from this Data.
                            for (DemandsByStatesV2 item : (List<DemandsByStatesV2>) items) {
                                listItemWriter.writeObject(item.marshaller());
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
                        + "demandsByStatesV2=" + demandsByStatesV2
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
                // Null-safe comparison: two Data objects that both hold a null list are equal, and
                // a null list never equals a non-null one.
                return ((this.demandsByStatesV2 == null) ? (that.demandsByStatesV2 == null) : this.demandsByStatesV2.equals(that.demandsByStatesV2));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash is computed once, then reused. For a null list it is 1 * 1000003 ^ 0 =
            // 1000003; otherwise it is 1000003 XOR the list's own hash.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (demandsByStatesV2 == null) ? 0 : demandsByStatesV2.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        @SuppressWarnings("WeakerAccess")
        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * Created once per Data.Mapper and reused for every element of the list.
             */
            final DemandsByStatesV2.Mapper demandsByStatesV2FieldMapper = new DemandsByStatesV2.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // readList calls this ListReader once per element. Each element is read as an
                // object and handed to the nested mapper, and the resulting List becomes the Data
                // field as it is.
                final List<DemandsByStatesV2> demandsByStatesV2 = reader.readList($responseFields[0], new ResponseReader.ListReader<DemandsByStatesV2>() {
                    @Override
                    public DemandsByStatesV2 read(ResponseReader.ListItemReader listItemReader) {
                        return listItemReader.readObject(new ResponseReader.ObjectReader<DemandsByStatesV2>() {
                            @Override
                            public DemandsByStatesV2 read(ResponseReader reader) {
                                return demandsByStatesV2FieldMapper.map(reader);
                            }
                        });
                    }
                });
                return new Data(demandsByStatesV2);
            }
        }
    }

    /**
     * One demand: a required __typename, a nullable custom-type id, three nullable nested objects
     * and a nullable createdBy string.
     */
    public static class DemandsByStatesV2 {
        /**
         * The order of this array fixes the indexes used by marshaller() and Mapper.map. Only
         * __typename has false as its optional flag. Entry 1 is built with
         * forCustomType(CustomType.ID) yet is stored and read as a String.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forObject("client", "client", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forObject("originAddress", "originAddress", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forObject("destinationAddress", "destinationAddress", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("createdBy", "createdBy", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String id;

        @Nullable
        final Client client;

        @Nullable
        final OriginAddress originAddress;

        @Nullable
        final DestinationAddress destinationAddress;

        @Nullable
        final String createdBy;

        private volatile String $toString;

        private volatile int $hashCode;

        private volatile boolean $hashCodeMemoized;

        /**
         * Utils.checkNotNull makes a null __typename fail at construction with the message
         * "__typename == null". Every other argument may be null and is stored as given.
         */
        public DemandsByStatesV2(@NotNull String __typename, @Nullable String id, @Nullable Client client, @Nullable OriginAddress originAddress, @Nullable DestinationAddress destinationAddress, @Nullable String createdBy) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.client = client;
            this.originAddress = originAddress;
            this.destinationAddress = destinationAddress;
            this.createdBy = createdBy;
        }

        @Nullable
        public String id() {
            return this.id;
        }

        @Nullable
        public Client client() {
            return this.client;
        }

        @Nullable
        public OriginAddress originAddress() {
            return this.originAddress;
        }

        @Nullable
        public DestinationAddress destinationAddress() {
            return this.destinationAddress;
        }

        @SuppressWarnings("WeakerAccess")
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // The cast holds because entry 1 was built with forCustomType, which is also
                    // why the mapper can pass it to readCustomType.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    // A missing nested object is written as null instead of calling marshaller()
                    // on it, which keeps a null field from throwing.
                    writer.writeObject($responseFields[2], client != null ? client.marshaller() : null);
                    writer.writeObject($responseFields[3], originAddress != null ? originAddress.marshaller() : null);
                    writer.writeObject($responseFields[4], destinationAddress != null ? destinationAddress.marshaller() : null);
                    writer.writeString($responseFields[5], createdBy);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                // Nested objects contribute their own cached toString output, so the result shows
                // the full tree of this demand.
                $toString = "DemandsByStatesV2{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id + ", "
                        + "client=" + client + ", "
                        + "originAddress=" + originAddress + ", "
                        + "destinationAddress=" + destinationAddress + ", "
                        + "createdBy=" + createdBy
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof DemandsByStatesV2) {
                DemandsByStatesV2 that = (DemandsByStatesV2) o;
                // __typename is compared directly, since the constructor guarantees it is
                // non-null. Every other field uses the null-safe pattern, where null equals only
                // null.
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                        && ((this.client == null) ? (that.client == null) : this.client.equals(that.client))
                        && ((this.originAddress == null) ? (that.originAddress == null) : this.originAddress.equals(that.originAddress))
                        && ((this.destinationAddress == null) ? (that.destinationAddress == null) : this.destinationAddress.equals(that.destinationAddress))
                        && ((this.createdBy == null) ? (that.createdBy == null) : this.createdBy.equals(that.createdBy));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Each field step multiplies by 1000003 and then XORs in that field's hash, with a
                // null field adding 0. With only __typename set to t, the result is ((1000003 ^
                // t.hashCode()) * 1000003^5), where the product wraps in int arithmetic.
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (id == null) ? 0 : id.hashCode();
                h *= 1000003;
                h ^= (client == null) ? 0 : client.hashCode();
                h *= 1000003;
                h ^= (originAddress == null) ? 0 : originAddress.hashCode();
                h *= 1000003;
                h ^= (destinationAddress == null) ? 0 : destinationAddress.hashCode();
                h *= 1000003;
                h ^= (createdBy == null) ? 0 : createdBy.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        @SuppressWarnings("WeakerAccess")
        public static final class Mapper implements ResponseFieldMapper<DemandsByStatesV2> {
            /**
             * All three nested mappers are created once per DemandsByStatesV2.Mapper and reused
             * for every demand it parses.
             */
            final Client.Mapper clientFieldMapper = new Client.Mapper();

            final OriginAddress.Mapper originAddressFieldMapper = new OriginAddress.Mapper();

            final DestinationAddress.Mapper destinationAddressFieldMapper = new DestinationAddress.Mapper();

            @Override
            public DemandsByStatesV2 map(ResponseReader reader) {
                // Values are read in the order of the field array. If the reader yields null for
                // __typename, the constructor check throws, and the whole map call fails.
                final String __typename = reader.readString($responseFields[0]);
                final String id = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                // Each nested object is parsed by its own mapper through an ObjectReader. The
                // result, or null, goes straight into the constructor.
                final Client client = reader.readObject($responseFields[2], new ResponseReader.ObjectReader<Client>() {
                    @Override
                    public Client read(ResponseReader reader) {
                        return clientFieldMapper.map(reader);
                    }
                });
                final OriginAddress originAddress = reader.readObject($responseFields[3], new ResponseReader.ObjectReader<OriginAddress>() {
                    @Override
                    public OriginAddress read(ResponseReader reader) {
                        return originAddressFieldMapper.map(reader);
                    }
                });
                final DestinationAddress destinationAddress = reader.readObject($responseFields[4], new ResponseReader.ObjectReader<DestinationAddress>() {
                    @Override
                    public DestinationAddress read(ResponseReader reader) {
                        return destinationAddressFieldMapper.map(reader);
                    }
                });
                final String createdBy = reader.readString($responseFields[5]);
                return new DemandsByStatesV2(__typename, id, client, originAddress, destinationAddress, createdBy);
            }
        }
    }

    /**
     * The client attached to a demand: a required __typename plus a nullable full name and profile
     * image id, all held as strings.
     */
    public static class Client {
        /**
         * Indexes 0 to 2 are used in the same order by marshaller() and Mapper.map. Only
         * __typename is non-optional.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("fullname", "fullname", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("profileImageId", "profileImageId", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String fullname;

        @Nullable
        final String profileImageId;

        private volatile String $toString;

        private volatile int $hashCode;

        private volatile boolean $hashCodeMemoized;

        /**
         * __typename is checked as in DemandsByStatesV2. fullname and profileImageId may be null.
         */
        public Client(@NotNull String __typename, @Nullable String fullname, @Nullable String profileImageId) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.fullname = fullname;
            this.profileImageId = profileImageId;
        }

        @Nullable
        public String fullname() {
            return this.fullname;
        }

        @Nullable
        public String profileImageId() {
            return this.profileImageId;
        }

        @SuppressWarnings("WeakerAccess")
        public ResponseFieldMarshaller marshaller() {
            // Writes the three strings in array order; a null string is passed to the writer as
            // null.
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeString($responseFields[1], fullname);
                    writer.writeString($responseFields[2], profileImageId);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Client{"
                        + "__typename=" + __typename + ", "
                        + "fullname=" + fullname + ", "
                        + "profileImageId=" + profileImageId
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Client) {
                Client that = (Client) o;
                // Field-by-field comparison, with __typename compared directly because it can
                // never be null.
                return this.__typename.equals(that.__typename)
                        && ((this.fullname == null) ? (that.fullname == null) : this.fullname.equals(that.fullname))
                        && ((this.profileImageId == null) ? (that.profileImageId == null) : this.profileImageId.equals(that.profileImageId));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Same scheme as above. With both nullable fields null, the result is ((1000003 ^
                // t.hashCode()) * 1000003) * 1000003 for a __typename t.
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (fullname == null) ? 0 : fullname.hashCode();
                h *= 1000003;
                h ^= (profileImageId == null) ? 0 : profileImageId.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        @SuppressWarnings("WeakerAccess")
        public static final class Mapper implements ResponseFieldMapper<Client> {
            /**
             * Holds no state; it reads three strings by index and builds a new Client.
             */
            @Override
            public Client map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String fullname = reader.readString($responseFields[1]);
                final String profileImageId = reader.readString($responseFields[2]);
                return new Client(__typename, fullname, profileImageId);
            }
        }
    }

    /**
     * Text of the demand's origin. It has the same two-field shape as DestinationAddress but is a
     * separate class.
     */
    public static class OriginAddress {
        /**
         * Entry 0 is the required __typename and entry 1 the optional addressText. Mapper and
         * marshaller() both rely on these indexes.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("addressText", "addressText", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String addressText;

        private volatile String $toString;

        private volatile int $hashCode;

        private volatile boolean $hashCodeMemoized;

        /**
         * Rejects a null __typename. A null addressText is allowed and kept as it is.
         */
        public OriginAddress(@NotNull String __typename, @Nullable String addressText) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.addressText = addressText;
        }

        @Nullable
        public String addressText() {
            return this.addressText;
        }

        @SuppressWarnings("WeakerAccess")
        public ResponseFieldMarshaller marshaller() {
            // Writes __typename and then addressText, in array order.
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeString($responseFields[1], addressText);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "OriginAddress{"
                        + "__typename=" + __typename + ", "
                        + "addressText=" + addressText
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // The instanceof check means an OriginAddress never equals a DestinationAddress, even
            // when both hold the same text.
            if (o instanceof OriginAddress) {
                OriginAddress that = (OriginAddress) o;
                return this.__typename.equals(that.__typename)
                        && ((this.addressText == null) ? (that.addressText == null) : this.addressText.equals(that.addressText));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // With addressText null, the hash is (1000003 ^ t.hashCode()) * 1000003 for a
            // __typename t.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (addressText == null) ? 0 : addressText.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        @SuppressWarnings("WeakerAccess")
        public static final class Mapper implements ResponseFieldMapper<OriginAddress> {
            @Override
            public OriginAddress map(ResponseReader reader) {
                // Reads both strings by index. A null __typename makes the constructor throw.
                final String __typename = reader.readString($responseFields[0]);
                final String addressText = reader.readString($responseFields[1]);
                return new OriginAddress(__typename, addressText);
            }
        }
    }

    /**
     * Text of the demand's destination. Its structure and rules match OriginAddress, so the two
     * classes must be changed together if the query selection changes.
     */
    public static class DestinationAddress {
        /**
         * Same layout as in OriginAddress: entry 0 is the required __typename and entry 1 the
         * optional addressText.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("addressText", "addressText", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String addressText;

        private volatile String $toString;

        private volatile int $hashCode;

        private volatile boolean $hashCodeMemoized;

        /**
         * Rejects a null __typename. A null addressText is allowed.
         */
        public DestinationAddress(@NotNull String __typename, @Nullable String addressText) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.addressText = addressText;
        }

        @Nullable
        public String addressText() {
            return this.addressText;
        }

        @SuppressWarnings("WeakerAccess")
        public ResponseFieldMarshaller marshaller() {
            // Writes the two strings in array order, so output matches the order Mapper reads
            // them.
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeString($responseFields[1], addressText);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DestinationAddress{"
                        + "__typename=" + __typename + ", "
                        + "addressText=" + addressText
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // The instanceof check keeps DestinationAddress equal only to its own class, never to
            // an OriginAddress with the same text.
            if (o instanceof DestinationAddress) {
                DestinationAddress that = (DestinationAddress) o;
                return this.__typename.equals(that.__typename)
                        && ((this.addressText == null) ? (that.addressText == null) : this.addressText.equals(that.addressText));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same way as OriginAddress. Equal text in the two classes gives equal
            // hashes, but equals() still separates them.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (addressText == null) ? 0 : addressText.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        @SuppressWarnings("WeakerAccess")
        public static final class Mapper implements ResponseFieldMapper<DestinationAddress> {
            @Override
            public DestinationAddress map(ResponseReader reader) {
                // Reads __typename and then addressText. A null __typename fails in the
                // constructor.
                final String __typename = reader.readString($responseFields[0]);
                final String addressText = reader.readString($responseFields[1]);
                return new DestinationAddress(__typename, addressText);
            }
        }
    }
}
