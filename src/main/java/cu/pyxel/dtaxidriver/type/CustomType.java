/*
 * Declares the ID scalar for the Apollo client, mapping it to java.lang.String under the schema
 * type name ID.
 */
package cu.pyxel.dtaxidriver.type;

import com.apollographql.apollo.api.ScalarType;

/**
 * Escalar personalizado ID, representado como String
 */
public enum CustomType implements ScalarType {
  ID {
    @Override public Class javaType() {
      return String.class;
    }

    @Override public String typeName() {
      return "ID";
    }
  }
}
