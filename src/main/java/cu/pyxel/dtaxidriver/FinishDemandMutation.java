/*
 * Defines the FinishDemand GraphQL mutation, which sends one demand id and reads back the finished
 * demand's id and state. The id is checked for null in the constructor, stored in Variables, and
 * written as an ID custom scalar when the request is marshalled. Data.Mapper parses the response
 * into an optional demandFinished object. That object's Mapper reads __typename and id, plus a
 * state string it converts with DemandState.safeValueOf. The marshallers write the same fields
 * back in the same order, and the value classes cache toString and hashCode after the first call.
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
 * Finishes a demand in course.
 */
public final class FinishDemandMutation implements Mutation<FinishDemandMutation.Data, FinishDemandMutation.Data, FinishDemandMutation.Variables> {
    /**
     * Shared instance returned by name(); the string matches the operation name in
     * queryDocument().
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "FinishDemand";
        }
    };

    private final FinishDemandMutation.Variables variables;

    /**
     * Fails at once on a null id, so Variables and its marshaller can rely on a non-null demandId.
     */
    public FinishDemandMutation(@NotNull String demandId) {
        Utils.checkNotNull(demandId, "demandId == null");
        variables = new FinishDemandMutation.Variables(demandId);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "f88a25f14da40fc8fadf18a56bc12ea5220129e8718157f1da16d5f13138e866";
    }

    @Override
    public String queryDocument() {
        // $demandId is declared ID!, so the server requires a value; the selection asks for
        // exactly the three fields that DemandFinished reads.
        return "mutation FinishDemand($demandId: ID!) {\n"
                + "  demandFinished(demandId: $demandId) {\n"
                + "    __typename\n"
                + "    id\n"
                + "    state\n"
                + "  }\n"
                + "}";
    }

    @Override
    public FinishDemandMutation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<FinishDemandMutation.Data> responseFieldMapper() {
        // A new mapper is made on each call, and it carries its own DemandFinished.Mapper.
        return new FinishDemandMutation.Data.Mapper();
    }

    @Override
    public FinishDemandMutation.Data wrapData(FinishDemandMutation.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static FinishDemandMutation.Builder builder() {
        return new FinishDemandMutation.Builder();
    }

    public static final class Builder {
        @NotNull
        private String demandId;

        Builder() {
        }

        /**
         * Returns this builder for chaining; a null argument is accepted here and rejected only by
         * build().
         */
        public FinishDemandMutation.Builder demandId(@NotNull String demandId) {
            this.demandId = demandId;
            return this;
        }

        public FinishDemandMutation build() {
            // Checks before constructing, so a missing id fails with the same message as the
            // constructor's check.
            Utils.checkNotNull(demandId, "demandId == null");
            return new FinishDemandMutation(demandId);
        }
    }

    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String demandId;

        /**
         * Filled once in the constructor with the single entry demandId; LinkedHashMap keeps
         * entries in insertion order.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String demandId) {
            this.demandId = demandId;
            this.valueMap.put("demandId", demandId);
        }

        @Override
        public Map<String, Object> valueMap() {
            // Callers get a read-only view, and any attempt to modify it throws
            // UnsupportedOperationException, so the map always matches demandId.
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // Written through writeCustom with CustomType.ID rather than writeString,
                    // matching the $demandId: ID! declaration in the document.
                    writer.writeCustom("demandId", CustomType.ID, demandId);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * The argument map {demandId: {kind: Variable, variableName: demandId}} marks
         * demandFinished's argument as a reference to the demandId variable, not a literal value,
         * so it resolves against variables(). The field is optional and may be null.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("demandFinished", "demandFinished", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("demandId", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "demandId")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final DemandFinished demandFinished;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable DemandFinished demandFinished) {
            this.demandFinished = demandFinished;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // A null demandFinished is written as null instead of calling marshaller() on
                    // it.
                    writer.writeObject($responseFields[0], demandFinished != null ? demandFinished.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "demandFinished=" + demandFinished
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
                // Equal when both results are null or when the nested objects are equal.
                return ((this.demandFinished == null) ? (that.demandFinished == null) : this.demandFinished.equals(that.demandFinished));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Worked example with no result: h = 1 * 1000003 = 1000003, and XOR with 0 leaves
                // 1000003.
                int h = 1;
                h *= 1000003;
                h ^= (demandFinished == null) ? 0 : demandFinished.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            final DemandFinished.Mapper demandFinishedFieldMapper = new DemandFinished.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                final DemandFinished demandFinished = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<DemandFinished>() {
                    @Override
                    public DemandFinished read(ResponseReader reader) {
                        return demandFinishedFieldMapper.map(reader);
                    }
                });
                return new Data(demandFinished);
            }
        }
    }

    public static class DemandFinished {
        /**
         * Read and written by index: [0] is the required __typename, [1] the optional id as the ID
         * custom type, and [2] the optional state as a raw string.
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

        public DemandFinished(@NotNull String __typename, @Nullable String id, @Nullable DemandState state) {
            // Only __typename is required; id and state may each be null.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.state = state;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // The cast relies on entry [1] being created by forCustomType; writeCustom
                    // needs a CustomTypeField to know which scalar type to write.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    // The enum is written as its raw value, the string that the Mapper converts
                    // back.
                    writer.writeString($responseFields[2], state != null ? state.rawValue() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DemandFinished{"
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
            if (o instanceof DemandFinished) {
                DemandFinished that = (DemandFinished) o;
                // __typename is non-null by construction and compared directly; id and state match
                // only another null or an equal value.
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                        && ((this.state == null) ? (that.state == null) : this.state.equals(that.state));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Starts from 1000003 and XORs in the hashes of __typename, id and state in that
                // order, multiplying by 1000003 between them. A null field contributes 0, and int
                // overflow wraps.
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

        public static final class Mapper implements ResponseFieldMapper<DemandFinished> {
            @Override
            public DemandFinished map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // readCustomType returns Object; the cast throws ClassCastException if the ID
                // scalar comes back as any Java type other than String.
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String stateStr = reader.readString($responseFields[2]);
                // A null state string stays null; any other value goes through
                // DemandState.safeValueOf.
                final DemandState state = stateStr != null ? DemandState.safeValueOf(stateStr) : null;
                return new DemandFinished(__typename, id, state);
            }
        }
    }
}
