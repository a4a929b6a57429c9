/*
 * Runs TaskItems in order. Each item's run starts its work and later calls setResult or setError,
 * which advance the queue or end it. State and the current index are guarded by the queue's lock.
 * runNext and fail ignore reports from items that are no longer current, so a late result after
 * stop, restart or a second report is dropped. Passing the last item sets Finished and fires
 * onComplete; the first error sets Error and fires onError.
 */
package com.baijiayun.brtm.context;

import java.util.ArrayList;
import java.util.List;

/** Runs task items one after another; the first error ends the queue. */
public class BRTMSDKTaskQueue {

    public interface LPTaskQueueListener {
        void onComplete(BRTMSDKTaskQueue queue);

        void onError(BRTMSDKTaskQueue queue, BRTMError error);
    }

    public interface LPTaskItemListener {
        void onResult(TaskItem<?> item, Object result);
    }

    public enum TaskQueueState { Initial, Running, Finished, Error }

    private final LPTaskQueueListener listener;
    private final List<TaskItem<?>> items = new ArrayList<>();
    private TaskQueueState state = TaskQueueState.Initial;
    /**
     * -1 means no item started yet; runNext increments before reading.
     */
    private int index = -1;

    public BRTMSDKTaskQueue(LPTaskQueueListener listener) {
        this.listener = listener;
    }

    public synchronized BRTMSDKTaskQueue addTaskItem(TaskItem<?> item) {
        // The back-reference lets setResult and setError reach this queue; without it they do
        // nothing.
        item.queue = this;
        items.add(item);
        return this;
    }

    public synchronized TaskQueueState getState() {
        return state;
    }

    /** Runs the items from the first; ignored while running. */
    public void start() {
        synchronized (this) {
            if (state == TaskQueueState.Running) return;
            state = TaskQueueState.Running;
            // Starting again after Finished or Error runs every item from the first; runNext(null,
            // null) moves to index 0.
            index = -1;
        }
        runNext(null, null);
    }

    /** Cancels the running item; the queue goes back to Initial. */
    public void stop() {
        TaskItem<?> item;
        synchronized (this) {
            if (state != TaskQueueState.Running) return;
            item = current();
            // State is reset before onCancel, so anything the cancelled item reports afterwards
            // fails the Running check.
            state = TaskQueueState.Initial;
            index = -1;
        }
        if (item != null) item.onCancel();
    }

    private TaskItem<?> current() {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    // Listeners and items are called outside the lock, so a blocking item cannot dead-lock the queue.
    private void runNext(TaskItem<?> done, Object result) {
        TaskItem<?> next;
        synchronized (this) {
            // A null done means start; otherwise only the current item may advance, so a second
            // setResult from the same item is ignored.
            if (state != TaskQueueState.Running || (done != null && done != current())) return;
            index++;
            next = current();
            // An empty queue finishes at once: index 0 has no item, so onComplete fires straight
            // from start.
            if (next == null) state = TaskQueueState.Finished;
        }
        // The item's own listener hears its result before the next item runs or onComplete fires.
        if (done != null && done.listener != null) done.listener.onResult(done, result);
        if (next != null) {
            next.run();
        } else if (listener != null) {
            listener.onComplete(this);
        }
    }

    private void fail(TaskItem<?> item, BRTMError error) {
        synchronized (this) {
            if (state != TaskQueueState.Running || item != current()) return;
            state = TaskQueueState.Error;
        }
        if (listener != null) listener.onError(this, error);
    }

    public abstract static class TaskItem<T> {
        private final LPTaskItemListener listener;
        private BRTMSDKTaskQueue queue;

        public TaskItem(LPTaskItemListener listener) {
            this.listener = listener;
        }

        public abstract String getTaskName();

        public abstract void run();

        public void onCancel() {
        }

        public void setResult(T result) {
            if (queue != null) queue.runNext(this, result);
        }

        public void setError(BRTMError error) {
            if (queue != null) queue.fail(this, error);
        }
    }
}
