/*
 * Installs one dispatching Printer as the main looper's message logger and forwards each logged
 * line to every registered printer in registration order. Registering installs the dispatcher;
 * removing the last printer clears the looper's logger.
 */
package com.qualafen.crashreporter.core.block;

import android.os.Looper;
import android.util.Printer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shares the main looper's message logging among several printers.
 */
final class LooperPrinterManager {

    private static final LooperPrinterManager sInstance = new LooperPrinterManager();

    /**
     * Copy-on-write lets the dispatcher iterate on the main thread while registration changes the
     * list, without taking a lock there.
     */
    private final CopyOnWriteArrayList<Printer> mPrinters = new CopyOnWriteArrayList<>();

    private final Printer mDispatcher = new Printer() {
        @Override
        public void println(String x) {
            for (Printer printer : mPrinters) {
                printer.println(x);
            }
        }
    };

    static LooperPrinterManager getInstance() {
        return sInstance;
    }

    private LooperPrinterManager() {
    }

    synchronized void registerPrinter(Printer printer) {
        // Null and repeat registrations are ignored, so a printer never receives the same line
        // twice.
        if (printer == null || mPrinters.contains(printer)) return;
        mPrinters.add(printer);
        // Set on every registration, which also puts the dispatcher back if another logger had
        // replaced it.
        Looper.getMainLooper().setMessageLogging(mDispatcher);
    }

    synchronized void unregisterPrinter(Printer printer) {
        mPrinters.remove(printer);
        if (mPrinters.isEmpty()) {
            Looper.getMainLooper().setMessageLogging(null);
        }
    }
}
