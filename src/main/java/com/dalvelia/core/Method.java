package com.dalvelia.core;

import com.dalvelia.core.exceptions.CoreException;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Описывает метод, выполняемый ядром.
 */
public abstract class Method<RQ extends RequestSchema, RP extends ServerResponseSchema> {

    /**
     * Слушатель результата выполнения метода Core.
     */
    public interface ResultListener<T extends Method<?, RP>, RP extends ServerResponseSchema> {

        /**
         * Вызывается в случае успешного или неуспешного результата выполнения метода.
         *
         * @param method  Метод, результат выполнения которого приходит
         * @param response Ответ Сервера, возвращаемый в результате выполнения метода
         * @param error    Ошибка, возвращаемая в результате выполнения метода
         */
        public void onResult(T method, RP response, CoreException error);
    }

    private String mPath;
    private RQ mRequestSchema;
    private Class<RP> mResponseSchemaClass;
    private Core.ResponseListener<RP> mCoreResponseListener;

    /**
     * Converts the core's raw callback into a ResultListener result: transport errors become
     * NETWORK_ERROR, a null response without error becomes COMMON_ERROR.
     */
    protected Core.ResponseListener<RP> coreResponseListenerForResultListener(
            final ResultListener<Method<?, RP>, RP> listener) {
        final Method thisMethod = this;
        return new Core.ResponseListener<RP>() {
            @Override
            public void onResponse(RP response, Core.Exception error) {
                // A null listener makes responses silently ignored.
                if (listener != null) {
                    if (error != null) {
                        listener.onResult(
                                thisMethod,
                                null,
                                new CoreException(
                                        null,
                                        CoreException.Type.NETWORK_ERROR,
                                        error));
                    }
                    else if (response == null) {
                        listener.onResult(
                                thisMethod,
                                null,
                                new CoreException(
                                        null,
                                        CoreException.Type.COMMON_ERROR,
                                        null));
                    }
                    else {
                        listener.onResult(thisMethod, response, null);
                    }
                }
            }
        };
    }

    /**
     * Базовый класс метода, перфомером для которого является ядро.
     * Этот класс должен быть унаследован всеми реальными методами, выполняемыми ядром,
     * и используется только для инкапсулирования пути, схема запроса и схемы ответа.
     */
    public static abstract class Base<RQ extends RequestSchema, RP extends ServerResponseSchema, T extends Base<RQ, RP, T>>
            extends Method<RQ, RP> {
        /**
         * Универсально-уникальный ID метода.
         */
        private final UUID mUUID;

        /**
         * Флаг, указывающий, что выполнение данного метода было отменено.
         */
        private boolean mIsCancelled = false;

        /**
         * Флаг, указывающий, что метод находится в процессе выполнения.
         */
        private boolean mIsPerforming = false;

        /**
         * Future этого метода, который может быть использован для его отмены.
         */
        private Future<RP> mFuture;

        /**
         * Конструктор.
         *
         * @param path                    Путь, по которому будет выполняться запрос
         * @param responseSchemaClass     Класс, в который будет сериализоваться ответ
         * @param requestSchema           Схема запроса
         * @param resultListener          Слушатель, который будет вызван при выполнении метода для передачи результата выполнения
         */
        public Base(String path,
                    Class<RP> responseSchemaClass,
                    RQ requestSchema,
                    ResultListener<T, RP> resultListener) {
            // The cast drops the self type T so the base constructor accepts the listener.
            super(path, responseSchemaClass, requestSchema, (ResultListener) resultListener);
            // The UUID is fixed per instance and kept across repeated performs.
            mUUID = UUID.randomUUID();
        }

        /**
         * Called from the superclass constructor, so this runs before this subclass's fields are
         * initialized; the wrapper only reads them later when the result arrives.
         */
        @Override
        protected final Core.ResponseListener<RP> coreResponseListenerForResultListener(
                final ResultListener<Method<?, RP>, RP> listener) {
            // возвращаем стандартный ResponseListener, но с обернутым слушателем,
            // который добавит обработку после запроса и затем вызовет слушатель
            return super.coreResponseListenerForResultListener(new ResultListener<Method<?, RP>, RP>() {
                @Override
                public void onResult(Method<?, RP> method, RP response, CoreException error) {
                    // The after hook always runs, even for cancelled calls, and before the
                    // performing flag clears.
                    onAfterPerform(response, error);
                    mIsPerforming = false;
                    // A cancelled method never reaches the caller's listener, though
                    // onAfterPerform still saw the result; a null listener ignores it.
                    if(!isCancelled() && listener != null) {
                        listener.onResult(method, response, error);
                    }
                }
            });
        }

        /**
         * Запускает выполнение метода. <strong>Выполняется асинхронно, как {@link #performAsync(Core)}</strong>.
         *
         * @param core Ядро, которое выполняет метод
         * @return Ссылка на вызванный метод.
         */
        public T perform(Core core) {
            return performAsync(core);
        }

        /**
         * Запускает асинхронное выполнение метода. <strong>Никогда не блокирует вызывающий поток</strong>.
         *
         * @param core Ядро, которое выполняет метод
         * @return Ссылка на вызванный метод.
         */
        public T performAsync(Core core) {
            // A method instance may run only once at a time; reuse is allowed after its result
            // arrives.
            if (mIsPerforming)
                throw new IllegalStateException("Method is already performing");

            mIsCancelled = false;
            mFuture = null;
            mIsPerforming = true;
            // The before hook sees the request schema before it is handed to the core.
            onBeforePerform(getRequestSchema());
            mFuture = core.performAsync(this);
            return (T) this;
        }

        /**
         * Запускает синхронное выполнение метода. <strong>Всегда блокирует вызывающий поток</strong>.
         *
         * @param core Ядро, которое выполняет метод
         * @return Ссылка на вызванный метод.
         */
        public T performSync(Core core) {
            if (mIsPerforming)
                throw new IllegalStateException("Method is already performing");

            mIsCancelled = false;
            mFuture = null;
            mIsPerforming = true;
            onBeforePerform(getRequestSchema());
            // No future is kept here, so cancel only sets the flag and cannot interrupt this run.
            core.performSync(this);
            return (T) this;
        }

        /**
         * Отменяет выполнение метода.
         *
         * @return true, если метод был отменен, или false, если
         * метод не выполняется.
         */
        public boolean cancel() {
            // Cancelling marks the method so its result is dropped; the future, if any, is
            // cancelled with interruption.
            if (isPerforming()) {
                mIsCancelled = true;
                if (mFuture != null) {
                    mFuture.cancel(true);
                    mFuture = null;
                }
                return true;
            }

            return false;
        }

        /**
         * Метод вызывается всегда перед выполнением метода.
         * По-умолчанию пустой.
         *
         * @param requestSchema Собранная схема запроса.
         */
        protected void onBeforePerform(RQ requestSchema) {
        }

        /**
         * Метод вызывается всегда после выполнения метода с указанием,
         * была ли ошибка во время работы и получен ли ответ.
         * Этот метод также вызывается, если метод был отменен на полпути (по этой причине
         * вы всегда должны проверить isCancelled()).
         * По-умолчанию пустой.
         *
         * @param response Ответ Сервера.
         * @param error    Ошибка, если метод завершился неудачей или null, если метод был успешен.
         */
        protected void onAfterPerform(RP response, CoreException error) {
        }

        /**
         * Возвращает значение, указывающее, что метод завершил свое выполнение.
         *
         * @return Значение, указывающее, что метод завершил свое выполнение.
         */
        public boolean isRunning() {
            // True only after the future has completed, despite the name; a synchronous run never
            // sets the future.
            return mFuture != null && mFuture.isDone();
        }

        /**
         * Возвращает значение, указывающее, что метод был отменен.
         *
         * @return Значение, указывающее, что метод был отменен.
         */
        public boolean isCancelled() {
            return mIsCancelled;
        }

        /**
         * Возвращает значение, указывающее, что метод находится в процессе выполнения.
         *
         * @return Значение, указывающее, что метод находится в процессе выполнения.
         */
        public boolean isPerforming() {
            return mIsPerforming;
        }

        /**
         * Возвращает универсально-уникальный идентификатор метода
         *
         * @return Уникальный идентификатор метода
         */
        public UUID getUUID() {
            return mUUID;
        }
    }

    /**
     * Конструктор.
     *
     * @param path                    Путь, по которому будет выполняться запрос
     * @param responseSchemaClass     Класс, в который будет сериализоваться ответ
     * @param requestSchema           Схема запроса
     * @param resultListener          Слушатель, который будет вызван при выполнении метода для передачи результата выполнения
     */
    public Method(String path,
                  Class<RP> responseSchemaClass,
                  RQ requestSchema,
                  ResultListener<Method<?, RP>, RP> resultListener) {
        mPath = path;

        mRequestSchema = requestSchema;
        mResponseSchemaClass = responseSchemaClass;
        mCoreResponseListener = coreResponseListenerForResultListener(resultListener);
    }

    /**
     * Возвращает схему запроса этого метода.
     *
     * @return Схема запроса этого метода.
     */
    public final RQ getRequestSchema() {
        return mRequestSchema;
    }

    /**
     * Возвращаемый класс ответа.
     *
     * @return Возвращаемый класс ответа.
     */
    final Class<RP> getResponseSchemaClass() {
        return mResponseSchemaClass;
    }

    /**
     * Возвращает слушатель ответа ядра для этого метода.
     *
     * @return Слушатель ответа ядра для этого метода.
     */
    final Core.ResponseListener<RP> getCoreResponseListener() {
        return mCoreResponseListener;
    }

    /**
     * Возвращает путь для метода.
     *
     * @return Путь для метода.
     */
    final String getPath() {
        return mPath;
    }
}
