/*
 * Describes a trace record sent as a GraphQL input object, with action and username required and
 * rol, date, demandId and description optional. Builder holds the two required strings as plain
 * fields and the optional ones as Input values that start absent. build() rejects a missing action
 * or username before calling the package-private constructor. marshaller() always writes the
 * required pair, then writes each optional field only if it was defined, tagging demandId with
 * CustomType.ID. equals and hashCode cover all six fields, and the hash is computed once and
 * cached.
 */
package cu.pyxel.dtaxidriver.type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TraceInput implements InputType {
  /**
   * Required fields are stored unwrapped, and build() ensures they are non-null. marshal, hashCode
   * and equals rely on that when they use these fields directly.
   */
  @NotNull
  private final String action;

  @NotNull
  private final String username;

  private final Input<String> rol;

  private final Input<String> date;

  private final Input<String> demandId;

  private final Input<String> description;

  private transient volatile int hashCode;

  private transient volatile boolean hashCodeMemoized;

  TraceInput(@NotNull String action, @NotNull String username, Input<String> rol, Input<String> date,
      Input<String> demandId, Input<String> description) {
    this.action = action;
    this.username = username;
    this.rol = rol;
    this.date = date;
    this.demandId = demandId;
    this.description = description;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        // Written without a defined check, unlike the optional fields below.
        writer.writeString("action", action);
        writer.writeString("username", username);
        if (rol.defined) {
          writer.writeString("rol", rol.value);
        }
        if (date.defined) {
          writer.writeString("date", date.value);
        }
        if (demandId.defined) {
          // demandId is an ID scalar, so it goes through writeCustom rather than writeString.
          writer.writeCustom("demandId", CustomType.ID, demandId.value != null ? demandId.value : null);
        }
        if (description.defined) {
          writer.writeString("description", description.value);
        }
      }
    };
  }

  @Override
  public int hashCode() {
    // Uses the same fold as the other inputs: start at 1, multiply by 1000003, XOR in each field
    // hash in order, wrapping on overflow. action.hashCode() would throw if action were null,
    // which build() prevents.
    if (!hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      h ^= action.hashCode();
      h *= 1000003;
      h ^= username.hashCode();
      h *= 1000003;
      h ^= rol.hashCode();
      h *= 1000003;
      h ^= date.hashCode();
      h *= 1000003;
      h ^= demandId.hashCode();
      h *= 1000003;
      h ^= description.hashCode();
      hashCode = h;
      hashCodeMemoized = true;
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TraceInput) {
      TraceInput that = (TraceInput) o;
      return this.action.equals(that.action)
               && this.username.equals(that.username)
               && this.rol.equals(that.rol)
               && this.date.equals(that.date)
               && this.demandId.equals(that.demandId)
               && this.description.equals(that.description);
    }
    return false;
  }

  public static final class Builder {
    /**
     * These stay null until their setters run. The setters accept null silently, so a missing
     * value only surfaces in build().
     */
    @NotNull
    private String action;

    @NotNull
    private String username;

    private Input<String> rol = Input.absent();

    private Input<String> date = Input.absent();

    private Input<String> demandId = Input.absent();

    private Input<String> description = Input.absent();

    Builder() {
    }

    public Builder action(@NotNull String action) {
      this.action = action;
      return this;
    }

    public Builder username(@NotNull String username) {
      this.username = username;
      return this;
    }

    public Builder rol(@Nullable String rol) {
      this.rol = Input.fromNullable(rol);
      return this;
    }

    public Builder demandId(@Nullable String demandId) {
      this.demandId = Input.fromNullable(demandId);
      return this;
    }

    public Builder description(@Nullable String description) {
      this.description = Input.fromNullable(description);
      return this;
    }

    public TraceInput build() {
      // Each check throws NullPointerException with the given message, so an unset action or
      // username fails here instead of later inside marshal or hashCode.
      Utils.checkNotNull(action, "action == null");
      Utils.checkNotNull(username, "username == null");
      return new TraceInput(action, username, rol, date, demandId, description);
    }
  }
}
