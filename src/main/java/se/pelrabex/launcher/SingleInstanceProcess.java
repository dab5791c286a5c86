package se.pelrabex.launcher;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Lets only one process per localPath run. The process that gets the lock on .app-lock becomes the
 * server and polls a shared memory-mapped file. Later processes write one message into that file
 * and get false.
 */
public class SingleInstanceProcess {

    private static final Logger LOG
            = Logger.getLogger(SingleInstanceProcess.class.getName());
    private static final String COMMUNICATION_FILE = ".intraprocess";
    private static final String REQUEST_FOCUS = "platform.request.focus";
    private static final String AUTHENTICATED_RESPONSE = "platform.response.authenticated";
    /**
     * Both sides use the same options, and CREATE on both lets whichever side opens first create
     * the communication file.
     */
    private static final EnumSet<StandardOpenOption> SERVER_OPTIONS
            = EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    private static final EnumSet<StandardOpenOption> CLIENT_OPTIONS
            = EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);

    /**
     * This will serve as a locking mechanism for the application. If a later
     * instance of the app is started it will pass its authentication token (if
     * any) to the running instance, and the windows of the running instance
     * are brought to the foreground.
     *
     * It will use a named file lock in the localPath.
     *
     * The first application to lock the file will be the server and will
     * register a listener on another file for other apps to ask the server
     * for things like "Make window in foreground"
     *
     * @return true if this is the first instance or the check failed,
     * otherwise false.
     */
    public static boolean isSingleAndBringToFront(
            Path localPath, boolean isGUI, String token, CompletableFuture<String> tokenFuture) {
        try {
            // Check if the file is locked
            File file = new File(localPath.toFile(), ".app-lock");
            // This file is never closed on the lock-holder's path before shutdown, because closing
            // its channel would release the lock.
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            // tryLock returns null without blocking when another process holds the lock. Any
            // exception goes to the catch below and reports true.
            FileLock fileLock = randomAccessFile.getChannel().tryLock();
            if (fileLock != null) {
                // We are the first
                Runtime.getRuntime().addShutdownHook(new Thread(
                        () -> {
                            // Release the lock before closing and deleting, so the file is
                            // unlocked when it is removed.
                            try {
                                fileLock.release();
                                randomAccessFile.close();
                                file.delete();
                            } catch (Exception ignore) {
                                LOG.log(Level.WARNING, "Failed to remove file", ignore);
                            }
                        }));
                // Only the lock holder starts a listener, so exactly one process reads messages.
                openServerChannel(localPath, isGUI, tokenFuture);
                return true;
            }
            randomAccessFile.close();
        } catch (Exception ex) {
            String error = "Failed to check if other instances are running";
            // Cancel so nothing waits forever on a token that will never arrive. The method still
            // returns true so this process carries on as the first one.
            if (!tokenFuture.isDone()) {
                tokenFuture.cancel(true);
            }
            LOG.log(Level.SEVERE, error, ex);
            return true;
        }
        // The token follows the prefix with no separator; the server strips the prefix by its
        // length.
        if (token != null && !token.isEmpty()) {
            // Send the auth token to the first instance
            callServer(localPath, AUTHENTICATED_RESPONSE + token);
        } else {
            // Send to front to the first instance
            callServer(localPath, REQUEST_FOCUS);
        }
        return false;
    }

    private static void openServerChannel(Path localPath, boolean isGUI, CompletableFuture<String> tokenFuture) {
        // A daemon, so the listener does not keep the JVM alive once the process is done.
        Thread listener = new Thread(() -> {
            File f = new File(localPath.toFile(), COMMUNICATION_FILE);

            CharBuffer messageBuffer = null;
            // Create file
            try {
                FileChannel channel = FileChannel.open(f.toPath(), SERVER_OPTIONS);
                // 4096 bytes gives 2048 chars, including the NUL terminator. The mapping stays
                // usable after the channel is closed.
                MappedByteBuffer buffer
                        = channel.map(FileChannel.MapMode.READ_WRITE, 0, 1024 * 4);
                messageBuffer = buffer.asCharBuffer();
                channel.close();
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Failed to open communication file", ex);
                return;
            }

            // Read messages
            int consecutiveExceptions = 10;
            boolean running = true;
            while (running) {
                try {
                    StringBuilder message = new StringBuilder();

                    // A zero first char means the slot is empty.
                    while (messageBuffer.get(0) == 0) {
                        // Sleep 200 ms and try again
                        Thread.sleep(200);
                    }
                    // There is a message, read all the way to terminating value
                    char c;
                    // Relative reads start at position 0, which clear() restores after each
                    // message. Reading stops at the client's NUL terminator.
                    while ((c = messageBuffer.get()) != 0) {
                        message.append(c);
                    }

                    // Only char 0 is zeroed. Leftover chars from a longer earlier message sit past
                    // the new message's terminator and are never read.
                    messageBuffer.clear();
                    // Let clients know that we aren't processing messages anymore
                    messageBuffer.put(0, Character.MIN_VALUE);

                    if (message.toString().equals(REQUEST_FOCUS)) {
                        LOG.info("To foreground listener got message: " + message);
                        requestFocusOfWindow(isGUI);
                    } else if (message.toString().startsWith(AUTHENTICATED_RESPONSE)) {
                        // complete() has no effect once the future is done, so only the first
                        // token received is kept.
                        tokenFuture.complete(message.substring(AUTHENTICATED_RESPONSE.length(), message.length()));
                        requestFocusOfWindow(isGUI);
                    }

                    // Any success resets the failure budget.
                    consecutiveExceptions = 10;
                } catch (Exception ex) {
                    // The counter starts at 10, so the listener stops on the eleventh exception in
                    // a row.
                    if (--consecutiveExceptions < 0) {
                        // We'll allow 10 consecutive exceptions 
                        // every 200 ms because if the process
                        // still is running we have worse problems
                        // than locking but we won't accept repeated
                        // errors. We might be locking other instances out.
                        running = false;
                        if (!tokenFuture.isDone()) {
                            tokenFuture.cancel(true);
                        }
                        Logger.getLogger(SingleInstanceProcess.class.getName()).log(
                                Level.WARNING,
                                "Closing 'to foreground' message listener", ex);
                    }
                }
            }
        });
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Writes content plus a NUL at position 0 and returns at once, without waiting for the server
     * to read it. Content longer than 2047 chars makes put throw BufferOverflowException.
     */
    private static void callServer(Path localPath, String content) {
        File f = new File(localPath.toFile(), COMMUNICATION_FILE);
        // Open file
        try {
            FileChannel channel = FileChannel.open(f.toPath(), CLIENT_OPTIONS);
            MappedByteBuffer buffer
                    = channel.map(FileChannel.MapMode.READ_WRITE, 0, 1024 * 4);
            CharBuffer messageBuffer = buffer.asCharBuffer();
            channel.close();

            // Attempt to send message
            char[] message = (content + '\0').toCharArray();

            messageBuffer.put(message);

        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to call server", ex);
        }
    }

    /**
     * Does nothing when the process has no GUI.
     */
    private static void requestFocusOfWindow(boolean isGUI) {
        if (isGUI) {
            // Windows are touched on the event thread only.
            SwingUtilities.invokeLater(() -> Arrays.stream(Window.getWindows()).forEach((win) -> {
                if (win.isDisplayable()) {
                    if (win instanceof JFrame) {
                        // Clears only the iconified bit, so a maximized frame stays maximized.
                        int e = ((JFrame) win).getExtendedState() & ~JFrame.ICONIFIED;
                        ((JFrame) win).setExtendedState(e);
                    }
                    // isLinux() returns false, so only the else branch runs at present.
                    if (isLinux() && win.isAlwaysOnTopSupported()) {
                        win.setAlwaysOnTop(true);
                        win.toFront();
                        win.setAlwaysOnTop(false);
                    } else {
                        win.toFront();
                    }
                    win.requestFocus();
                }
            }
            ));
        }
    }

    private static boolean isLinux() {
        // TODO prio:low - fix this by identifying if the platform doesn't handle
        // to front out of the box
        return false;
    }
}
