/*
 * Sends the PickUpClient mutation for one demand and turns the server's reply into immutable
 * objects. A caller builds the operation from a demand id, directly or through Builder, and the id
 * is kept in Variables. Apollo sends queryDocument() with those variables, then runs Data.Mapper,
 * which reads the demandPickedUp object through DemandPickedUp.Mapper into its typename, id and
 * state. The marshallers do the reverse and write the objects back as response fields. Each
 * class's $responseFields array fixes the field order that its mapper and marshaller both depend
 * on.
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
import cu.pyxel.dtaxidriver.type.DemandState;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marks the client of a started demand as picked up; the trip is then in course.
 */
public final class PickUpClientMutation implements Mutation<PickUpClientMutation.Data, PickUpClientMutation.Data, PickUpClientMutation.Variables> {
    /**
     * The name returned here must stay equal to the operation name written in queryDocument().
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "PickUpClient";
        }
    };

    private final PickUpClientMutation.Variables variables;

    /**
     * The id is checked before Variables is created, so this path never builds Variables around a
     * null id; a null fails with the message "demandId == null".
     */
    public PickUpClientMutation(@NotNull String demandId) {
        Utils.checkNotNull(demandId, "demandId == null");
        variables = new PickUpClientMutation.Variables(demandId);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "60e77005cfa6b87418269565648604360711dfc4ca8fc389d603c30571abcdea";
    }

    @Override
    public String queryDocument() {
        // The variable is declared ID!, which is why Variables writes it with CustomType.ID. The
        // selected fields __typename, id and state are exactly the ones DemandPickedUp reads, so a
        // field added here also needs an entry in DemandPickedUp.$responseFields, its mapper and
        // its marshaller.
        return "mutation PickUpClient($demandId: ID!) {\n"
                + "  demandPickedUp(demandId: $demandId) {\n"
                + "    __typename\n"
                + "    id\n"
                + "    state\n"
                + "  }\n"
                + "}";
    }

    @Override
    public PickUpClientMutation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<PickUpClientMutation.Data> responseFieldMapper() {
        return new PickUpClientMutation.Data.Mapper();
    }

    /**
     * Data serves as both the raw and the wrapped result type, so it is returned unchanged.
     */
    @Override
    public PickUpClientMutation.Data wrapData(PickUpClientMutation.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static PickUpClientMutation.Builder builder() {
        return new PickUpClientMutation.Builder();
    }

    /**
     * demandId starts null despite its annotation. build() fails with "demandId == null" if
     * demandId(...) was never called, and a later call to demandId(...) replaces the earlier
     * value.
     */
    public static final class Builder {
        @NotNull
        private String demandId;

        Builder() {
        }

        public PickUpClientMutation.Builder demandId(@NotNull String demandId) {
            this.demandId = demandId;
            return this;
        }

        public PickUpClientMutation build() {
            Utils.checkNotNull(demandId, "demandId == null");
            return new PickUpClientMutation(demandId);
        }
    }

    /**
     * Holds the single variable in two forms that must agree: valueMap keys it as "demandId", and
     * the marshaller writes it under the same name as an ID.
     */
    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String demandId;

        /**
         * Insertion-ordered and transient. It is filled once in the constructor and exposed only
         * through an unmodifiable view, so callers cannot add or replace variables.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String demandId) {
            this.demandId = demandId;
            this.valueMap.put("demandId", demandId);
        }

        @Override
        public Map<String, Object> valueMap() {
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // The key must match $demandId in queryDocument().
                    writer.writeCustom("demandId", CustomType.ID, demandId);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * One object field whose response name and field name are both demandPickedUp. Its
         * argument map makes the demandId argument take the value of the variable demandId rather
         * than a literal. The true flag marks the field as nullable, which is why demandPickedUp
         * may be null.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("demandPickedUp", "demandPickedUp", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("demandId", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "demandId")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final DemandPickedUp demandPickedUp;

        /**
         * The cache fields are volatile so that a value computed by one thread is visible to the
         * others. A race only makes two threads compute the same value, which is harmless because
         * everything the value is built from is final.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable DemandPickedUp demandPickedUp) {
            this.demandPickedUp = demandPickedUp;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // A null demandPickedUp is written as a null object instead of calling its
                    // marshaller.
                    writer.writeObject($responseFields[0], demandPickedUp != null ? demandPickedUp.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "demandPickedUp=" + demandPickedUp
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
                return ((this.demandPickedUp == null) ? (that.demandPickedUp == null) : this.demandPickedUp.equals(that.demandPickedUp));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash is stored before the flag is set, so a thread that sees the flag as true
            // also sees the stored hash. For example, with demandPickedUp null: h = 1 * 1000003 =
            // 1000003, then 1000003 ^ 0 = 1000003.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (demandPickedUp == null) ? 0 : demandPickedUp.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            final DemandPickedUp.Mapper demandPickedUpFieldMapper = new DemandPickedUp.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // readObject hands the nested reader to demandPickedUpFieldMapper, which builds
                // the object from the three fields in DemandPickedUp.$responseFields.
                final DemandPickedUp demandPickedUp = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<DemandPickedUp>() {
                    @Override
                    public DemandPickedUp read(ResponseReader reader) {
                        return demandPickedUpFieldMapper.map(reader);
                    }
                });
                return new Data(demandPickedUp);
            }
        }
    }

    public static class DemandPickedUp {
        /**
         * Positions matter: index 0 is the non-null __typename, index 1 the nullable id as an ID
         * custom type, and index 2 the nullable state, read as a string. The marshaller and mapper
         * address fields by these indexes and both cast index 1 to CustomTypeField, so reordering
         * this array breaks them.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("state", "state", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String id;

        @Nullable
        final DemandState state;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public DemandPickedUp(@NotNull String __typename, @Nullable String id, @Nullable DemandState state) {
            // __typename is the only required field, and a null fails here with "__typename ==
            // null"; id and state may be null.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.state = state;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    // The state is written as its raw string, the same form the mapper reads back.
                    writer.writeString($responseFields[2], state != null ? state.rawValue() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DemandPickedUp{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id + ", "
                        + "state=" + state
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof DemandPickedUp) {
                DemandPickedUp that = (DemandPickedUp) o;
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                        && ((this.state == null) ? (that.state == null) : this.state.equals(that.state));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Three rounds of multiply-by-1000003 then XOR, one per field, with a null id or state
            // contributing 0. Equal objects get equal hashes because equals compares the same
            // three fields.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (id == null) ? 0 : id.hashCode();
                h *= 1000003;
                h ^= (state == null) ? 0 : state.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<DemandPickedUp> {
            @Override
            public DemandPickedUp map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String stateStr = reader.readString($responseFields[2]);
                // A missing state stays null, so DemandState.safeValueOf only ever receives a
                // non-null string here.
                final DemandState state = stateStr != null ? DemandState.safeValueOf(stateStr) : null;
                return new DemandPickedUp(__typename, id, state);
            }
        }
    }
}
