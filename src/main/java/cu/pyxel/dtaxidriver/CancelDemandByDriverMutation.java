/*
 * Builds the CancelDemandByDriver GraphQL mutation and reads its response. It sends a demand id, a
 * cancellation type and an optional reason, and gets back the demand's __typename, id and state.
 * Callers use either the constructor, passing an Input for reason, or the Builder, which turns a
 * nullable string into that Input; both paths null-check their arguments before Variables is
 * created. Variables.marshaller() writes the variables into the request. Data.Mapper reads the
 * response into an optional DemandCanceledByDriver, whose state string becomes the DemandState
 * enum. Data and DemandCanceledByDriver are immutable and cache toString and hashCode.
 */
package cu.pyxel.dtaxidriver;

import com.apollographql.apollo.api.Input;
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

import cu.pyxel.dtaxidriver.type.CanceledType;
import cu.pyxel.dtaxidriver.type.CustomType;
import cu.pyxel.dtaxidriver.type.DemandState;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cancels one of the driver's demands with the type and the free-text reason of the
 * cancellation.
 */
public final class CancelDemandByDriverMutation implements Mutation<CancelDemandByDriverMutation.Data, CancelDemandByDriverMutation.Data, CancelDemandByDriverMutation.Variables> {
    /**
     * One shared instance, returned by name(); it must match the operation name in
     * queryDocument().
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "CancelDemandByDriver";
        }
    };

    private final CancelDemandByDriverMutation.Variables variables;

    /**
     * The reason Input itself must not be null, but it may be Input.absent(), which leaves reason
     * out of the request entirely.
     */
    public CancelDemandByDriverMutation(@NotNull String demandId, @NotNull CanceledType canceledType, @NotNull Input<String> reason) {
        Utils.checkNotNull(demandId, "demandId == null");
        Utils.checkNotNull(canceledType, "canceledType == null");
        Utils.checkNotNull(reason, "reason == null");
        variables = new CancelDemandByDriverMutation.Variables(demandId, canceledType, reason);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "7fd5f87b9ba2adcf084fcfad048f4f3b41ca39e394b8ae53dacfbf0809c0b2a0";
    }

    @Override
    public String queryDocument() {
        // $reason is declared without "!", so the server accepts it missing or null. The selection
        // uses plain fields and no fragment, so nothing is appended after the operation.
        return "mutation CancelDemandByDriver($demandId: ID!, $canceledType: CanceledType!, $reason: String) {\n"
                + "  demandCanceledByDriver(demandId: $demandId, canceledType: $canceledType, reason: $reason) {\n"
                + "    __typename\n"
                + "    id\n"
                + "    state\n"
                + "  }\n"
                + "}";
    }

    @Override
    public CancelDemandByDriverMutation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<CancelDemandByDriverMutation.Data> responseFieldMapper() {
        return new CancelDemandByDriverMutation.Data.Mapper();
    }

    /**
     * Raw and wrapped data are both Data, so the parsed object passes through as it is.
     */
    @Override
    public CancelDemandByDriverMutation.Data wrapData(CancelDemandByDriverMutation.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static CancelDemandByDriverMutation.Builder builder() {
        return new CancelDemandByDriverMutation.Builder();
    }

    /**
     * demandId and canceledType stay null until set, and build() rejects either one if it is still
     * missing.
     */
    public static final class Builder {
        @NotNull
        private String demandId;

        @NotNull
        private CanceledType canceledType;

        /**
         * The default is absent, so a builder that never calls reason() sends no reason variable
         * at all.
         */
        private Input<String> reason = Input.absent();

        Builder() {
        }

        public CancelDemandByDriverMutation.Builder demandId(@NotNull String demandId) {
            this.demandId = demandId;
            return this;
        }

        public CancelDemandByDriverMutation.Builder canceledType(@NotNull CanceledType canceledType) {
            this.canceledType = canceledType;
            return this;
        }

        public CancelDemandByDriverMutation.Builder reason(@Nullable String reason) {
            // Input.fromNullable marks the value as defined even when it is null. So reason(null)
            // sends an explicit null for reason, while never calling reason() omits the key.
            this.reason = Input.fromNullable(reason);
            return this;
        }

        public CancelDemandByDriverMutation build() {
            Utils.checkNotNull(demandId, "demandId == null");
            Utils.checkNotNull(canceledType, "canceledType == null");
            Utils.checkNotNull(reason, "reason == null");
            return new CancelDemandByDriverMutation(demandId, canceledType, reason);
        }
    }

    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String demandId;

        @NotNull
        private final CanceledType canceledType;

        private final Input<String> reason;

        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        /**
         * Keys go in the query's variable order: demandId, canceledType, then reason only when it
         * is defined.
         */
        Variables(@NotNull String demandId, @NotNull CanceledType canceledType, Input<String> reason) {
            this.demandId = demandId;
            this.canceledType = canceledType;
            this.reason = reason;
            this.valueMap.put("demandId", demandId);
            // The map holds the enum object itself, whereas marshaller() writes its raw string.
            this.valueMap.put("canceledType", canceledType);
            // Example: an absent reason leaves two entries in the map, while reason(null) gives
            // three, the third mapping "reason" to null.
            if (reason.defined) {
                this.valueMap.put("reason", reason.value);
            }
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
                    writer.writeCustom("demandId", CustomType.ID, demandId);
                    // The enum is sent as its raw string value, the form the CanceledType variable
                    // takes on the wire.
                    writer.writeString("canceledType", canceledType.rawValue());
                    // Uses the same defined check as the constructor, so the written JSON and
                    // valueMap agree on whether reason is present.
                    if (reason.defined) {
                        writer.writeString("reason", reason.value);
                    }
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * Each of the three arguments of demandCanceledByDriver is bound to the operation variable
         * with the same name; true marks the returned object as optional.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("demandCanceledByDriver", "demandCanceledByDriver", new UnmodifiableMapBuilder<String, Object>(3)
                        .put("demandId", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "demandId")
                                .build())
                        .put("canceledType", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "canceledType")
                                .build())
                        .put("reason", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "reason")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        /**
         * Null when the server returns null for demandCanceledByDriver.
         */
        @Nullable
        final DemandCanceledByDriver demandCanceledByDriver;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable DemandCanceledByDriver demandCanceledByDriver) {
            this.demandCanceledByDriver = demandCanceledByDriver;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // When the child is null, the writer gets null in place of a child marshaller.
                    writer.writeObject($responseFields[0], demandCanceledByDriver != null ? demandCanceledByDriver.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "demandCanceledByDriver=" + demandCanceledByDriver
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
                // Null-aware comparison of the single child.
                return ((this.demandCanceledByDriver == null) ? (that.demandCanceledByDriver == null) : this.demandCanceledByDriver.equals(that.demandCanceledByDriver));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                // Example: with the child null, h = 1000003 ^ 0 = 1000003.
                h ^= (demandCanceledByDriver == null) ? 0 : demandCanceledByDriver.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            final DemandCanceledByDriver.Mapper demandCanceledByDriverFieldMapper = new DemandCanceledByDriver.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // The reader calls the ObjectReader only for a present object, so a null result
                // stays null without reaching the child mapper.
                final DemandCanceledByDriver demandCanceledByDriver = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<DemandCanceledByDriver>() {
                    @Override
                    public DemandCanceledByDriver read(ResponseReader reader) {
                        return demandCanceledByDriverFieldMapper.map(reader);
                    }
                });
                return new Data(demandCanceledByDriver);
            }
        }
    }

    public static class DemandCanceledByDriver {
        /**
         * Read in this order: __typename as a required string, id through the ID custom type, and
         * state as a plain string. id and state are optional.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("state", "state", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        /**
         * May be null, since the response field is declared optional.
         */
        @Nullable
        final String id;

        /**
         * Kept as the enum; the raw string from the response is converted once in Mapper.map.
         */
        @Nullable
        final DemandState state;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public DemandCanceledByDriver(@NotNull String __typename, @Nullable String id, @Nullable DemandState state) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.state = state;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // The cast is needed because writeCustom takes a CustomTypeField, and
                    // forCustomType put that subtype in the array.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    // State goes back out as its raw string, the inverse of how Mapper reads it;
                    // null stays null.
                    writer.writeString($responseFields[2], state != null ? state.rawValue() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DemandCanceledByDriver{"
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
            if (o instanceof DemandCanceledByDriver) {
                DemandCanceledByDriver that = (DemandCanceledByDriver) o;
                // Each optional field compares as equal when both sides are null or both values
                // are equal.
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                        && ((this.state == null) ? (that.state == null) : this.state.equals(that.state));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the three fields in order, multiplying by 1000003 before each XOR; a null id
            // or state contributes 0, so only the multiplication moves h for that step.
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

        public static final class Mapper implements ResponseFieldMapper<DemandCanceledByDriver> {
            @Override
            public DemandCanceledByDriver map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // readCustomType returns Object, and the cast throws ClassCastException if the ID
                // adapter yields anything other than a String.
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String stateStr = reader.readString($responseFields[2]);
                // DemandState.safeValueOf is called only for a present string; a missing state
                // stays null.
                final DemandState state = stateStr != null ? DemandState.safeValueOf(stateStr) : null;
                return new DemandCanceledByDriver(__typename, id, state);
            }
        }
    }
}
