package ru.melrano.sdakit.base.core.threading.rx.domain;

import _u5c5.GY;
import _u5c5.ZH;
import _u5c5.pS;

import androidx.annotation.Keep;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implementation of {@link RxSchedulers}
 */
@Keep
public final class RxSchedulersImpl implements RxSchedulers {

    public static final pS Companion = new pS();

    /**
     * One shared thread backs every timeout() scheduler, so timeout tasks queue behind each other.
     */
    private static final ScheduledExecutorService TIMEOUT = Executors.newSingleThreadScheduledExecutor();

    /**
     * Use it to create [Scheduler] which is backed by [java.util.concurrent.ScheduledThreadPoolExecutor]
     * with single thread.
     */
    @Override
    public Scheduler createSingleThreadScheduler(String threadName) {
        ZH.Р(threadName, "threadName");

        GY.K0(threadName);
        // Every call creates a new executor with its own thread, so repeated calls give separate
        // threads even when the name is the same.
        Scheduler from = Schedulers.from(
                Executors.newSingleThreadScheduledExecutor(
                        runnable -> threadFor(threadName, runnable)
                )
        );
        ZH.H(from, "from(\n            Execut\u2026)\n            }\n        )");
        return from;
    }

    @Override
    public Scheduler computation() {
        Scheduler computation = Schedulers.computation();
        ZH.H(computation, "computation()");
        return computation;
    }

    @Override
    public Scheduler io() {
        Scheduler io = Schedulers.io();
        ZH.H(io, "io()");
        return io;
    }

    @Override
    public Scheduler timeout() {
        // The wrapper is new on each call, but the TIMEOUT executor behind it is shared.
        Scheduler from = Schedulers.from(TIMEOUT);
        ZH.H(from, "from(TIMEOUT)");
        return from;
    }

    @Override
    public Scheduler ui() {
        // Work scheduled here runs on the Android main thread.
        Scheduler schedulerMainThread = AndroidSchedulers.mainThread();
        ZH.H(schedulerMainThread, "mainThread()");
        return schedulerMainThread;
    }

    private static Thread threadFor(String threadName, Runnable runnable) {
        return new Thread(runnable, threadName);
    }
}
