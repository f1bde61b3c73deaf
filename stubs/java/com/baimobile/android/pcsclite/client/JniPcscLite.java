/*
 * Stand-in for the vendor's PC/SC client (not served by any registry). It answers the PC/SC calls
 * for the virtual readers of stubs.card.VirtualCard: a wired reader is always listed, a Bluetooth
 * reader only while BtReader holds a link to it.
 */
package com.baimobile.android.pcsclite.client;

import com.baimobile.android.pcsc.type.BYTE_ARRAY;
import com.baimobile.android.pcsc.type.LPDWORD;
import com.baimobile.android.pcsc.type.SCARD_READERSTATE;

import stubs.card.VirtualCard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class JniPcscLite {
    public static final int SCARD_S_SUCCESS = 0;
    public static final int SCARD_E_INVALID_HANDLE = 0x80100003;
    public static final int SCARD_E_UNKNOWN_READER = 0x80100009;
    public static final int SCARD_E_NO_SERVICE = 0x8010001D;
    public static final int SCARD_E_NO_READERS_AVAILABLE = 0x8010002E;
    public static final int SCARD_STATE_CHANGED = 0x2;
    public static final int SCARD_STATE_EMPTY = 0x10;
    public static final int SCARD_STATE_PRESENT = 0x20;

    private static int sNextContext = 1;

    protected volatile boolean mBound = false;
    private final Set<Integer> mContexts = new HashSet<Integer>();

    public synchronized int SCardEstablishContext(int scope, LPDWORD phContext) {
        if (!mBound) {
            return SCARD_E_NO_SERVICE;
        }
        int context;
        synchronized (JniPcscLite.class) {
            context = sNextContext++;
        }
        mContexts.add(context);
        phContext.dwValue = context;
        return SCARD_S_SUCCESS;
    }

    public synchronized int SCardReleaseContext(int hContext) {
        return mContexts.remove(hContext) ? SCARD_S_SUCCESS : SCARD_E_INVALID_HANDLE;
    }

    /** Fills mszReaders with the reader names, each NUL-terminated, and a final NUL. */
    public synchronized int SCardListReaders(int hContext, BYTE_ARRAY mszReaders, String mszGroups) {
        if (!mContexts.contains(hContext)) {
            return SCARD_E_INVALID_HANDLE;
        }
        String reader = VirtualCard.visibleReader();
        if (reader == null) {
            return SCARD_E_NO_READERS_AVAILABLE;
        }
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        byte[] name = reader.getBytes(StandardCharsets.US_ASCII);
        names.write(name, 0, name.length);
        names.write(0);
        names.write(0);
        mszReaders.bytes = names.toByteArray();
        return SCARD_S_SUCCESS;
    }

    /**
     * dwTimeout is ignored, so this returns at once with the current state. Under the PC/SC API,
     * SCardGetStatusChange waits up to dwTimeout for a state change and reports SCARD_E_TIMEOUT if
     * none comes.
     */
    public synchronized int SCardGetStatusChange(int hContext, int dwTimeout, SCARD_READERSTATE[] readerStates) {
        if (!mContexts.contains(hContext)) {
            return SCARD_E_INVALID_HANDLE;
        }
        String reader = VirtualCard.visibleReader();
        for (SCARD_READERSTATE state : readerStates) {
            if (!state.szReader.equals(reader)) {
                return SCARD_E_UNKNOWN_READER;
            }
            int now = VirtualCard.isInserted() ? SCARD_STATE_PRESENT : SCARD_STATE_EMPTY;
            state.dwEventState = (now != state.dwCurrentState) ? now | SCARD_STATE_CHANGED : now;
        }
        return SCARD_S_SUCCESS;
    }
}
