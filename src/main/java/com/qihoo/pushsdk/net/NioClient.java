package com.qihoo.pushsdk.net;

import com.qihoo.pushsdk.task.ScheduledTask;
import com.qihoo.pushsdk.task.TaskScheduler;
import com.qihoo.pushsdk.connection.ConnectionListener;
import com.qihoo.pushsdk.codec.MessageDecoder;
import com.qihoo.pushsdk.message.MessageManager;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.utils.AppContext;
import com.qihoo.pushsdk.utils.LogUtils;
import com.qihoo.qdas.QDasManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A non-blocking client based on Java NIO selectors.
 */
public class NioClient implements TaskScheduler, Runnable {

    private static final String TAG = NioClient.class.getSimpleName();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private Future future;

    private SocketChannel channel;

    private Selector selector;

    // Read buffer to hold bytes from sockets
    private ByteBuffer readBuffer = ByteBuffer.allocate(1048576);

    // Queue of pending change requests
    private final List pendingChanges = new LinkedList();

    // Queue of messages to send, per each channel
    private Map channelMessages = new HashMap();

    // Tasks waiting for their timeout
    private static Comparator expiryComparator = new ExpiryComparator();
    /**
     * All ordering goes through ExpiryComparator, which the queue is given.
     */
    private final PriorityQueue timedTasks = new PriorityQueue(11, expiryComparator);

    private ConnectionListener listener;
    private MessageDecoder decoder;

    public NioClient(ConnectionListener listener, MessageDecoder decoder) {
        this.listener = listener;
        this.decoder = decoder;

    }

    /**
     * Opens a non-blocking connection and starts the selector thread.
     */
    public synchronized void connect(final SocketAddress address) {
        if (selector == null) {
            try {
                selector = Selector.open();
            } catch (IOException e) {
                // Selector.open failure escapes as the original IOException, undeclared, to the
                // caller of connect.
                throw NioClient.<RuntimeException>sneakyThrow(e);
            }
        }

        try {
            // A failed open releases the selector and channel and reports a disconnect before
            // returning, so no selector thread is started for it.
            openChannel(address);
        } catch (Exception ex) {
            closeResources();
            if (listener != null) {
                listener.onDisconnected();
            }
            QDasManager.onError(AppContext.getContext(),ex,"error_qihoo");
            return;
        }

        // A running selector loop takes the new channel from the pending changes; a loop is started
        // only when none runs, so at most one selector loop is live per client.
        if (future == null || future.isDone()) {
            future = executor.submit(this);
        } else {
            selector.wakeup();
        }

        if (future == null) {
            LogUtils.d(TAG, "start but mFuture == null!! ! ");
        }

        MessageManager.getInstance().start();
    }

    public synchronized void stop() {
        listener = null;
        if (future != null) {
            future.cancel(true);//将尝试去终止任务的线程。
            future = null;
        }
    }

    private void openChannel(SocketAddress address) throws IOException {
        // Connection taking place, don't try again
        if (channel != null && channel.isConnectionPending()) {
            return;
        }

        if (channel != null && channel.isOpen()) {
            channel.close();
        }

        channel = SocketChannel.open();
        channel.configureBlocking(false);
        // initiate connection without blocking!
        channel.connect(address);

        // Registration is queued rather than done here because the selector thread applies pending
        // changes before each select.
        synchronized (pendingChanges) {
            // type 1: register the channel with the selector
            pendingChanges.add(new ChannelRequest(channel, 1, SelectionKey.OP_CONNECT));
        }
    }

    private void finishConnect(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        try {
            boolean connected = socketChannel.finishConnect();
            if (listener != null) {
                if (connected) {
                    listener.onConnected(socketChannel);
                } else {
                    listener.onDisconnected();
                }
            }
        } catch (IOException e) {
            // On a connect failure the key is cancelled so the selector stops reporting it.
            key.cancel();
            if (listener != null) {
                listener.onDisconnected();
            }
            QDasManager.onError(AppContext.getContext(),e,"error_qihoo");
            return;
        }
        // After a successful connect the key waits for writability so queued messages can be
        // flushed.
        key.interestOps(SelectionKey.OP_WRITE);
    }

    public void queueMessage(SocketChannel channel, PushMessage message) {
        // Messages queued before connect has opened a selector are dropped. The selector is read
        // once, as closeResources may null the field meanwhile.
        Selector s = selector;
        if (s == null) {
            return;
        }
        // The lock on pendingChanges is taken before channelMessages; other paths that need both
        // must use the same order.
        synchronized (pendingChanges) {
            // Indicate we want the interest ops set changed (type 2)
            pendingChanges.add(new ChannelRequest(channel, 2, SelectionKey.OP_WRITE));

            // Queue the data for transmission
            synchronized (channelMessages) {
                List queue = (List) channelMessages.get(channel);
                if (queue == null) {
                    queue = new ArrayList();
                    channelMessages.put(channel, queue);
                }
                queue.add(message);
            }
        }
        // Finally, wake up our selecting thread so it can make the required changes
        s.wakeup();
    }

    @Override
    public void run() {
        try {
            while (true) {

                // Process any pending changes
                synchronized (pendingChanges) {

                    // Changes are applied in the order they were queued, then the whole list is
                    // cleared under the same lock.
                    for (ChannelRequest change : (List<ChannelRequest>) pendingChanges) {
                        switch (change.type) {
                            case 2: {
                                SelectionKey key = change.channel.keyFor(selector);
                                if (key != null) {
                                    key.interestOps(change.ops);
                                }
                                change.channel.register(selector, change.ops);
                                break;
                            }
                            case 1: {
                                change.channel.register(selector, change.ops);
                                break;
                            }
                        }
                    }
                    pendingChanges.clear();
                }

                // Terminate thread non-gracefully.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                if (selector == null) {
                    break;
                }

                // Wait for an event from a registered channel
                final int selected = selector.select(1000);

                // Expire messages whose timeout has reached
                expireTasks();

                if (selected == 0) {
                    continue;
                }

                // Iterate over the keys
                final Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                while (selectedKeys.hasNext()) {
                    final SelectionKey key = selectedKeys.next();
                    // Selected keys must be removed by hand; otherwise the same key would be
                    // handled again on the next select.
                    selectedKeys.remove();

                    if (!key.isValid()) {
                        continue;
                    }

                    // Check what event is available and deal with it
                    // A closed connection ends the loop, which reports the disconnect.
                    if (key.isConnectable()) {
                        finishConnect(key);
                    } else if (key.isReadable()) {
                        if (!onReadable(key)) {
                            return;
                        }
                    } else if (key.isWritable()) {
                        if (!onWritable(key)) {
                            return;
                        }
                    }
                }
            }
        } catch (ClosedChannelException e) {
            QDasManager.onError(AppContext.getContext(),e,"error_qihoo");
        } catch (InterruptedIOException ex) {
            QDasManager.onError(AppContext.getContext(),ex,"error_qihoo");
            Thread.currentThread().interrupt();
        } catch (IOException ex) {
            QDasManager.onError(AppContext.getContext(),ex,"error_qihoo");
        } finally{
            // The finally block runs on every exit from the loop, so timed tasks are dropped and
            // the channel and selector closed whatever the cause.
            clearQueue();
            closeResources();
            // A null listener here means stop was called, so no disconnect is reported.
            if (listener != null) {
                listener.onDisconnected();
            } else {
                LogUtils.d(TAG, "run finally and is stop");
            }
        }
    }

    private void clearQueue() {
        synchronized (timedTasks) {
            timedTasks.clear();
        }
    }

    /** False when the connection has closed. */
    private boolean onReadable(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        int numRead;
        int totalRead = 0;
        // The single shared buffer is reused for every read; only the selector thread may touch
        // it.
        readBuffer.clear();
        try {
            do {
                numRead = socketChannel.read(readBuffer);
                // Only bytes read are counted, not the final -1 at end of stream.
                if (numRead > 0) {
                    totalRead += numRead;
                }
            } while (numRead != 0 && numRead != -1);
        } catch (IOException e) {
            key.cancel();
            socketChannel.close();
            QDasManager.onError(AppContext.getContext(),e,"error_qihoo");
            return false;
        }

        if (numRead == -1) {
            // Remote entity shut the socket down cleanly. What it sent before is handled first,
            // then the socket is closed from our side too.
            if (totalRead > 0) {
                this.dispatchData(readBuffer, totalRead);
            }
            key.channel().close();
            key.cancel();
            return false;
        } else if (totalRead > 0) {
            // Handle the response
            this.dispatchData(readBuffer, totalRead);
        }
        return true;
    }

    /**
     * The decoder receives the buffer in its post-read position together with the running total.
     */
    private void dispatchData(ByteBuffer buffer, int totalRead) {
        List messages = decoder.parse(buffer, totalRead);
        if (listener != null) {
            listener.onMessages(messages);
        }
    }

    /** False when the connection has closed. */
    private boolean onWritable(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        synchronized (channelMessages) {
            List queue = (List) channelMessages.get(socketChannel);

            // Write until there's not more data ...
            while (queue != null && !queue.isEmpty()) {
                PushMessage message = (PushMessage) queue.get(0);
                ByteBuffer buffer = message.toBuffer();
                try {
                    socketChannel.write(buffer);
                } catch (IOException e) {
                    key.cancel();
                    if (socketChannel != null) {
                        socketChannel.close();
                    }
                    QDasManager.onError(AppContext.getContext(),e,"error_qihoo");
                    if (listener != null) {
                        listener.onMessageSent(message, false);
                    }
                    return false;
                }
                // A partial write leaves the message at the head of the queue, so the next
                // writable event continues with it.
                if (buffer.remaining() > 0) {
                    // ... or the socket's buffer fills up
                    break;
                }
                if (listener != null) {
                    listener.onMessageSent(message, true);// send ok
                }
                queue.remove(0);
            }

            // Write interest is dropped only when nothing is left for this channel, and the key
            // then waits for reads.
            if (queue == null || queue.isEmpty()) {
                // We wrote away all data, so we're no longer interested in writing on this socket.
                key.interestOps(SelectionKey.OP_READ);
            }
        }
        return true;
    }

    /**
     * Each step nulls its field after closing, so a later call skips what is already released.
     */
    private synchronized void closeResources() {
        try {
            if (channel != null) {
                channel.close();
                channel = null;
            }
            if (selector != null && selector.isOpen()) {
                selector.close();
                selector = null;
            }
            synchronized (pendingChanges) {
                pendingChanges.clear();
            }

            // The decoder is reset so bytes left over from the old connection are not joined to
            // the next one.
            decoder.reset();

        } catch (Exception e) {
            QDasManager.onError(AppContext.getContext(),e,"error_qihoo");
        }
    }

    private void expireTasks() {
        synchronized (timedTasks) {
            long currentTime = System.currentTimeMillis();
            Iterator it = timedTasks.iterator();

            while (it.hasNext()) {
                ScheduledTask task = (ScheduledTask) it.next();
                // Tasks are checked one by one through the iterator; a task is removed only once
                // its expiry time has passed.
                if (task.expiryTime < currentTime) {
                    // Notify listener of expired message
                    if (task.listener != null && !task.done) {
                        task.listener.onTimeout(task.taskId, true);
                        task.done = true;
                    }

                    it.remove();
                }
            }
        }
    }

    @Override
    public void schedule(ScheduledTask task) {
        synchronized (timedTasks) {
            // Expiry is an absolute wall-clock time; for example a delay of 5000 ms scheduled at t
            // gives an expiry of t + 5000.
            task.expiryTime = System.currentTimeMillis() + task.delay;
            timedTasks.add(task);
        }
    }

    @Override
    public void cancelTask(String taskId) {
        synchronized (timedTasks) {
            Iterator it = timedTasks.iterator();
            while (it.hasNext()) {
                ScheduledTask task = (ScheduledTask) it.next();
                // Every task with a matching id is removed, not only the first one; a null taskId
                // on a queued task would throw here.
                if (task.taskId.equals(taskId)) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void scheduleMessage(PushMessage message) {
        this.schedule(ScheduledTask.create(message));
    }

    @Override
    public void cancelAll() {
        synchronized (timedTasks) {
            timedTasks.clear();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception is thrown as-is while
        // callers need not declare it.
        throw (T) thrown;
    }

    /**
     * Compares the expiry date of two timed tasks.
     */
    private static final class ExpiryComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            // Both arguments are cast to ScheduledTask, so only ScheduledTask instances may be
            // placed in timedTasks.
            return compareExpiry((ScheduledTask) arg0, (ScheduledTask) arg1);
        }

        public int compareExpiry(final ScheduledTask arg0, final ScheduledTask arg1) {
            // The earlier expiry comes first; equal expiry times compare as 0.
            return Long.compare(arg0.expiryTime, arg1.expiryTime);
        }
    }
}
