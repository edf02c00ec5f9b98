/*
 * Builds a GraphQL login query from an email value and a password, and maps the answer into
 * immutable objects through the Apollo library. The answer holds the token, display data and
 * linked driver. The constructor null-checks both inputs and stores them in a Variables object,
 * which the library reads either as a name-to-value map or through its input marshaller. When the
 * answer arrives, Data.Mapper reads the login object, and Login.Mapper reads its scalar fields and
 * passes the nested driver object on to Driver.Mapper. Each nested class keeps a static
 * $responseFields array whose index order its mapper and marshaller share, and caches toString and
 * hashCode after the first call.
 */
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

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logs the user in by user name or email and password. The answer carries the token that every
 * other operation sends in the Authorization header, and the driver behind the user.
 */
public final class LoginQuery implements Query<LoginQuery.Data, LoginQuery.Data, LoginQuery.Variables> {
    /**
     * The constant returned by name(), shared by all login queries whatever their inputs.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "Login";
        }
    };

    /**
     * Fixed at construction and never replaced. Asking again with other credentials means building
     * a new LoginQuery.
     */
    private final LoginQuery.Variables variables;

    public LoginQuery(@NotNull String email, @NotNull String password) {
        // Both checks run before Variables exists. A null argument fails here with its message,
        // and no query object is created.
        Utils.checkNotNull(email, "email == null");
        Utils.checkNotNull(password, "password == null");
        variables = new LoginQuery.Variables(email, password);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "2bd55a17d9a65d5bd3ba3e85abd6ad3dd18eef818eb211e7a8499632aa7b68bd";
    }

    @Override
    public String queryDocument() {
        // $email and $password are declared non-null (String!). Their names must match the keys
        // written by Variables and the variableName entries in Data.$responseFields, or the
        // arguments will not line up.
        return "query Login($email: String!, $password: String!) {\n"
                + "  login(email: $email, password: $password) {\n"
                + "    __typename\n"
                + "    token\n"
                + "    fullname\n"
                + "    profileImageId\n"
                + "    driver {\n"
                + "      __typename\n"
                + "      id\n"
                + "      phone\n"
                + "    }\n"
                + "  }\n"
                + "}";
    }

    @Override
    public LoginQuery.Variables variables() {
        // Returns the one Variables object built in the constructor, so repeated calls see the
        // same values.
        return variables;
    }

    @Override
    public ResponseFieldMapper<LoginQuery.Data> responseFieldMapper() {
        // A new mapper is made on each call. It holds only other stateless mappers, so each
        // response is read independently.
        return new LoginQuery.Data.Mapper();
    }

    @Override
    public LoginQuery.Data wrapData(LoginQuery.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    /**
     * Holds the two inputs in two forms: plain fields for marshaller() and an ordered map for
     * valueMap(). If a variable is ever added, both forms must be kept in step.
     */
    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String email;

        @NotNull
        private final String password;

        /**
         * A LinkedHashMap keeps email before password, so valueMap() iterates in the order the
         * query declares them. Marking it transient keeps it out of Java serialization.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        /**
         * Package-private, so only the LoginQuery constructor creates instances, and it has
         * already null-checked both values.
         */
        Variables(@NotNull String email, @NotNull String password) {
            this.email = email;
            this.password = password;
            this.valueMap.put("email", email);
            this.valueMap.put("password", password);
        }

        @Override
        public Map<String, Object> valueMap() {
            // An unmodifiable view over the live map. Callers can read the variables but cannot
            // add, remove or replace entries.
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // Writes each input under the variable name the query document declares, in
                    // the same order as valueMap.
                    writer.writeString("email", email);
                    writer.writeString("password", password);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * The argument map records that login's email and password arguments come from the
         * operation variables of the same names. Each is described by a kind of Variable plus a
         * variableName, and each builder is sized for two entries.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("login", "login", new UnmodifiableMapBuilder<String, Object>(2)
                        .put("email", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "email")
                                .build())
                        .put("password", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "password")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final Login login;

        /**
         * Cached toString text, safe to reuse because login is final and the nested objects cache
         * their own text.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable Login login) {
            this.login = login;
        }

        @Nullable
        public Login login() {
            return this.login;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // A null login is written as null instead of being dereferenced.
                    writer.writeObject($responseFields[0], login != null ? login.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "login=" + login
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
                // Null-safe comparison that defers to Login.equals, which in turn compares the
                // nested driver.
                return ((this.login == null) ? (that.login == null) : this.login.equals(that.login));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                // Worked number: with a null login the result is 1 * 1000003 ^ 0 = 1000003.
                // Otherwise it folds in Login's cached hash.
                h ^= (login == null) ? 0 : login.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * A single stateless mapper for the nested login object, reused on every call to map.
             */
            final Login.Mapper loginFieldMapper = new Login.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // A null login from the server leaves Data.login null, so callers must check it
                // before reading the token.
                final Login login = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<Login>() {
                    @Override
                    public Login read(ResponseReader reader) {
                        return loginFieldMapper.map(reader);
                    }
                });
                return new Data(login);
            }
        }
    }

    public static class Login {
        /**
         * __typename is the only required field. token, fullname, profileImageId and the driver
         * object may each be null, so a successful response can still lack a token.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("token", "token", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("fullname", "fullname", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("profileImageId", "profileImageId", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forObject("driver", "driver", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String token;

        @Nullable
        final String fullname;

        @Nullable
        final String profileImageId;

        @Nullable
        final Driver driver;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Login(@NotNull String __typename, @Nullable String token, @Nullable String fullname, @Nullable String profileImageId, @Nullable Driver driver) {
            // Throws with this message when __typename is null, so mapping fails at once on such
            // an answer.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.token = token;
            this.fullname = fullname;
            this.profileImageId = profileImageId;
            this.driver = driver;
        }

        @Nullable
        public String token() {
            return this.token;
        }

        @Nullable
        public String fullname() {
            return this.fullname;
        }

        @Nullable
        public String profileImageId() {
            return this.profileImageId;
        }

        @Nullable
        public Driver driver() {
            return this.driver;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // Scalars are written at the same indexes the Mapper reads, keeping the array
                    // order the single source of field order.
                    writer.writeString($responseFields[1], token);
                    writer.writeString($responseFields[2], fullname);
                    writer.writeString($responseFields[3], profileImageId);
                    // Writes the nested driver through its own marshaller, or writes null when
                    // there is no driver.
                    writer.writeObject($responseFields[4], driver != null ? driver.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Login{"
                        + "__typename=" + __typename + ", "
                        + "token=" + token + ", "
                        + "fullname=" + fullname + ", "
                        + "profileImageId=" + profileImageId + ", "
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
            if (o instanceof Login) {
                Login that = (Login) o;
                // Compares field by field and nests into Driver.equals for the driver, so two
                // logins are equal only when their drivers are equal too.
                return this.__typename.equals(that.__typename)
                        && ((this.token == null) ? (that.token == null) : this.token.equals(that.token))
                        && ((this.fullname == null) ? (that.fullname == null) : this.fullname.equals(that.fullname))
                        && ((this.profileImageId == null) ? (that.profileImageId == null) : this.profileImageId.equals(that.profileImageId))
                        && ((this.driver == null) ? (that.driver == null) : this.driver.equals(that.driver));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Each of the five fields is folded in as h = h * 1000003 ^ hash(field), with null
                // as 0. Driver caches its own hash, so repeat calls do no nested work.
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (token == null) ? 0 : token.hashCode();
                h *= 1000003;
                h ^= (fullname == null) ? 0 : fullname.hashCode();
                h *= 1000003;
                h ^= (profileImageId == null) ? 0 : profileImageId.hashCode();
                h *= 1000003;
                h ^= (driver == null) ? 0 : driver.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Login> {
            /**
             * A stateless mapper for the nested driver object, reused each time a login is mapped.
             */
            final Driver.Mapper driverFieldMapper = new Driver.Mapper();

            @Override
            public Login map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String token = reader.readString($responseFields[1]);
                final String fullname = reader.readString($responseFields[2]);
                final String profileImageId = reader.readString($responseFields[3]);
                // Reads the nested driver object and hands its fields to the shared Driver mapper.
                // A null driver in the answer leaves the driver argument null.
                final Driver driver = reader.readObject($responseFields[4], new ResponseReader.ObjectReader<Driver>() {
                    @Override
                    public Driver read(ResponseReader reader) {
                        return driverFieldMapper.map(reader);
                    }
                });
                return new Login(__typename, token, fullname, profileImageId, driver);
            }
        }
    }

    public static class Driver {
        /**
         * id uses the schema's custom ID scalar, so forCustomType builds a CustomTypeField. The
         * casts in marshaller() and Mapper rely on that subclass being at index 1.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("phone", "phone", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        /**
         * Held as a String even though the field uses a custom scalar. The Mapper casts the
         * decoded value to String.
         */
        @Nullable
        final String id;

        @Nullable
        final String phone;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Driver(@NotNull String __typename, @Nullable String id, @Nullable String phone) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.phone = phone;
        }

        @Nullable
        public String id() {
            return this.id;
        }

        @Nullable
        public String phone() {
            return this.phone;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // The cast is needed because writeCustom takes a CustomTypeField. Entry 1 was
                    // built by forCustomType, so the cast holds.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    writer.writeString($responseFields[2], phone);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Driver{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id + ", "
                        + "phone=" + phone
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
                        && ((this.phone == null) ? (that.phone == null) : this.phone.equals(that.phone));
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
                // Null id and phone each fold in as 0, so two drivers with only __typename set
                // hash alike.
                h ^= (id == null) ? 0 : id.hashCode();
                h *= 1000003;
                h ^= (phone == null) ? 0 : phone.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Driver> {
            @Override
            public Driver map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // readCustomType returns an Object decoded for the field's scalar type. The String
                // cast assumes ID values decode to strings and would throw ClassCastException
                // otherwise.
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String phone = reader.readString($responseFields[2]);
                return new Driver(__typename, id, phone);
            }
        }
    }
}
