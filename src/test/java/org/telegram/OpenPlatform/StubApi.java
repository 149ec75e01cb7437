package org.telegram.OpenPlatform;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import server.ApiServer;

/** Starts the stand-in API server once per test JVM, and waits for the client's answers. */
public class StubApi {

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            ApiServer.start(Integer.getInteger("stub.port"));
            started = true;
        }
    }

    /** The response of one client call; null when it failed outright. */
    public static <T> Response<T> await(Class<T> type, Consumer<Callback<T>> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Response<T>> result = new AtomicReference<>();
        call.accept(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                result.set(response);
                done.countDown();
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
