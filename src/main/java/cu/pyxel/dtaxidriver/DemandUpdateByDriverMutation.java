/*
 * Builds the GraphQL mutation that sends a driver's update for one demand and parses the echoed
 * result. The constructor or Builder checks that both id and resource are present and stores them
 * in Variables. Its marshaller writes id through the ID custom type and resource as a nested input
 * object. The reply is read by Data.Mapper into an optional DemandUpdateByDriver carrying
 * __typename, id and alarmTimeBefore, each addressed by its index in a static $responseFields
 * array that the matching marshaller writes in the same order. The value classes are immutable and
 * cache their toString and hashCode on first use.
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
import cu.pyxel.dtaxidriver.type.DemandDriverInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Saves the driver's own data on a demand, such as the minutes of the alarm before it.
 */
public final class DemandUpdateByDriverMutation implements Mutation<DemandUpdateByDriverMutation.Data, DemandUpdateByDriverMutation.Data, DemandUpdateByDriverMutation.Variables> {
    /**
     * Returned by name(); it matches the operation name in queryDocument() and is shared by all
     * instances.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "DemandUpdateByDriver";
        }
    };

    private final DemandUpdateByDriverMutation.Variables variables;

    /**
     * The document declares both variables as non-null types, so nulls are rejected here before
     * any request is built.
     */
    public DemandUpdateByDriverMutation(@NotNull String id, @NotNull DemandDriverInput resource) {
        Utils.checkNotNull(id, "id == null");
        Utils.checkNotNull(resource, "resource == null");
        variables = new DemandUpdateByDriverMutation.Variables(id, resource);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "77a97dbc4a9ee8dee81f36ec80172f664273903ac0b552dd45a6e1d65fc34ee3";
    }

    @Override
    public String queryDocument() {
        // Asks for __typename, id and alarmTimeBefore; these selections correspond, in this order,
        // to the entries of DemandUpdateByDriver.$responseFields that Mapper and marshaller index.
        return "mutation DemandUpdateByDriver($id: ID!, $resource: DemandDriverInput!) {\n"
                + "  demandUpdateByDriver(id: $id, resource: $resource) {\n"
                + "    __typename\n"
                + "    id\n"
                + "    alarmTimeBefore\n"
                + "  }\n"
                + "}";
    }

    @Override
    public DemandUpdateByDriverMutation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<DemandUpdateByDriverMutation.Data> responseFieldMapper() {
        return new DemandUpdateByDriverMutation.Data.Mapper();
    }

    @Override
    public DemandUpdateByDriverMutation.Data wrapData(DemandUpdateByDriverMutation.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static DemandUpdateByDriverMutation.Builder builder() {
        return new DemandUpdateByDriverMutation.Builder();
    }

    /**
     * Setters store without checks; build() repeats the constructor's null checks, so a builder
     * missing either call throws instead of producing a mutation.
     */
    public static final class Builder {
        @NotNull
        private String id;

        @NotNull
        private DemandDriverInput resource;

        Builder() {
        }

        public DemandUpdateByDriverMutation.Builder id(@NotNull String id) {
            this.id = id;
            return this;
        }

        public DemandUpdateByDriverMutation.Builder resource(@NotNull DemandDriverInput resource) {
            this.resource = resource;
            return this;
        }

        public DemandUpdateByDriverMutation build() {
            Utils.checkNotNull(id, "id == null");
            Utils.checkNotNull(resource, "resource == null");
            return new DemandUpdateByDriverMutation(id, resource);
        }
    }

    /**
     * Holds id and resource both as fields for marshaller() and in valueMap under the variable
     * names the document declares.
     */
    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String id;

        @NotNull
        private final DemandDriverInput resource;

        /**
         * Keeps id before resource, the order the constructor inserts them; the map holds the same
         * objects as the fields.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String id, @NotNull DemandDriverInput resource) {
            this.id = id;
            this.resource = resource;
            this.valueMap.put("id", id);
            this.valueMap.put("resource", resource);
        }

        @Override
        public Map<String, Object> valueMap() {
            // Read-only view, so callers cannot add or drop variables after construction.
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // Writing id as a custom type routes it through the scalar adapter mapped to
                    // CustomType.ID; resource then serializes itself as a nested object through
                    // its own marshaller.
                    writer.writeCustom("id", CustomType.ID, id);
                    writer.writeObject("resource", resource.marshaller());
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * The root field passes both arguments as references to $id and $resource rather than
         * literals; the true flag marks the result optional, so demandUpdateByDriver may be null.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("demandUpdateByDriver", "demandUpdateByDriver", new UnmodifiableMapBuilder<String, Object>(2)
                        .put("id", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "id")
                                .build())
                        .put("resource", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "resource")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final DemandUpdateByDriver demandUpdateByDriver;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable DemandUpdateByDriver demandUpdateByDriver) {
            this.demandUpdateByDriver = demandUpdateByDriver;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // A null result is written as an explicit null object instead of being
                    // skipped.
                    writer.writeObject($responseFields[0], demandUpdateByDriver != null ? demandUpdateByDriver.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "demandUpdateByDriver=" + demandUpdateByDriver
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
                // Null-safe: two Data with null results are equal, otherwise the nested objects'
                // equals decides.
                return ((this.demandUpdateByDriver == null) ? (that.demandUpdateByDriver == null) : this.demandUpdateByDriver.equals(that.demandUpdateByDriver));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                // Example: a null result hashes to 1 * 1000003 ^ 0 = 1000003.
                h ^= (demandUpdateByDriver == null) ? 0 : demandUpdateByDriver.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            final DemandUpdateByDriver.Mapper demandUpdateByDriverFieldMapper = new DemandUpdateByDriver.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // The object reader delegates to the one nested mapper held by this Mapper, and
                // the result is wrapped in Data whether or not it is null.
                final DemandUpdateByDriver demandUpdateByDriver = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<DemandUpdateByDriver>() {
                    @Override
                    public DemandUpdateByDriver read(ResponseReader reader) {
                        return demandUpdateByDriverFieldMapper.map(reader);
                    }
                });
                return new Data(demandUpdateByDriver);
            }
        }
    }

    public static class DemandUpdateByDriver {
        /**
         * Index 0 is __typename, required; index 1 is id as the ID custom type, optional; index 2
         * is alarmTimeBefore as an int, optional. Mapper and marshaller rely on these positions,
         * including the casts to CustomTypeField at index 1.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forInt("alarmTimeBefore", "alarmTimeBefore", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String id;

        @Nullable
        final Integer alarmTimeBefore;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public DemandUpdateByDriver(@NotNull String __typename, @Nullable String id, @Nullable Integer alarmTimeBefore) {
            // Only the type name is required; id and alarmTimeBefore stay null when the reply
            // sends null for them.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.alarmTimeBefore = alarmTimeBefore;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // The cast is valid only because entry 1 was built with forCustomType; moving
                    // entries in the array would break it.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    writer.writeInt($responseFields[2], alarmTimeBefore);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DemandUpdateByDriver{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id + ", "
                        + "alarmTimeBefore=" + alarmTimeBefore
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof DemandUpdateByDriver) {
                DemandUpdateByDriver that = (DemandUpdateByDriver) o;
                // The type name is compared directly since it is never null; id and
                // alarmTimeBefore use null-safe comparisons, and alarmTimeBefore is compared by
                // Integer value rather than identity.
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                        && ((this.alarmTimeBefore == null) ? (that.alarmTimeBefore == null) : this.alarmTimeBefore.equals(that.alarmTimeBefore));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                // Null id and null alarmTimeBefore each contribute 0; for example, with both null
                // the result is (1000003 ^ t) * 1000003 * 1000003, where t is the type name's
                // hash, with int overflow wrapping.
                h ^= (id == null) ? 0 : id.hashCode();
                h *= 1000003;
                h ^= (alarmTimeBefore == null) ? 0 : alarmTimeBefore.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<DemandUpdateByDriver> {
            @Override
            public DemandUpdateByDriver map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // readCustomType returns Object; the cast to String holds as long as the adapter
                // used for CustomType.ID produces a String, otherwise it throws
                // ClassCastException.
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                // readInt yields a boxed Integer, keeping a null value distinct from 0.
                final Integer alarmTimeBefore = reader.readInt($responseFields[2]);
                return new DemandUpdateByDriver(__typename, id, alarmTimeBefore);
            }
        }
    }
}
