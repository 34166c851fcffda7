// Stand-in for com.amitshekhar.android:android-networking: request builder and OkHttp call.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private static OkHttpClient client;
    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final Map<String, String> body;

    private ANRequest(Builder b) {
        method = b.method;
        url = b.url;
        headers = b.headers;
        body = b.body;
    }

    public static synchronized OkHttpClient client() {
        if (client == null) client = new OkHttpClient();
        return client;
    }

    /** Setting "backend.url" (system property, else env BACKEND_URL) replaces scheme, host and port. */
    static HttpUrl target(String url) {
        HttpUrl u = HttpUrl.get(url);
        String backend = System.getProperty("backend.url");
        if (backend == null || backend.isEmpty()) backend = System.getenv("BACKEND_URL");
        if (backend == null || backend.isEmpty()) return u;
        HttpUrl b = HttpUrl.get(backend);
        return u.newBuilder().scheme(b.scheme()).host(b.host()).port(b.port()).build();
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            Request.Builder rb = new Request.Builder().url(target(url));
            for (Map.Entry<String, String> h : headers.entrySet()) rb.addHeader(h.getKey(), h.getValue());
            if ("POST".equals(method)) {
                FormBody.Builder fb = new FormBody.Builder();
                for (Map.Entry<String, String> p : body.entrySet()) fb.add(p.getKey(), p.getValue());
                rb.post(fb.build());
            }
            request = rb.build();
        } catch (IllegalArgumentException e) {
            ANError err = new ANError(e.toString(), "requestBuildError", 0, null, e);
            main.post(() -> listener.onError(err));
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ANError err = new ANError(e.toString(), "connectionError", 0, null, e);
                main.post(() -> listener.onError(err));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try (Response r = response) {
                    text = r.body() == null ? "" : r.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                int code = response.code();
                if (code < 200 || code > 299) {
                    ANError err = new ANError("HTTP " + code, "responseFromServerError", code, text, null);
                    main.post(() -> listener.onError(err));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    main.post(() -> listener.onResponse(json));
                } catch (JSONException e) {
                    ANError err = new ANError(e.toString(), "parseError", code, text, e);
                    main.post(() -> listener.onError(err));
                }
            }
        });
    }

    public static class Builder {
        private final String method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> body = new LinkedHashMap<>();

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder addHeaders(String key, String value) {
            if (key != null && value != null) headers.put(key, value);
            return this;
        }

        public Builder addBodyParameter(Map<String, String> params) {
            if (params != null) {
                for (Map.Entry<String, String> p : params.entrySet()) {
                    if (p.getKey() != null && p.getValue() != null) body.put(p.getKey(), p.getValue());
                }
            }
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
