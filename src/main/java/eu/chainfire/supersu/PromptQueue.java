package eu.chainfire.supersu;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * Root requests waiting for the user's answer, in arrival order. One prompt shows at a time.
 */
public class PromptQueue {
    private static class Request {
        String appName, pkgName, command;
        int fromUid, toUid;
    }

    private static final LinkedHashMap<Integer, Request> requests = new LinkedHashMap<Integer, Request>();
    private static int showing = -1;

    public static synchronized boolean enqueue(int code, String appName, String pkgName, int fromUid, int toUid, String command) {
        if (requests.containsKey(code)) return false;
        Request r = new Request();
        r.appName = appName;
        r.pkgName = pkgName;
        r.fromUid = fromUid;
        r.toUid = toUid;
        r.command = command;
        requests.put(code, r);
        return true;
    }

    public static synchronized void remove(int code) {
        requests.remove(code);
    }

    public static synchronized void showNext(Context context) {
        // the prompt for the shown request is still open until that request is removed
        if (requests.containsKey(showing) || requests.isEmpty()) return;
        showing = requests.keySet().iterator().next();
        Request r = requests.get(showing);
        PromptActivity.startPrompt(context, showing, r.appName, r.pkgName, r.fromUid, r.toUid, r.command);
    }
}
