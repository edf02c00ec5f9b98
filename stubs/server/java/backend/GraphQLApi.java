// Part of the stand-in for the app's backend (test code): the GraphQL schema wired to the store.
package backend;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLError;
import graphql.GraphqlErrorBuilder;
import graphql.ParseAndValidate;
import graphql.ParseAndValidateResult;
import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerResult;
import graphql.language.OperationDefinition;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Executes the app's GraphQL documents against schema.graphqls. Every field but login needs the
 * token the request carried; the store's refusals become GraphQL errors with their own message.
 */
final class GraphQLApi {

    private static final String TOKEN = "token";

    private final Store store;
    private final GraphQLSchema schema;
    private final GraphQL graphQL;

    GraphQLApi(Store store) {
        this.store = store;
        TypeDefinitionRegistry types;
        try (InputStream in = GraphQLApi.class.getResourceAsStream("/schema.graphqls")) {
            types = new SchemaParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        schema = new SchemaGenerator().makeExecutableSchema(types, wiring());
        graphQL = GraphQL.newGraphQL(schema).defaultDataFetcherExceptionHandler(errors()).build();
    }

    /** Runs one request and answers it in the GraphQL response shape: {"data": ..., "errors": [...]}. */
    Map<String, Object> execute(String query, String operationName, Map<String, Object> variables, String token) {
        ExecutionInput input = ExecutionInput.newExecutionInput()
                .query(query == null ? "" : query)
                .operationName(operationName)
                .variables(variables == null ? Collections.emptyMap() : variables)
                .graphQLContext(Collections.singletonMap(TOKEN, token == null ? "" : token))
                .build();
        ParseAndValidateResult checked = ParseAndValidate.parseAndValidate(schema, input);
        if (!checked.isFailure() && isSubscription(checked, operationName))
            return Collections.singletonMap("errors", Collections.singletonList(
                    Collections.singletonMap("message", "Las suscripciones no se sirven en este servidor")));
        ExecutionResult result = graphQL.execute(input);
        return result.toSpecification();
    }

    private static boolean isSubscription(ParseAndValidateResult checked, String operationName) {
        return checked.getDocument().getDefinitionsOfType(OperationDefinition.class).stream()
                .filter(o -> operationName == null || operationName.equals(o.getName()))
                .anyMatch(o -> o.getOperation() == OperationDefinition.Operation.SUBSCRIPTION);
    }

    private RuntimeWiring wiring() {
        return RuntimeWiring.newRuntimeWiring()
                .type("Query", t -> t
                        .dataFetcher("login", env -> {
                            String token = store.login(env.getArgument("email"), env.getArgument("password"));
                            return user(store.driverForToken(token), token);
                        })
                        .dataFetcher("demandsByStatesV2", authed((me, env) ->
                                demands(store.demandsByStates(me, env.getArgument("states"), true))))
                        .dataFetcher("demandsByStatesWithoutDate", authed((me, env) ->
                                demands(store.demandsByStates(me, env.getArgument("states"), false))))
                        .dataFetcher("driver", authed((me, env) -> driver(store.driverById(env.getArgument("id")))))
                        .dataFetcher("demandListLostFound", authed((me, env) ->
                                demands(store.lostFound(me, env.getArgument("driverId")))))
                        .dataFetcher("chatList", authed((me, env) ->
                                store.chat(me, env.getArgument("demandId")).stream().map(GraphQLApi::chat).collect(Collectors.toList())))
                        .dataFetcher("apkList", authed((me, env) -> store.apks().stream()
                                .map(a -> map("versionCode", String.valueOf(a.versionCode), "versionName", a.versionName))
                                .collect(Collectors.toList())))
                        .dataFetcher("lastDriverPositionDetail", authed((me, env) -> {
                            Store.Place place = store.nearestPlace(me);
                            return map("address", place == null ? null : place.name, "latitude", me.latitude, "longitude", me.longitude,
                                    "date", me.positionDate == null ? null : Store.DATE_FORMAT.format(me.positionDate));
                        })))
                .type("Mutation", t -> t
                        .dataFetcher("userChangePassword", authed((me, env) -> {
                            Map<String, Object> input = env.getArgument("changePassword");
                            store.changePassword(me, (String) input.get("oldPassword"), (String) input.get("password"),
                                    (String) input.get("passwordConfirmation"));
                            return user(me, null);
                        }))
                        .dataFetcher("driverUpdateV2", authed((me, env) ->
                                driver(store.updateDriver(me, env.getArgument("id"), env.getArgument("resource")))))
                        .dataFetcher("traceCreate", authed((me, env) ->
                                map("id", store.addTrace(me, env.getArgument("resource")).id)))
                        .dataFetcher("demandAccepted", authed((me, env) -> demand(store.accept(me, env.getArgument("demandId")))))
                        .dataFetcher("demandStarted", authed((me, env) -> demand(store.start(me, env.getArgument("demandId")))))
                        .dataFetcher("demandPickedUp", authed((me, env) -> demand(store.pickUp(me, env.getArgument("demandId")))))
                        .dataFetcher("demandFinished", authed((me, env) -> demand(store.finish(me, env.getArgument("demandId")))))
                        .dataFetcher("demandCanceledByDriver", authed((me, env) -> demand(store.cancel(me,
                                env.getArgument("demandId"), env.getArgument("canceledType"), env.getArgument("reason")))))
                        .dataFetcher("demandDeclined", authed((me, env) -> demand(store.decline(me, env.getArgument("id")))))
                        .dataFetcher("demandUpdateByDriver", authed((me, env) ->
                                demand(store.updateByDriver(me, env.getArgument("id"), env.getArgument("resource")))))
                        .dataFetcher("chatCreate", authed((me, env) ->
                                chat(store.addDriverLine(me, env.getArgument("demandId"), env.getArgument("message"))))))
                .build();
    }

    /** A fetcher that first resolves the request's token to its driver, refusing unknown tokens. */
    private DataFetcher<Object> authed(BiFunction<Store.Driver, DataFetchingEnvironment, Object> body) {
        return env -> body.apply(store.driverForToken(env.getGraphQlContext().get(TOKEN)), env);
    }

    /** Refusals keep their message; anything else is reported as an internal error. */
    private static DataFetcherExceptionHandler errors() {
        return parameters -> {
            Throwable e = parameters.getException();
            String message;
            if (e instanceof Store.Refused) {
                message = e.getMessage();
            } else {
                e.printStackTrace();
                message = "Error interno del servidor: " + e;
            }
            GraphQLError error = GraphqlErrorBuilder.newError(parameters.getDataFetchingEnvironment()).message(message).build();
            return CompletableFuture.completedFuture(DataFetcherExceptionHandlerResult.newResult(error).build());
        };
    }

    // ------------------------------------------------------------------------ views of the store

    private Map<String, Object> user(Store.Driver d, String token) {
        return map("id", d.userId, "fullname", d.name, "profileImageId", d.profileImageId, "token", token, "driver", driver(d));
    }

    private static Map<String, Object> driver(Store.Driver d) {
        return d == null ? null : map("id", d.id, "userId", d.userId, "name", d.name, "phone", d.phone, "state", d.state);
    }

    private List<Map<String, Object>> demands(List<Store.Demand> list) {
        return list.stream().map(this::demand).collect(Collectors.toList());
    }

    private Map<String, Object> demand(Store.Demand d) {
        Store.Client c = store.client(d.clientId);
        return map("id", d.id,
                "date", Store.DATE_FORMAT.format(d.date),
                "originAddress", address(d.originAddress),
                "destinationAddress", address(d.destinationAddress),
                "client", c == null ? null : map("id", c.id, "fullname", c.fullname, "phone", c.phone, "profileImageId", c.profileImageId),
                "lostFound", d.lostFound == null ? null : map("description", d.lostFound),
                "state", d.state,
                "annotation", d.annotation,
                "driverAnnotation", d.driverAnnotation,
                "price", d.price,
                "driver", driver(d.driverId == null ? null : store.driver(d.driverId)),
                "callCenterId", d.callCenterId,
                "alarmTimeBefore", d.alarmTimeBefore,
                "canceledType", d.canceledType,
                "createdBy", d.createdBy);
    }

    private static Map<String, Object> address(Store.Address a) {
        return a == null ? null : map("addressText", a.addressText, "latitude", a.latitude, "longitude", a.longitude);
    }

    private static Map<String, Object> chat(Store.ChatLine line) {
        return map("id", line.id, "message", line.message, "messageOwner", line.owner, "date", Store.DATE_FORMAT.format(line.date));
    }

    /** A map that, unlike Map.of, takes null values. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
