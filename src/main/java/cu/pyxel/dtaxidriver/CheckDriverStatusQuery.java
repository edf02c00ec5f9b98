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
import cu.pyxel.dtaxidriver.type.DriverState;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Current state of a driver.
 */
public final class CheckDriverStatusQuery implements Query<CheckDriverStatusQuery.Data, CheckDriverStatusQuery.Data, CheckDriverStatusQuery.Variables> {
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "CheckDriverStatus";
        }
    };

    private final CheckDriverStatusQuery.Variables variables;

    public CheckDriverStatusQuery(@NotNull String drverId) {
        Utils.checkNotNull(drverId, "drverId == null");
        variables = new CheckDriverStatusQuery.Variables(drverId);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "7cd5b3e9225c2bf6c695fcea055e9539c0837428aeeda3b55f26b9791960be6c";
    }

    @Override
    public String queryDocument() {
        return "query CheckDriverStatus($drverId: ID!) {\n"
                + "  driver(id: $drverId) {\n"
                + "    __typename\n"
                + "    id\n"
                + "    state\n"
                + "  }\n"
                + "}";
    }

    @Override
    public CheckDriverStatusQuery.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<CheckDriverStatusQuery.Data> responseFieldMapper() {
        return new CheckDriverStatusQuery.Data.Mapper();
    }

    @Override
    public CheckDriverStatusQuery.Data wrapData(CheckDriverStatusQuery.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static CheckDriverStatusQuery.Builder builder() {
        return new CheckDriverStatusQuery.Builder();
    }

    public static final class Builder {
        @NotNull
        private String drverId;

        Builder() {
        }

        public CheckDriverStatusQuery.Builder drverId(@NotNull String drverId) {
            this.drverId = drverId;
            return this;
        }

        public CheckDriverStatusQuery build() {
            Utils.checkNotNull(drverId, "drverId == null");
            return new CheckDriverStatusQuery(drverId);
        }
    }

    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String drverId;

        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String drverId) {
            this.drverId = drverId;
            this.valueMap.put("drverId", drverId);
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
                    writer.writeCustom("drverId", CustomType.ID, drverId);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("driver", "driver", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("id", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "drverId")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final Driver driver;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable Driver driver) {
            this.driver = driver;
        }

        @Nullable
        public Driver driver() {
            return this.driver;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeObject($responseFields[0], driver != null ? driver.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "driver=" + driver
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
                return ((this.driver == null) ? (that.driver == null) : this.driver.equals(that.driver));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (driver == null) ? 0 : driver.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            final Driver.Mapper driverFieldMapper = new Driver.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                final Driver driver = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<Driver>() {
                    @Override
                    public Driver read(ResponseReader reader) {
                        return driverFieldMapper.map(reader);
                    }
                });
                return new Data(driver);
            }
        }
    }

    public static class Driver {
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
        final DriverState state;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Driver(@NotNull String __typename, @Nullable String id, @Nullable DriverState state) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.state = state;
        }

        @Nullable
        public DriverState state() {
            return this.state;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    writer.writeString($responseFields[2], state != null ? state.rawValue() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Driver{"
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
            if (o instanceof Driver) {
                Driver that = (Driver) o;
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                        && ((this.state == null) ? (that.state == null) : this.state.equals(that.state));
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
                h *= 1000003;
                h ^= (state == null) ? 0 : state.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Driver> {
            @Override
            public Driver map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String stateStr = reader.readString($responseFields[2]);
                final DriverState state = stateStr != null ? DriverState.safeValueOf(stateStr) : null;
                return new Driver(__typename, id, state);
            }
        }
    }
}
