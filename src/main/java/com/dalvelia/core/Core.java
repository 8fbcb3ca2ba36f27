/*
 * Runs API methods through one shared ApiCallPerformer, either on the calling thread or on a pool
 * of three worker threads. Each Method supplies a path, request schema, response class and a
 * listener that may be null; on failure the listener gets a null result and a Core.Exception
 * wrapping the performer's error. Asynchronous outcomes are posted to a Handler belonging to the
 * thread that started the call, where a weakly held generic listener may see and consume them
 * before the method's own listener.
 */
package com.dalvelia.core;

import android.os.Handler;

import com.dalvelia.core.exceptions.CoreException;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Core {

    // ================= Constants =================

    private static final int EXECUTOR_THREAD_COUNT = 3;

    // ================= Fields =================

    private ApiCallPerformer mApiCallPerformer;
    /**
     * One Handler per thread that has called performAsync, keyed by thread id and kept for later
     * calls from that thread.
     */
    private final Map<Long, Handler> mHandlerByThreadId = new ConcurrentHashMap<Long, Handler>();
    /**
     * Held weakly, so registering does not keep the listener alive; once it is collected, outcomes
     * go to each method's own listener.
     */
    private WeakReference<GenericResponseListener> mGenericListener;
    private ExecutorService mExecutor;

    // ================= Constructors =================

    public Core(String uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Argument must not be nil");
        }
        mApiCallPerformer = new ApiCallPerformer(uri);
        // At most three calls run at once; further performAsync submissions wait in the executor's
        // queue.
        mExecutor = Executors.newFixedThreadPool(EXECUTOR_THREAD_COUNT);
    }

    // ================= Package methods =================

    <Q extends RequestSchema, A extends ServerResponseSchema>
    A performSync(final Method<Q, A> method) {
        // Runs the request on the calling thread, which blocks for the whole call, up to the
        // connect and read timeouts.
        final String methodName = method.getPath();
        final Class<A> answerClass = method.getResponseSchemaClass();
        final Core.ResponseListener<A> responseListener = method.getCoreResponseListener();
        A result = null;
        Exception retError = null;
        final Q request = method.getRequestSchema();
        try {
            result = mApiCallPerformer.performCall(methodName, request, answerClass);
        } catch (final ApiCallPerformer.Exception e) {
            // The performer wraps other exceptions as its own type, so this catch sees those
            // failures; the error type is kept and the message left null.
            retError = new Exception(null,e.getType(), e);
        } finally {
            // The listener runs on this same thread, not through a Handler, and the generic
            // listener is not consulted; on failure it receives null and the error.
            if (responseListener != null) {
                if (result != null) {
                    responseListener.onResponse(result, retError);
                } else {
                    responseListener.onResponse(null, retError);
                }
            }
        }
        return result;
    }

    <Q extends RequestSchema, A extends ServerResponseSchema>
    Future<A> performAsync(final Method<Q, A> method) {
        // Taken on the calling thread before submitting because the worker posts to the caller's
        // Handler; new Handler() binds to the current thread's Looper, so the caller needs one.
        final Handler handler = getCurrentHandler();
        final String methodName = method.getPath();
        final ResponseListener<A> responseListener = method.getCoreResponseListener();
        final Class<A> answerClass = method.getResponseSchemaClass();
        final Q request = method.getRequestSchema();
        // The Future yields the response, or null when the call failed; the error itself reaches
        // only the listeners.
        return mExecutor.submit(new Callable<A>() {
            @Override
            public A call() throws java.lang.Exception {
                A retResult = null;
                Exception retError = null;
                try {
                    retResult = mApiCallPerformer.performCall(methodName, request, answerClass);
                } catch (final ApiCallPerformer.Exception e) {
                    retError = new Core.Exception(null,e.getType(), e);
                } finally {
                    // Without a listener or handler nothing is posted, and the outcome is
                    // available only through the Future.
                    if (responseListener != null && handler != null) {
                        if (retResult != null) {
                            final A retResultFinal = retResult;
                            final Core.Exception retErrorFinal = retError;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    boolean result = false;
                                    // A generic listener that returns true consumes the outcome,
                                    // and the method's own listener is then not called.
                                    if (mGenericListener != null) {
                                        GenericResponseListener genericListener = mGenericListener.get();
                                        if (genericListener != null) {
                                            result = genericListener.onResponse(retResultFinal,
                                                    retErrorFinal);
                                        }
                                    }
                                    if (!result) {
                                        responseListener.onResponse(retResultFinal, retErrorFinal);
                                    }
                                }
                            });
                            return retResult;
                        } else {
                            // Failure path mirrors the success path, passing null as the result
                            // along with the error.
                            final Core.Exception retErrorFinal = retError;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    boolean result = false;
                                    if (mGenericListener != null) {
                                        GenericResponseListener genericListener = mGenericListener.get();
                                        if (genericListener != null) {
                                            result = genericListener.onResponse(null,
                                                    retErrorFinal);
                                        }
                                    }
                                    if (!result) {
                                        responseListener.onResponse(null, retErrorFinal);
                                    }
                                }
                            });
                        }
                    }
                }
                return retResult;
            }
        });
    }

    // ================= Helpers =================

    private Handler getCurrentHandler() {
        Handler handler = mHandlerByThreadId.get(Thread.currentThread().getId());
        if (handler == null) {
            synchronized (mHandlerByThreadId) {
                // Looking again under the lock keeps a second Handler from being created for the
                // same id when the first check misses.
                handler = mHandlerByThreadId.get(Thread.currentThread().getId());
                if (handler == null) {
                    handler = new Handler();
                    mHandlerByThreadId.put(Thread.currentThread().getId(), handler);
                }
            }
        }
        return handler;
    }

    // ================= Public methods =================

    public <T extends Schema> String serialize(T schema) {
        // Both delegate to the performer's shared Gson, so the same Schema field and date rules
        // apply.
        return mApiCallPerformer.serialize(schema);
    }

    public <T extends Schema> T deserialize(String string, Class<T> schemaClass) {
        return mApiCallPerformer.deserialize(string, schemaClass);
    }

    public void registerGenericListener(GenericResponseListener responseListener) {
        // Replaces any earlier registration; only one generic listener is held at a time.
        mGenericListener = new WeakReference<GenericResponseListener>(responseListener);
    }

    public void unregisterGenericListener() {
        mGenericListener = null;
    }

    // ================= ResponseListener =================

    /**
     * Core-specific listener, used to wrap all {@link Method}s.
     *
     * @param <T> {@link ResponseSchema}
     */
    public interface ResponseListener<T> {
        void onResponse(T result, Exception e);
    }

    // ================= Exception =================

    public static class Exception extends CoreException {

        // ================= Constructors =================

        public Exception(final String message, Type type, final Throwable cause) {
            super(message, type, cause);
        }
    }

    // ================= GenericResponseListener =================

    public interface GenericResponseListener {
        /**
         * Called on the thread that started the call; returning true consumes the outcome, so the
         * method's own listener is skipped.
         */
        boolean onResponse(ServerResponseSchema result, Exception e);
    }

}
