/*
 * Creates OkHttpDataSource instances that share one OkHttpClient, built on first use with a 200
 * MiB disk cache in the app's cache directory and 10-second connect and read timeouts. A network
 * interceptor replaces each response's Cache-Control with a seven-day max-age and max-stale, so
 * responses are cached for that long whatever the server sends.
 */
package ir.renneno.mideo.player;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OkHttpDataSourceProvider {

    /**
     * Built lazily and kept for the life of the process, so every data source shares one cache and
     * connection pool.
     */
    private static OkHttpClient okHttpClientInstance;

    public static OkHttpDataSource instantiateOkHttpDataSource(Context context, String userAgent) {
        final OkHttpClient okHttpClient = provideOkHttpClient(context);
        return new OkHttpDataSource(okHttpClient, userAgent, null);
    }

    private static OkHttpClient provideOkHttpClient(Context context) {
        if (okHttpClientInstance == null) {
            // 200 * 1024 * 1024 is 209715200 bytes, which fits in int arithmetic before it widens
            // to long.
            final long cacheSize = 200 * 1024 * 1024;
            final Cache cache = new Cache(context.getCacheDir(), cacheSize);
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cache(cache)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS);
            // Serialises as max-age=604800, max-stale=604800, which is seven days in seconds.
            final CacheControl cacheControl = new CacheControl.Builder().maxStale(7, TimeUnit.DAYS).maxAge(7, TimeUnit.DAYS).build();
            builder.addNetworkInterceptor(new OverrideCacheControlHeaderInterceptor(cacheControl, cache));
            okHttpClientInstance = builder.build();
        }
        return okHttpClientInstance;
    }

    /**
     * Replaces the Cache-Control header on every network response with the fixed value, whatever
     * the server sent, before the cache decides whether to store it.
     */
    private static class OverrideCacheControlHeaderInterceptor implements Interceptor {
        private final String cacheControlValue;
        private final Cache cache;

        public OverrideCacheControlHeaderInterceptor(CacheControl cacheControl, Cache cache) {
            this.cacheControlValue = cacheControl.toString();
            this.cache = cache;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Log.d("OkHttp", String.format("intercepting %s\n%s", chain.request(), chain.request().headers()));
            final Response response = chain.proceed(chain.request());
            // Logs the cache's running hit, request and network counts after each network call.
            Log.d("OkHttp", String.format("intercept: hit %s req %s net %s", cache.hitCount(), cache.requestCount(), cache.networkCount()));
            return response.newBuilder()
                    .header("Cache-Control", cacheControlValue)
                    .build();
        }
    }

}
