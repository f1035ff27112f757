/*
 * Walks the cause chains of exceptions thrown by SMB calls to tell interruptions and transport
 * failures apart from other errors. jcifs exceptions are followed through getRootCause and all
 * others through getCause. Callers can turn an interruption back into an InterruptedException or
 * get a message suited to the user.
 */
package com.belbeno.razor.collector.common;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

import jcifs.smb.SmbException;
import jcifs.util.transport.TransportException;

public final class SmbUtils {

    private SmbUtils() {
    }

    /**
     * Checks for an exception caused by a root interruption,
     * throwing a new {@code InterruptedException} if found.
     * @throws InterruptedException if the exception was caused by a root interruption
     */
    public static void checkCausedByInterruptedException(Exception e) throws InterruptedException {
        // Throws a new InterruptedException rather than the one that was found, so the original
        // chain is not attached.
        if (isCausedByInterruptedException(e)) {
            throw new InterruptedException("Datasource interrupted during execution.");
        }
    }

    public static boolean isCausedByInterruptedException(Exception e) {
        Throwable current = e;
        // The walk stops at the first InterruptedException, InterruptedIOException or
        // ClosedByInterruptException, or at the end of the chain.
        while (current != null) {
            if (current instanceof InterruptedException || current instanceof InterruptedIOException ||
                    current instanceof ClosedByInterruptException) {
                return true;
            }
            if (current instanceof SmbException) {
                current = ((SmbException) current).getRootCause();
            } else if (current instanceof TransportException) {
                current = ((TransportException)current).getRootCause();
            } else {
                current = current.getCause();
            }
        }
        return false;
    }

    /**
     * Here TransportException is itself what the walk looks for, so only SmbException needs its
     * root cause followed.
     */
    public static boolean isCausedByTransportException(Exception e) {
        Throwable current = e;
        while (current != null ) {
            if (current instanceof TransportException) {
                return true;
            }
            if (current instanceof SmbException) {
                current = ((SmbException) current).getRootCause();
            } else {
                current = current.getCause();
            }
        }
        return false;
    }

    public static String getSmbExceptionMessage(Exception e) {
        // A transport-caused SmbException gets a fixed connection message; any other exception
        // returns its own message, which may be null.
        if (e instanceof SmbException && isCausedByTransportException(e)) {
            return "Error connecting to remote file share";
        } else {
            return e.getMessage();
        }
    }
}
