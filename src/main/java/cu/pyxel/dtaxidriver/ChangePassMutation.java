/*
 * Describes a GraphQL mutation that sends an old password, a new password and its confirmation,
 * and reads back the type name and id of the returned user object. Both the constructor and
 * Builder require all three strings, and they store them in a Variables object. Variables supplies
 * the request values as a map and as a marshaller. These are the Mutation methods through which
 * Apollo sends queryDocument with those variables and turns the reply into Data via
 * responseFieldMapper. Data holds an optional UserChangePassword, and each response class reads
 * and writes its fields through one shared $responseFields array.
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

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChangePassMutation implements Mutation<ChangePassMutation.Data, ChangePassMutation.Data, ChangePassMutation.Variables> {
    /**
     * One shared name object, so every instance reports the same operation name, matching the name
     * declared in queryDocument.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @NotNull public String name() {
            return "changePass";
        }
    };

    private final ChangePassMutation.Variables variables;

    public ChangePassMutation(@NotNull String oldPassword, @NotNull String password,
                              @NotNull String passwordConfirmation) {
        // Each argument is checked before Variables is built, so a null fails here with the
        // argument's name in the message rather than later while the request is being written.
        Utils.checkNotNull(oldPassword, "oldPassword == null");
        Utils.checkNotNull(password, "password == null");
        Utils.checkNotNull(passwordConfirmation, "passwordConfirmation == null");
        variables = new ChangePassMutation.Variables(oldPassword, password, passwordConfirmation);
    }

    @Override
    public String operationId() {
        // Fixed opaque identifier returned for this operation; nothing in the instance affects it.
        return "70463bcbc5c2f4750aa5341c588ba5d5b0aa3641371964fc7505d7f3281ef85d";
    }

    @Override
    public String queryDocument() {
        // The three $ variables declared here must match the keys used by Variables.valueMap and
        // Variables.marshaller. The selected fields __typename and id must match
        // UserChangePassword.$responseFields, or the reply cannot be read back.
        return "mutation changePass($oldPassword: String!, $password: String!, $passwordConfirmation: String!) {\n"
                + "  userChangePassword(changePassword: {oldPassword: $oldPassword, password: $password, passwordConfirmation: $passwordConfirmation}) {\n"
                + "    __typename\n"
                + "    id\n"
                + "  }\n"
                + "}";
    }

    @Override
    public ChangePassMutation.Data wrapData(ChangePassMutation.Data data) {
        // Data is both the raw and the wrapped result type, so no conversion is needed.
        return data;
    }

    @Override
    public ChangePassMutation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<ChangePassMutation.Data> responseFieldMapper() {
        // Builds a new Mapper on each call; the Mapper keeps no state between replies.
        return new ChangePassMutation.Data.Mapper();
    }

    @NotNull
    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    @NotNull
    public static ChangePassMutation.Builder builder() {
        return new ChangePassMutation.Builder();
    }

    /**
     * Collects the three strings one setter at a time. The fields stay null until set, so setters
     * may be called in any order, but all three must be called before build.
     */
    public static final class Builder {
        @NotNull private String oldPassword;

        @NotNull private String password;

        @NotNull private String passwordConfirmation;

        Builder() {
        }

        @NotNull
        public ChangePassMutation.Builder oldPassword(@NotNull String oldPassword) {
            this.oldPassword = oldPassword;
            return this;
        }

        @NotNull
        public ChangePassMutation.Builder password(@NotNull String password) {
            this.password = password;
            return this;
        }

        @NotNull
        public ChangePassMutation.Builder passwordConfirmation(@NotNull String passwordConfirmation) {
            this.passwordConfirmation = passwordConfirmation;
            return this;
        }

        public ChangePassMutation build() {
            // Repeats the null checks so that a missing setter call is reported by field name.
            Utils.checkNotNull(oldPassword, "oldPassword == null");
            Utils.checkNotNull(password, "password == null");
            Utils.checkNotNull(passwordConfirmation, "passwordConfirmation == null");
            return new ChangePassMutation(oldPassword, password, passwordConfirmation);
        }
    }

    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String oldPassword;

        @NotNull
        private final String password;

        @NotNull
        private final String passwordConfirmation;

        /**
         * Insertion-ordered, so valueMap lists keys in the order oldPassword, password,
         * passwordConfirmation, the same order the marshaller writes them. It is transient, so
         * Java serialization skips it while the three final fields remain.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String oldPassword, @NotNull String password,
                  @NotNull String passwordConfirmation) {
            this.oldPassword = oldPassword;
            this.password = password;
            this.passwordConfirmation = passwordConfirmation;
            this.valueMap.put("oldPassword", oldPassword);
            this.valueMap.put("password", password);
            this.valueMap.put("passwordConfirmation", passwordConfirmation);
        }

        @NotNull
        public Map<String, Object> valueMap() {
            // Read-only view over the live map; callers cannot add or remove variables through it.
            return Collections.unmodifiableMap(valueMap);
        }

        @NotNull
        public InputFieldMarshaller marshaller() {
            // Writes from the three fields rather than from valueMap, so the output does not
            // depend on the transient map.
            return new InputFieldMarshaller() {
                @Override
                public void marshal(@NotNull InputFieldWriter writer) throws IOException {
                    writer.writeString("oldPassword", ChangePassMutation.Variables.this.oldPassword);
                    writer.writeString("password", ChangePassMutation.Variables.this.password);
                    writer.writeString("passwordConfirmation", ChangePassMutation.Variables.this.passwordConfirmation);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * Holds one entry, the userChangePassword object field, marked optional. Its argument map
         * mirrors the query: a changePassword object whose three entries each point, by kind
         * Variable, at the variable of the same name, so argument values are resolved from
         * Variables.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("userChangePassword", "userChangePassword", new UnmodifiableMapBuilder<String, Object>(1)
        .put("changePassword", new UnmodifiableMapBuilder<String, Object>(3)
        .put("oldPassword", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "oldPassword")
                .build())
        .put("password", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "password")
                .build())
        .put("passwordConfirmation", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "passwordConfirmation")
        .build()).build()).build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable final UserChangePassword userChangePassword;

        /**
         * Built on the first toString call. Because userChangePassword is final, the cached text
         * stays correct.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        /**
         * Set only after $hashCode has been written. Both are volatile, so a thread that sees true
         * also sees the stored hash. Two racing threads may both compute it, but they get the same
         * value.
         */
        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable UserChangePassword userChangePassword) {
            this.userChangePassword = userChangePassword;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // Writes null for the field when there is no user; otherwise it delegates to
                    // the child's marshaller under the same field definition the Mapper reads.
                    writer.writeObject($responseFields[0], Data.this.userChangePassword != null ? Data.this.userChangePassword.marshaller() : null);
                }
            };
        }

        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "userChangePassword=" + userChangePassword
                        + "}";
            }
            return $toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Data) {
                Data that = (Data) o;
                // Null-aware comparison, so two Data objects that both lack a user are equal.
                return ((this.userChangePassword == null) ? (that.userChangePassword == null) : this.userChangePassword
                        .equals(that.userChangePassword));
            }
            return false;
        }

        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Start at 1, multiply by 1000003, then XOR the child's hash. With a null child
                // the result is 1 * 1000003 ^ 0 = 1000003.
                int h = 1;
                h *= 1000003;
                h ^= (userChangePassword == null) ? 0 : userChangePassword.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * Child mapper reused for every map call.
             */
            final ChangePassMutation.UserChangePassword.Mapper userChangePasswordFieldMapper = new UserChangePassword.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // The field is declared optional, so a null result is passed straight to Data.
                final UserChangePassword userChangePassword = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<UserChangePassword>() {
                    @Override
                    public UserChangePassword read(ResponseReader reader) {
                        return Mapper.this.userChangePasswordFieldMapper.map(reader);
                    }
                });
                return new Data(userChangePassword);
            }
        }
    }

    public static class UserChangePassword {
        /**
         * The Mapper and the marshaller address these entries by index, 0 for __typename and 1 for
         * id, so their order must not change. __typename is required, while id is optional and
         * handled through the ID custom type.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull final String __typename;

        @Nullable final String id;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public UserChangePassword(@NotNull String __typename, @Nullable String id) {
            // A reply without __typename fails here instead of producing a partly filled object.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], UserChangePassword.this.__typename);
                    // This cast holds because index 1 was created with forCustomType.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], UserChangePassword.this.id);
                }
            };
        }

        public String toString() {
            if ($toString == null) {
                $toString = "UserChangePassword{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id
                        + "}";
            }
            return $toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof UserChangePassword) {
                ChangePassMutation.UserChangePassword that = (ChangePassMutation.UserChangePassword) o;
                // After the constructor __typename is never null, so it is compared directly; only
                // id needs the null-aware form.
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id));
            }
            return false;
        }

        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Trace with __typename T and a null id: h = 1000003 ^ T.hashCode(). That value is
                // multiplied by 1000003, wrapping on int overflow, and XOR with 0 leaves it
                // unchanged. Multiplying between fields keeps two objects with their values
                // swapped from sharing a hash.
                int h = 1;
                h *= 1000003;
                h ^= this.__typename.hashCode();
                h *= 1000003;
                h ^= (id == null) ? 0 : id.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<UserChangePassword> {
            @Override
            public UserChangePassword map(ResponseReader reader) {
                // Read in $responseFields order; these indexes must agree with the marshaller.
                final String __typename = reader.readString($responseFields[0]);
                // readCustomType returns Object, so the ID value is cast to String to fit the id
                // field.
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                return new UserChangePassword(__typename, id);
            }
        }
    }
}
