/*
 * Wraps java.util.logging in a small Logger whose error, warn, info and debug methods log at
 * SEVERE, WARNING, INFO and FINE. init builds one shared FileHandler, and each later getLogger
 * call attaches it to the named java.util.logging logger. Before init has run, loggers use only
 * the default handlers. Classes keep their logger in a static field, so only classes initialized
 * after init write to the file.
 */
package com.belbeno.razor.collector.bootstrap.impl;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

/**
 * Simple wrapper for the java logging framework exposing the usual set of
 * standard levels
 *
 */
public final class JavaLogHelper
{

    private static JavaLogHelper instance;

    private final FileHandler fileHandler;

    /**
     * true makes the handler append to existing files. limit is the byte size per file, and count
     * is the number of rotating files. A second init replaces the instance, and loggers obtained
     * earlier keep the old handler.
     */
    public static void init(String pattern, int limit, int count) throws IOException
    {
        FileHandler fileHandler = new FileHandler(pattern, limit, count, true);
        fileHandler.setFormatter(new SimpleFormatter());
        fileHandler.setEncoding("UTF-8");
        instance = new JavaLogHelper(fileHandler);
    }

    public static Logger getLogger(String name)
    {
        if (instance == null) // This is a backup in case it isn't initialized explicitly
        {
            return new Logger(java.util.logging.Logger.getLogger(name));
        }
        else
        {
            return instance.getLoggerImpl(name);
        }
    }

    public static Logger getLogger(Class<?> logClass)
    {
        return getLogger(logClass.getName());
    }

    private Logger getLoggerImpl(String name)
    {
        java.util.logging.Logger delegate = java.util.logging.Logger.getLogger(name);
        // java.util.logging returns one logger object per name, and the shared handler is added to
        // that object.
        delegate.addHandler(fileHandler);
        return new Logger(delegate);
    }

    private JavaLogHelper(FileHandler fileHandler)
    {
        this.fileHandler = fileHandler;
    }

    public static class Logger {
        private final java.util.logging.Logger delegate;

        public Logger(java.util.logging.Logger delegate)
        {
            this.delegate = delegate;
        }

        public void error(String message)
        {
            delegate.log(Level.SEVERE, message);
        }

        public void error(String message, Throwable thrown)
        {
            delegate.log(Level.SEVERE, message, thrown);
        }

        public void warn(String message)
        {
            delegate.log(Level.WARNING, message);
        }

        public void warn(String message, Throwable thrown)
        {
            delegate.log(Level.WARNING, message, thrown);
        }

        public void info(String message)
        {
            delegate.log(Level.INFO, message);
        }

        public void info(String message, Throwable thrown)
        {
            delegate.log(Level.INFO, message, thrown);
        }

        /**
         * FINE is below java.util.logging's default INFO level, so these messages appear only if
         * the logging configuration lowers the level.
         */
        public void debug(String message)
        {
            delegate.log(Level.FINE, message);
        }

        public void debug(String message, Throwable thrown)
        {
            delegate.log(Level.FINE, message, thrown);
        }
    }
}
