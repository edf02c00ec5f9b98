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

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records that the driver refuses an offered or assigned demand.
 */
public final class DeclineDemandMutation implements Mutation<DeclineDemandMutation.Data, DeclineDemandMutation.Data, DeclineDemandMutation.Variables> {
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "DeclineDemand";
        }
    };

    private final DeclineDemandMutation.Variables variables;

    public DeclineDemandMutation(@NotNull String id) {
        Utils.checkNotNull(id, "id == null");
        variables = new DeclineDemandMutation.Variables(id);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "d0ea76c4051e375614387111fd7cbb81805b67407799a22e925efecfe3109c3d";
    }

    @Override
    public String queryDocument() {
        return "mutation DeclineDemand($id: ID!) {\n"
                + "  demandDeclined(id: $id) {\n"
                + "    __typename\n"
                + "    id\n"
                + "  }\n"
                + "}";
    }

    @Override
    public DeclineDemandMutation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<DeclineDemandMutation.Data> responseFieldMapper() {
        return new DeclineDemandMutation.Data.Mapper();
    }

    @Override
    public DeclineDemandMutation.Data wrapData(DeclineDemandMutation.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static DeclineDemandMutation.Builder builder() {
        return new DeclineDemandMutation.Builder();
    }

    public static final class Builder {
        @NotNull
        private String id;

        Builder() {
        }

        public DeclineDemandMutation.Builder id(@NotNull String id) {
            this.id = id;
            return this;
        }

        public DeclineDemandMutation build() {
            Utils.checkNotNull(id, "id == null");
            return new DeclineDemandMutation(id);
        }
    }

    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String id;

        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String id) {
            this.id = id;
            this.valueMap.put("id", id);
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
                    writer.writeCustom("id", CustomType.ID, id);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("demandDeclined", "demandDeclined", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("id", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "id")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final DemandDeclined demandDeclined;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable DemandDeclined demandDeclined) {
            this.demandDeclined = demandDeclined;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeObject($responseFields[0], demandDeclined != null ? demandDeclined.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "demandDeclined=" + demandDeclined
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
                return ((this.demandDeclined == null) ? (that.demandDeclined == null) : this.demandDeclined.equals(that.demandDeclined));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (demandDeclined == null) ? 0 : demandDeclined.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            final DemandDeclined.Mapper demandDeclinedFieldMapper = new DemandDeclined.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                final DemandDeclined demandDeclined = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<DemandDeclined>() {
                    @Override
                    public DemandDeclined read(ResponseReader reader) {
                        return demandDeclinedFieldMapper.map(reader);
                    }
                });
                return new Data(demandDeclined);
            }
        }
    }

    public static class DemandDeclined {
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String id;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public DemandDeclined(@NotNull String __typename, @Nullable String id) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DemandDeclined{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof DemandDeclined) {
                DemandDeclined that = (DemandDeclined) o;
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id));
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
                h ^= (id == null) ? 0 : id.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<DemandDeclined> {
            @Override
            public DemandDeclined map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                return new DemandDeclined(__typename, id);
            }
        }
    }
}
