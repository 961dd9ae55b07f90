/*
 * Runs as a coroutine body that prepares the app's storage directories and reports the outcome
 * over a Flutter method channel. invoke builds a fresh copy through create, which keeps the same
 * Result handler, and then runs invokeSuspend on that copy. invokeSuspend creates the internal
 * files directory, runs Kernel.setup, creates the external files and cache directories, logs all
 * three paths and answers the handler once.
 */
package app.service;

import android.util.Log;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import app.kernel.Kernel;
import net.syvavel.app.Application;

import io.flutter.plugin.common.MethodChannel;

public final class DirectorySetup extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result handler;

    public DirectorySetup(MethodChannel.Result handler, Continuation completion) {
        super(2, completion);
        this.handler = handler;
    }

    @Override
    public Object invoke(Object object, Object object2) {
        return ((DirectorySetup) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new DirectorySetup(this.handler, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine resumed with a failure, so no directory work starts.
        ResultKt.throwOnFailure(obj);
        MethodChannel.Result handler = this.handler;
        try {
            File filesDir = Application.instance.getFilesDir();
            // The boolean from mkdirs is ignored, so a directory that already exists or cannot be
            // made does not stop the flow. Kernel.setup runs after this directory is ensured and
            // before the other two.
            filesDir.mkdirs();
            Kernel.setup();
            File externalFilesDir = Application.instance.getExternalFilesDir(null);
            // getExternalFilesDir can return null when shared storage is unavailable; that case is
            // skipped here and logged as "null" below.
            if (externalFilesDir != null) {
                externalFilesDir.mkdirs();
            }
            File cacheDir = Application.instance.getCacheDir();
            cacheDir.mkdirs();
            Log.d("A/MethodHandler", "base dir: " + filesDir.getPath());
            Log.d("A/MethodHandler", "working dir: " + (externalFilesDir != null ? externalFilesDir.getPath() : null));
            Log.d("A/MethodHandler", "temp dir: " + cacheDir.getPath());
            // Reached only if every step succeeded; any throwable is answered as an error instead.
            handler.success("");
        } catch (Throwable e) {
            // The error code is always "init", and the message may be null for a throwable that
            // has none.
            handler.error("init", e.getMessage(), null);
        }
        return Unit.INSTANCE;
    }

}
