package ru.melrano.sdakit.base.core.threading.rx.domain;

import _u5c5.F4;
import _u5c5.ZH;

import androidx.annotation.Keep;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implementation of {@link AssistantSchedulers}.
 */
@Keep
public final class AssistantSchedulersImpl implements AssistantSchedulers {

    public static final F4 Companion = new F4();

    /**
     * One named thread, so storage jobs run strictly one at a time in submission order, and the
     * thread name shows up in thread dumps.
     */
    private static final ScheduledExecutorService STORAGE = Executors.newSingleThreadScheduledExecutor(
            AssistantSchedulersImpl::storageThread
    );
    /**
     * Also a single thread, so kpss jobs are serialised too.
     */
    private static final ScheduledExecutorService KPSS = Executors.newSingleThreadScheduledExecutor();

    /**
     * Two pool threads, so at most two remapping tasks run at once.
     */
    private static final Scheduler REMOTE_RESOURCE_MAPPER_SCHEDULER =
            Schedulers.from(Executors.newScheduledThreadPool(2));

    /**
     * Created once and shared; every outgoingAudio() call returns this same instance.
     */
    private static final IoScheduler OUTGOING_AUDIO_SCHEDULER = new IoScheduler();

    /**
     * @param rxSchedulers basic {@link RxSchedulers} implementation. It is used primarily for
     * {@link #getMainSchedulers()}.
     */
    public AssistantSchedulersImpl(RxSchedulers rxSchedulers) {
        ZH.Р(rxSchedulers, "rxSchedulers");

        this.rxSchedulers = rxSchedulers;
        // Main schedulers are the very same object as the base schedulers.
        this.mainSchedulers = rxSchedulers;
    }

    private final RxSchedulers rxSchedulers;

    /**
     * See {@link AssistantSchedulers#getMainSchedulers()}
     */
    private final RxSchedulers mainSchedulers;

    @Override
    public RxSchedulers getMainSchedulers() {
        return mainSchedulers;
    }

    /**
     * RX schedulers to be used as base schedulers.
     */
    public final RxSchedulers getRxSchedulers() {
        return rxSchedulers;
    }

    /**
     * See {@link AssistantSchedulers#storage()}
     */
    @Override
    public Scheduler storage() {
        // A new Scheduler wrapper is made on each call, but every wrapper runs on the one STORAGE
        // thread, so ordering holds across callers.
        Scheduler from = Schedulers.from(STORAGE);
        ZH.H(from, "from(STORAGE)");
        return from;
    }

    @Override
    public Scheduler kpss() {
        Scheduler from = Schedulers.from(KPSS);
        ZH.H(from, "from(KPSS)");
        return from;
    }

    @Override
    public Scheduler remoteResourceMapper() {
        return REMOTE_RESOURCE_MAPPER_SCHEDULER;
    }

    @Override
    public Scheduler outgoingAudio() {
        return OUTGOING_AUDIO_SCHEDULER;
    }

    /**
     * Creates the thread backing the storage executor.
     */
    private static Thread storageThread(Runnable job) {
        return new Thread(job, "ASSISTANT_STORAGE_THREAD");
    }
}
