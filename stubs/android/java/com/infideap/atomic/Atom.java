/*
 * Stand-in for the Atom HTTP client (com.infideap.atomic), which no package registry serves: only
 * what the app calls, written from its callers. The requests go through OkHttp, JSON through Gson.
 */
package com.infideap.atomic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Atom.with(context).load(url[, method]), then optionally setHeader and setJsonPojoBody, then
 * as(Class) for a JSON answer or write(File) to save the body, then setCallback.
 *
 * The request runs on OkHttp's thread; the callback is delivered on the main thread, as the
 * library does, so a caller waiting for it on another thread (Authenticator.getAuthToken, on a
 * binder thread) is not needed to deliver it.
 */
public class Atom {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient client = new OkHttpClient();

    public static void setClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static Atom with(Context context) {
        return new Atom();
    }

    public AtomRequest load(String url) {
        return load(url, "GET");
    }

    public AtomRequest load(String url, String method) {
        return new AtomRequest(url, method);
    }

    public static class AtomRequest {
        private final String url;
        private final String method;
        private Headers headers = new Headers.Builder().build();
        private Object jsonBody;

        AtomRequest(String url, String method) {
            this.url = url;
            this.method = method;
        }

        public AtomRequest setHeader(Headers headers) {
            this.headers = headers;
            return this;
        }

        public AtomRequest setJsonPojoBody(Object body) {
            this.jsonBody = body;
            return this;
        }

        public <T> AtomFuture<T> as(final Class<T> type) {
            return new AtomFuture<T>(this) {
                @Override
                T read(Response response) throws IOException {
                    return new Gson().fromJson(response.body().charStream(), type);
                }
            };
        }

        public AtomFuture<File> write(final File file) {
            return new AtomFuture<File>(this) {
                @Override
                File read(Response response) throws IOException {
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1)
                            out.write(buffer, 0, read);
                    } finally {
                        out.close();
                    }
                    return file;
                }
            };
        }

        Request build() {
            RequestBody body = null;
            if (jsonBody != null)
                body = RequestBody.create(JSON, new Gson().toJson(jsonBody));
            else if (!"GET".equals(method) && !"HEAD".equals(method))
                body = RequestBody.create(null, new byte[0]);
            return new Request.Builder().url(url).headers(headers).method(method, body).build();
        }
    }

    public abstract static class AtomFuture<T> {
        private final AtomRequest request;

        AtomFuture(AtomRequest request) {
            this.request = request;
        }

        abstract T read(Response response) throws IOException;

        public void setCallback(final FutureCallback<T> callback) {
            Request httpRequest;
            try {
                httpRequest = request.build();
            } catch (Exception e) {
                deliver(callback, e, null);
                return;
            }
            client.newCall(httpRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(callback, e, null);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    T result = null;
                    Exception error = null;
                    try {
                        if (!response.isSuccessful())
                            throw new IOException("HTTP " + response.code() + " " + response.message());
                        result = read(response);
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        response.close();
                    }
                    deliver(callback, error, result);
                }
            });
        }

        private void deliver(final FutureCallback<T> callback, final Exception e, final T result) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(e, result);
                }
            });
        }
    }
}
