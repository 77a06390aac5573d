package melviza.core;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.ProcessLifecycleOwner;

import cc.melviza.app.singbox.SingBoxVpnService;
import cc.melviza.app.tunnel.MelvizaTunnelService;

import com.torlanex.trusttunnel.VpnService;
import com.torlanex.trusttunnel.vpn_plugin.MelvizaTrustTunnelService;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import de.blinkt.openvpn.core.OpenVpnManagementThread;

import io.flutter.plugin.platform.PlatformViewsController;
import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.amnezia.awg.backend.AwgQuickBackend;
import org.amnezia.awg.backend.GoBackend;

/** Runs one of several small tasks, chosen by id, on the given target. */
public final class TaskRunner implements Runnable {
    public final int id;
    public final Object target;

    public TaskRunner(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    // Evicts idle connections until none are left to watch, waiting between passes.
    private final void drainQueue() {
        IdleConnectionPool pool = (IdleConnectionPool) this.target;
        while (true) {
            long now = System.nanoTime();
            long waitNanos;
            PooledConnection bestTask = null;
            boolean evict = false;
            synchronized (pool) {
                long longestIdle = Long.MIN_VALUE;
                int idleCount = 0;
                int inUseCount = 0;
                for (PooledConnection task : (ArrayDeque<PooledConnection>) pool.connections) {
                    if (pool.countAllocations(task, now) > 0) {
                        inUseCount++;
                        continue;
                    }
                    idleCount++;
                    long idleDuration = now - task.idleAtNanos;
                    if (idleDuration > longestIdle) {
                        bestTask = task;
                        longestIdle = idleDuration;
                    }
                }
                waitNanos = pool.keepAliveNanos;
                if (longestIdle < waitNanos && idleCount <= pool.maxIdleConnections) {
                    if (idleCount > 0) {
                        waitNanos -= longestIdle;
                    } else if (inUseCount == 0) {
                        pool.cleanupRunning = false;
                        waitNanos = -1L;
                    }
                } else {
                    pool.connections.remove(bestTask);
                    evict = true;
                }
            }
            if (evict) {
                Closeables.closeQuietly(bestTask.socket);
                waitNanos = 0L;
            }
            if (waitNanos == -1L) {
                return;
            }
            if (waitNanos > 0L) {
                long millis = waitNanos / 1000000L;
                long nanosRemainder = waitNanos - (1000000L * millis);
                synchronized (pool) {
                    try {
                        int nanos = (int) nanosRemainder;
                        pool.wait(millis, nanos);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    @Override
    public final void run() {
        final int r1 = this.id;
        switch (r1) {
            case 0: {
                final Activity activity = (Activity) this.target;
                if (activity.isFinishing()) {
                    return;
                }
                Handler handler = ActivityRecreateHelper.mainHandler;
                Method relaunchActivityMethod = ActivityRecreateHelper.requestRelaunchMethod;
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 28) {
                    activity.recreate();
                    return;
                }
                boolean recreateInline = (sdk == 26) || (sdk == 27);

                if (!(recreateInline && relaunchActivityMethod == null) && (ActivityRecreateHelper.performStopWithReasonMethod != null || ActivityRecreateHelper.performStopMethod != null)) {

                    var recreated = false;
                    try {
                        var token = ActivityRecreateHelper.tokenField.get(activity);
                        if (token != null) {
                            var activityThread = ActivityRecreateHelper.mainThreadField.get(activity);
                            if (activityThread != null) {
                                // Watch the activity's lifecycle while it is being relaunched.
                                Application application = activity.getApplication();
                                var pausedStopObserver = new RecreateWatcher(activity);
                                application.registerActivityLifecycleCallbacks(pausedStopObserver);

                                handler.post(new PairRunnable(2, pausedStopObserver, token));

                                try {
                                    var useSuperRecreateInline = (sdk == 26) || (sdk == 27);
                                    if (useSuperRecreateInline) {
                                        relaunchActivityMethod.invoke(activityThread, token, null, null, 0, false, null, null, false, false);
                                    } else {
                                        activity.recreate();
                                    }
                                    recreated = true;
                                } finally {
                                    handler.post(new PairRunnable(3, application, pausedStopObserver));
                                }
                            }
                        }
                    } catch (Throwable ignored) { /* recreate manually */ }
                    if (recreated) return;
                }

                activity.recreate();
                return;
            }
            case 1: {
                AnimationScheduler scheduler = (AnimationScheduler) ((AnimationScheduler) this.target).dispatcher.handler;
                long now = SystemClock.uptimeMillis();
                ArrayList callbacks = scheduler.callbacks;
                long commitTime = SystemClock.uptimeMillis();
                for (int i = 0; i < callbacks.size(); i++) {
                    SpringAnimator callback = (SpringAnimator) callbacks.get(i);
                    if (callback != null) {
                        LookupMap delays = scheduler.delayedStartTimes;
                        Long v = (Long) delays.get(callback);
                        if (v != null) {
                            if (v.longValue() >= commitTime) {
                                continue;
                            }
                            delays.remove(callback);
                        }
                        long currentTime = callback.lastFrameTime;
                        if (currentTime == 0) {
                            callback.lastFrameTime = now;
                            callback.setPropertyValue(callback.value);
                        } else {
                            callback.lastFrameTime = now;
                            AnimationScheduler current = SpringAnimator.getScheduler();
                            float durationScale = current.durationScale;
                            long deltaT = durationScale == 0.0f ? 2147483647L : (long) ((now - currentTime) / durationScale);
                            boolean doneNow;
                            if (callback.endRequested) {
                                float f = callback.pendingPosition;
                                if (f != Float.MAX_VALUE) {
                                    SpringModel spring = callback.spring;
                                    spring.finalPosition = f;
                                    callback.pendingPosition = Float.MAX_VALUE;
                                }
                                callback.value = (float) callback.spring.finalPosition;
                                callback.velocity = 0.0f;
                                callback.endRequested = false;
                                doneNow = true;
                            } else {
                                if (callback.pendingPosition != Float.MAX_VALUE) {
                                    SpringModel spring2 = callback.spring;
                                    double d = callback.value;
                                    double d2 = callback.velocity;
                                    long j = deltaT / 2;
                                    MotionState update = spring2.updateValues(d, d2, j);
                                    spring2 = callback.spring;
                                    spring2.finalPosition = callback.pendingPosition;
                                    callback.pendingPosition = Float.MAX_VALUE;
                                    MotionState update2 = spring2.updateValues(update.value, update.velocity, j);
                                    callback.value = update2.value;
                                    callback.velocity = update2.velocity;
                                } else {
                                    MotionState update3 = callback.spring.updateValues(callback.value, callback.velocity, deltaT);
                                    callback.value = update3.value;
                                    callback.velocity = update3.velocity;
                                }
                                callback.value = Math.max(callback.value, callback.minValue);
                                callback.value = Math.min(callback.value, callback.maxValue);
                                float val3 = callback.value;
                                float val4 = callback.velocity;
                                SpringModel spring3 = callback.spring;
                                if (Math.abs(val4) < spring3.velocityThreshold && Math.abs(val3 - ((float) spring3.finalPosition)) < spring3.valueThreshold) {
                                    callback.value = (float) callback.spring.finalPosition;
                                    callback.velocity = 0.0f;
                                    doneNow = true;
                                } else {
                                    doneNow = false;
                                }
                            }
                            callback.value = Math.min(callback.value, callback.maxValue);
                            callback.value = Math.max(callback.value, callback.minValue);
                            callback.setPropertyValue(callback.value);
                            if (doneNow) {
                                ArrayList arrayList = callback.endListeners;
                                callback.running = false;
                                AnimationScheduler owner = SpringAnimator.getScheduler();
                                owner.delayedStartTimes.remove(callback);
                                ArrayList ownerCallbacks = owner.callbacks;
                                int index = ownerCallbacks.indexOf(callback);
                                if (index >= 0) {
                                    ownerCallbacks.set(index, null);
                                    owner.listDirty = true;
                                }
                                callback.lastFrameTime = 0;
                                callback.startValueIsSet = false;
                                int j = 0;
                                while (j < arrayList.size()) {
                                    if (arrayList.get(j) != null) {
                                        SeekEndListener listener = (SeekEndListener) arrayList.get(j);
                                        float value = callback.value;
                                        SeekController controller = listener.controller;
                                        TransitionEvent finishEvent = TransitionEvents.END;
                                        TransitionGroup transition = controller.transition;
                                        if (value < 1f) {
                                            long totalDuration = transition.totalDuration;
                                            SceneTransition first = transition.getTransitionAt(0);
                                            SceneTransition parent = first.cloneParent;
                                            first.cloneParent = null;
                                            transition.setCurrentPlayTime(-1, controller.currentPlayTime);
                                            transition.setCurrentPlayTime(totalDuration, -1);
                                            controller.currentPlayTime = totalDuration;
                                            PendingAction resetRunnable = controller.resetRunnable;
                                            if (resetRunnable != null) {
                                                resetRunnable.run();
                                            }
                                            transition.runningAnimators.clear();
                                            if (parent != null) {
                                                parent.notifyListeners(parent, finishEvent, true);
                                            }
                                        } else {
                                            transition.notifyListeners(transition, finishEvent, false);
                                        }
                                    }
                                    j++;
                                }
                                int j2 = arrayList.size() - 1;
                                while (j2 >= 0) {
                                    if (arrayList.get(j2) == null) {
                                        arrayList.remove(j2);
                                    }
                                    j2--;
                                }
                            }
                        }
                    }
                }
                if (scheduler.listDirty) {
                    int index = callbacks.size() - 1;
                    while (index >= 0) {
                        if (callbacks.get(index) == null) {
                            callbacks.remove(index);
                        }
                        index--;
                    }
                    if (callbacks.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                        ProviderHolder holder = scheduler.durationScaleProvider;
                        DurationScaleListener provider = (DurationScaleListener) holder.listener;
                        ValueAnimator.unregisterDurationScaleChangeListener(provider);
                        holder.listener = null;
                    }
                    scheduler.listDirty = false;
                }
                if (callbacks.size() > 0) {
                    FrameScheduler frames = scheduler.frameScheduler;
                    TaskRunner callbackImpl = scheduler.frameCallback;
                    frames.choreographer.postFrameCallback(new FrameCallbackAdapter(callbackImpl));
                }
                return;
            }
            case 2:
                AwgQuickBackend.a((AwgQuickBackend) this.target);
                return;
            case 3:
                ((CarouselLayoutManager) this.target).m0();
                return;
            case 4:
                ((StateToggle) this.target).update(true);
                return;
            case 5: {
                var slot = (CallbackSlot) this.target;
                Runnable pending = slot.pending;
                if (pending != null) {
                    pending.run();
                    slot.pending = null;
                }
                return;
            }
            case 6:
                PendingJob.runJob((PendingJob) this.target);
                return;
            case 7: {
                var events = (ConnectivityEvents) this.target;
                events.eventSink.success(CodedReader.describeCapabilities(((ConnectivityManager) events.networkHolder.connectivityManager).getNetworkCapabilities(((ConnectivityManager) events.networkHolder.connectivityManager).getActiveNetwork())));
                return;
            }
            case 8: {
                TaskQueue queue = (TaskQueue) this.target;
                ArrayList arrayList = queue.pending;
                while(!arrayList.isEmpty() && queue.blocker == null) {
                    ((QueuedTask) arrayList.get(0)).runnable.run();
                    arrayList.remove(0);
                }
                return;
            }
            case 9: {
                ValueRef seekCancelRef = (ValueRef) this.target;
                CancelCallback cancel = (CancelCallback) seekCancelRef.value;
                if (cancel != null) {
                    cancel.invoke();
                }
                return;
            }
            case 10:
                BatchDispatcher.dispatch(4, (ArrayList) this.target);
                return;
            case 11: {
                var dropdown = (DropdownIconDelegate) this.target;
                var showing = dropdown.autoCompleteView.isPopupShowing();
                dropdown.setEndIconChecked(showing);
                dropdown.popupShowing = showing;
                return;
            }
            case 12:
                MelvizaTrustTunnelService.c((MelvizaTrustTunnelService) this.target);
                return;
            case 13: {
                var proc = (Process) this.target;
                MelvizaTunnelService.Companion companion = MelvizaTunnelService.Companion;
                try {
                    TomlStrings.forEachLine(new BufferedReader(new InputStreamReader(proc.getInputStream())), new LineHandler(0));
                } catch (Exception e) {
                    /* IGNORED */
                }
                return;
            }
            case 14: {
                var loader = (FontMetadataLoader) this.target;
                synchronized (loader.lock) {
                    if (loader.loadCallback == null) {
                        return;
                    }
                }
                try {
                    FontResult result = loader.retrieveFontInfo();
                    int resultCode = result.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.lock) {
                        }
                    }
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    ChannelHolder holder;
                    try {
                        int traceLevel = TraceSupport.level;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontProviderHelper fontHelper = loader.fontHelper;
                        Context context = loader.context;
                        FontResult[] fonts = {result};
                        TypefaceBuilder impl = TypefaceSupport.impl;
                        Trace.beginSection(TraceNames.sectionName("TypefaceCompat.createFromFontInfo"));

                        Typeface tf;
                        try {
                            tf = impl.createFromFontInfo(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer byteBuffer = FontFileMapper.mmap(loader.context, result.uri);
                        if (byteBuffer == null || tf == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            holder = new ChannelHolder(tf, MetadataReader.read(byteBuffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    synchronized (loader.lock) {
                        MetadataCallback listener = loader.loadCallback;
                        if (listener != null) {
                            listener.onLoaded(holder);
                        }
                    }
                    loader.cleanUp();
                } catch (Throwable th) {
                    synchronized (loader.lock) {
                        MetadataCallback listener = loader.loadCallback;
                        if (listener != null) {
                            listener.onFailed(th);
                        }
                    }
                    loader.cleanUp();
                }
                return;
            }
            case 15:
                GoBackend.a((GoBackend) this.target);
                return;
            case 16:
                MaterialButton.a((MaterialButton) this.target);
                return;
            case 17:
                OpenVpnManagementThread.a((OpenVpnManagementThread) this.target);
                return;
            case 18:
                PlatformViewsController.b((PlatformViewsController) this.target);
                return;
            case 19: {
                var owner = (ProcessLifecycleOwner) this.target;
                LifecycleStateRegistry registry = owner.registry;
                ProcessLifecycleOwner.Companion companion = ProcessLifecycleOwner.Companion;
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
                    owner.stopSent = true;
                }
                return;
            }
            case 20:
                ((ScheduledWork) this.target).execute();
                return;
            case 21:
                drainQueue();
                return;
            case 22: {
                SettleTracker tracker = (SettleTracker) this.target;
                tracker.settlePosted = false;
                SideSheetBehavior ssb = (SideSheetBehavior) tracker.behavior;
                DragHelper dragHelper = ssb.i;
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.continueSettlingToState(tracker.targetState);
                    return;
                }
                if (ssb.h == 2) {
                    ssb.r(tracker.targetState);
                }
                return;
            }
            case 23: {
                CommandClient cc = (CommandClient) this.target;
                boolean isServiceRunning = SingBoxVpnService.libboxSetUp;

                int i;
                for (i = 0; i < 10; i++) {
                    try {
                        cc.connect();
                        Log.i("SingBoxVpnService", "status client connected (attempt " + i + ")");
                        return;
                    } catch (Exception e2) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException interrupted) {
                            throw sneakyThrow(interrupted);
                        }
                    }
                }
                Log.w("SingBoxVpnService", "status client failed to connect");
                return;
            }
            case 24: {
                CommandServer server = (CommandServer) this.target;
                boolean isServiceRunning2 = SingBoxVpnService.libboxSetUp;
                if (server != null) {
                    try {
                        server.closeService();
                    } catch (Exception e3) {
                        /* ignored */
                    }
                }
                if (server != null) {
                    try {
                        server.close();
                    } catch (Exception e4) {
                        /* ignored */
                    }
                }
                return;
            }
            case 25: {
                SingBoxVpnService service = (SingBoxVpnService) this.target;
                boolean libSingServWorking = SingBoxVpnService.libboxSetUp;
                service.stopBox("serviceStop from libbox");
                service.stopSelf();
                return;
            }
            case 26:
                ((TextInputLayout) this.target).j.requestLayout();
                return;
            case 27: {
                View viewIt = (View) this.target;
                viewIt.getContext().getSystemService(InputMethodManager.class).showSoftInput(viewIt, 1);
                return;
            }
            default:
                VpnService.a((VpnService) this.target);
                return;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
