/*
 * Wraps one GraphQL mutation that sends a driver id and a DriverUpdateInput, then reads back the
 * updated driver's typename, id, state, phone and name. Callers build it through the constructor
 * or the Builder. Both reject null arguments and store them in a Variables object, which the
 * Apollo runtime reads along with the query text and a response mapper. Data.Mapper reads the
 * single driverUpdateV2 object and hands its sub-fields to DriverUpdateV2.Mapper. Each value
 * class's marshaller writes the same fields back out, in the order of its $responseFields array.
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
import cu.pyxel.dtaxidriver.type.DriverState;
import cu.pyxel.dtaxidriver.type.DriverUpdateInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DriverUpdateMutation implements Mutation<DriverUpdateMutation.Data, DriverUpdateMutation.Data, DriverUpdateMutation.Variables> {
    /**
     * Shared operation name, matching the name declared in the mutation text that queryDocument
     * returns.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "DriverUpdate";
        }
    };

    private final DriverUpdateMutation.Variables variables;

    /**
     * Both arguments are required, and Utils.checkNotNull throws on null here, so a Variables
     * object is never built with a missing value.
     */
    public DriverUpdateMutation(@NotNull String id, @NotNull DriverUpdateInput resource) {
        Utils.checkNotNull(id, "id == null");
        Utils.checkNotNull(resource, "resource == null");
        variables = new DriverUpdateMutation.Variables(id, resource);
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    @Override
    public String operationId() {
        // Fixed identifier reported as the operation id, alongside the full query text from
        // queryDocument.
        return "b908b212d0114015316a5f7fa4e191db46964260e1c9931aa2047cc47db2678b";
    }

    @Override
    public String queryDocument() {
        // The selection set must stay in step with DriverUpdateV2.$responseFields and its Mapper,
        // which read each field by position in that array. Adding, removing or reordering a field
        // here means editing all three places.
        return "mutation DriverUpdate($id: ID!, $resource: DriverUpdateInput!) {\n"
                + "  driverUpdateV2(id: $id, resource: $resource) {\n"
                + "    __typename\n"
                + "    id\n"
                + "    state\n"
                + "    phone\n"
                + "    name\n"
                + "  }\n"
                + "}";
    }

    @Override
    public DriverUpdateMutation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<DriverUpdateMutation.Data> responseFieldMapper() {
        // A new Mapper on each call; it only holds a nested mapper and keeps no per-response
        // state.
        return new Data.Mapper();
    }

    @Override
    public Data wrapData(Data data) {
        // The wrapped result type is Data itself, so the parsed data is returned unchanged.
        return data;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields start null and the setters accept any value. A missing id or resource is only
     * rejected when build() runs.
     */
    public static final class Builder {
        private @NotNull String id;

        private @NotNull DriverUpdateInput resource;

        Builder() {
        }

        public Builder id(@NotNull String id) {
            this.id = id;
            return this;
        }

        public Builder resource(@NotNull DriverUpdateInput resource) {
            this.resource = resource;
            return this;
        }

        /**
         * The constructor repeats these checks, so both ways of building throw if a value is
         * absent.
         */
        public DriverUpdateMutation build() {
            Utils.checkNotNull(id, "id == null");
            Utils.checkNotNull(resource, "resource == null");
            return new DriverUpdateMutation(id, resource);
        }
    }

    @SuppressWarnings( {"WeakerAccess", "unused"})
    public static class Data implements Operation.Data {
        // One nullable object field. Its argument map tells the reader that the id and resource
        // arguments come from the operation variables of those names rather than from literals.
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("driverUpdateV2", "driverUpdateV2", new UnmodifiableMapBuilder<String, Object>(2)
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

        // Null when the server returns null for the field, which the nullable flag in
        // $responseFields allows.
        final @Nullable DriverUpdateV2 driverUpdateV2;

        // Built once and reused, which is possible because every field it prints is final.
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        // A separate flag is needed so that a computed hash of 0 still counts as cached.
        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable DriverUpdateV2 driverUpdateV2) {
            this.driverUpdateV2 = driverUpdateV2;
        }

        public @Nullable DriverUpdateV2 driverUpdateV2() {
            return this.driverUpdateV2;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // A null object is written as null instead of calling a nested marshaller.
                    writer.writeObject($responseFields[0], driverUpdateV2 != null ? driverUpdateV2.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "driverUpdateV2=" + driverUpdateV2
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
                return (this.driverUpdateV2 == null) ? (that.driverUpdateV2 == null) : this.driverUpdateV2.equals(that.driverUpdateV2);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Same multiply-then-xor scheme as DriverUpdateV2. With a null field the result is
                // 1 * 1000003 ^ 0 = 1000003.
                int h = 1;
                h *= 1000003;
                h ^= (driverUpdateV2 == null) ? 0 : driverUpdateV2.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * Created once per Mapper and reused for every map call.
             */
            final DriverUpdateV2.Mapper driverUpdateV2FieldMapper = new DriverUpdateV2.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // The nested ObjectReader hands the sub-reader to driverUpdateV2FieldMapper, which
                // builds the object from its five fields.
                final DriverUpdateV2 driverUpdateV2 = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<DriverUpdateV2>() {
                    @Override
                    public DriverUpdateV2 read(ResponseReader reader) {
                        return driverUpdateV2FieldMapper.map(reader);
                    }
                });
                return new Data(driverUpdateV2);
            }
        }
    }

    @SuppressWarnings( {"WeakerAccess", "unused"})
    public static class DriverUpdateV2 {
        // Order matters because the marshaller and Mapper index this array: 0 is __typename, 1 id,
        // 2 state, 3 phone, 4 name. __typename is the only entry marked non-nullable.
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("state", "state", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("phone", "phone", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("name", "name", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        final @NotNull String __typename;

        final @Nullable String id;

        final @Nullable DriverState state;

        final @Nullable String phone;

        final @Nullable String name;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public DriverUpdateV2(@NotNull String __typename, @Nullable String id, @Nullable DriverState state, @Nullable String phone,
                              @Nullable String name) {
            // Only __typename is enforced, so a response object without it makes construction
            // throw.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.state = state;
            this.phone = phone;
            this.name = name;
        }

        public @Nullable DriverState state() {
            return this.state;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    // A null state writes null; otherwise its raw string form is written.
                    writer.writeString($responseFields[2], state != null ? state.rawValue() : null);
                    writer.writeString($responseFields[3], phone);
                    writer.writeString($responseFields[4], name);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DriverUpdateV2{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id + ", "
                        + "state=" + state + ", "
                        + "phone=" + phone + ", "
                        + "name=" + name
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof DriverUpdateV2) {
                DriverUpdateV2 that = (DriverUpdateV2) o;
                return this.__typename.equals(that.__typename)
                        && (this.id == null ? that.id == null : this.id.equals(that.id))
                        && (this.state == null ? that.state == null : this.state.equals(that.state))
                        && (this.phone == null ? that.phone == null : this.phone.equals(that.phone))
                        && (this.name == null ? that.name == null : this.name.equals(that.name));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                // Each step multiplies the running value by 1000003 and then xors in the next
                // field's hash. A null field contributes 0 after its multiply.
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (id == null) ? 0 : id.hashCode();
                h *= 1000003;
                h ^= (state == null) ? 0 : state.hashCode();
                h *= 1000003;
                h ^= (phone == null) ? 0 : phone.hashCode();
                h *= 1000003;
                h ^= (name == null) ? 0 : name.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<DriverUpdateV2> {
            @Override
            public DriverUpdateV2 map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // Index 1 is cast to CustomTypeField because it was declared with forCustomType.
                final String id = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String stateStr = reader.readString($responseFields[2]);
                // An absent state stays null; a present string is mapped through
                // DriverState.safeValueOf.
                final DriverState state = stateStr != null ? DriverState.safeValueOf(stateStr) : null;
                final String phone = reader.readString($responseFields[3]);
                final String name = reader.readString($responseFields[4]);
                return new DriverUpdateV2(__typename, id, state, phone, name);
            }
        }
    }

    @SuppressWarnings("unused")
    public static final class Variables extends Operation.Variables {
        /**
         * LinkedHashMap keeps id before resource in insertion order. The map is transient, so it
         * is not serialized with the object.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        private final @NotNull String id;

        private final @NotNull DriverUpdateInput resource;

        /**
         * Package-private and reached only through the outer constructor, which has already
         * rejected nulls.
         */
        Variables(@NotNull String id, @NotNull DriverUpdateInput resource) {
            this.id = id;
            this.resource = resource;
            this.valueMap.put("id", id);
            this.valueMap.put("resource", resource);
        }

        @Override
        public Map<String, Object> valueMap() {
            // Callers get a read-only view, so they cannot change the stored variables.
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // id goes out as the ID custom scalar, and resource is written as a nested
                    // object through its own marshaller.
                    writer.writeCustom("id", CustomType.ID, id);
                    writer.writeObject("resource", resource.marshaller());
                }
            };
        }
    }
}
