/*
 * Stands in for the native PJSIP stack (org.pjsip.pjsua.pjsua, a JNI library that is not served).
 * A plain stand-in: accounts and calls are kept in memory, no audio and no network. An account
 * registers when it has a registrar URI, a user name and a password; a call needs a registered
 * account, a callee and a codec; the far end hangs up after talkTimeMs and the ended call is
 * reported to the Callback given to init.
 */
package org.pjsip.pjsua;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class pjsua {

    /** Receives the state change of a call; the stack calls it once the far end hangs up. */
    public interface Callback {
        void on_call_state(int callId);
    }

    /** A call's state, as call_get_info hands it out. */
    public static class CallInfo {
        public int id;
        public int accId;
        public String remote;
        public String codec;
        public Map<String, String> headers;
        public long start;
        public volatile long end;   // 0 while the call is up
    }

    private static class Account {
        String regUri, user, password;
        int status;
    }

    /** How long the far end talks before it hangs up (ms); tests may shorten it. */
    public static long talkTimeMs = 2000;

    private static final Map<Integer, Account> accounts = new HashMap<>();
    private static final Map<Integer, CallInfo> calls = new LinkedHashMap<>();
    private static int nextAccId = 0;
    private static int nextCallId = 0;
    private static String userAgent = "";
    private static String[] codecs = new String[0];
    private static int ptime = 20;
    private static Callback callback;
    private static Timer farEnd;

    /** Sets (or updates) the stack's settings and its callback. */
    public static synchronized int init(String agent, String[] codecList, int packetTime, Callback cb) {
        userAgent = agent == null ? "" : agent;
        codecs = codecList == null ? new String[0] : codecList;
        ptime = packetTime > 0 ? packetTime : 20;
        callback = cb;
        if (farEnd == null) {
            farEnd = new Timer("pjsua-far-end", true);
        }
        return 0;
    }

    /** Drops every account and call without reporting them. */
    public static synchronized void destroy() {
        if (farEnd != null) {
            farEnd.cancel();
            farEnd = null;
        }
        accounts.clear();
        calls.clear();
        callback = null;
    }

    /** Adds an account and, when register is set, registers it; returns the account id or -1. */
    public static synchronized int acc_add(String accUri, String regUri, String user, String password, boolean register) {
        if (accUri == null || !accUri.contains("sip:")) {
            return -1;
        }
        Account acc = new Account();
        acc.regUri = regUri;
        acc.user = user;
        acc.password = password;
        acc.status = registerStatus(acc, register);
        accounts.put(nextAccId, acc);
        return nextAccId++;
    }

    private static int registerStatus(Account acc, boolean register) {
        if (!register || isEmpty(acc.regUri)) {
            return 0;       // no REGISTER sent
        }
        if (!acc.regUri.startsWith("sip:") && !acc.regUri.startsWith("sips:")) {
            return 408;     // nothing answers
        }
        if (isEmpty(acc.user) || isEmpty(acc.password)) {
            return 401;     // the registrar wants credentials we lack
        }
        return 200;
    }

    public static synchronized int acc_del(int accId) {
        return accounts.remove(accId) == null ? -1 : 0;
    }

    /** renew: send REGISTER again from the account's inputs; otherwise unregister. */
    public static synchronized int acc_set_registration(int accId, boolean renew) {
        Account acc = accounts.get(accId);
        if (acc == null) {
            return -1;
        }
        acc.status = registerStatus(acc, renew);
        return 0;
    }

    /** Last registration status code (200 registered, 0 none sent), -1 for no such account. */
    public static synchronized int acc_get_status(int accId) {
        Account acc = accounts.get(accId);
        return acc == null ? -1 : acc.status;
    }

    public static synchronized String acc_get_status_text(int accId) {
        switch (acc_get_status(accId)) {
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 408: return "Request Timeout";
            case 0: return "Not registered";
            default: return "No account";
        }
    }

    /** Calls dst ("sip:user@host") through a registered account; returns the call id or -1. */
    public static synchronized int call_make_call(int accId, String dst, Map<String, String> headers) {
        if (acc_get_status(accId) != 200 || codecs.length == 0 || dst == null
                || dst.replaceFirst("^sips?:", "").split("@")[0].trim().isEmpty()) {
            return -1;
        }
        CallInfo call = new CallInfo();
        call.id = nextCallId++;
        call.accId = accId;
        call.remote = dst;
        call.codec = codecs[0] + "/" + ptime;
        call.headers = new HashMap<>();
        if (headers != null) {
            call.headers.putAll(headers);
        }
        call.headers.put("User-Agent", userAgent);
        call.start = System.currentTimeMillis();
        calls.put(call.id, call);
        final int callId = call.id;
        farEnd.schedule(new TimerTask() {
            @Override
            public void run() {
                hangupByFarEnd(callId);
            }
        }, talkTimeMs);
        return callId;
    }

    private static void hangupByFarEnd(int callId) {
        Callback cb;
        synchronized (pjsua.class) {
            CallInfo call = calls.get(callId);
            if (call == null) {
                return;
            }
            call.end = Math.max(System.currentTimeMillis(), call.start + 1);
            cb = callback;
        }
        if (cb != null) {
            cb.on_call_state(callId);
        }
        synchronized (pjsua.class) {
            calls.remove(callId);   // the slot is freed after the report
        }
    }

    /** Number of calls that are up. */
    public static synchronized int call_get_count() {
        int count = 0;
        for (CallInfo call : calls.values()) {
            if (call.end == 0) {
                count++;
            }
        }
        return count;
    }

    public static synchronized int[] enum_calls() {
        int[] ids = new int[calls.size()];
        int i = 0;
        for (int id : calls.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    /** The call's state, or null when the stack has no such call. */
    public static synchronized CallInfo call_get_info(int callId) {
        return calls.get(callId);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
