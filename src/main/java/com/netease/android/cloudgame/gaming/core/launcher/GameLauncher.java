/* Stand-in for the cloud-game launch host: asks the server's launch route and reports the answer's statuses to the listeners. */
package com.netease.android.cloudgame.gaming.core.launcher;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import app.core.common.AccountPrefUtil;
import app.net.ApiUrl;
import com.netease.android.cloudgame.network.SimpleHttp;
import kotlin.Unit;

public class GameLauncher {

    /** A failure whose start button comes back, with the message toasted. */
    public static final int CODE_RETRY = 1302;

    /** The program's one launcher, set by CGApp. */
    public static GameLauncher instance;

    public enum LauncherStatus {
        PENDING, BANDWIDTH_DETECTING, LATENCY_DETECTING, PENDING_TICKET, QUEUING, FAIL
    }

    public interface Callback {
        void onCallback();
    }

    public static final class CallbackHolder {
        public Callback callback;
    }

    /** For FAIL, status is the stage that failed. */
    public static class StatusInfo {
        public LauncherStatus status;
        public int code;
        public String message;
    }

    public static class LaunchResult extends StatusInfo {
        public CallbackHolder callbackHolder;
    }

    public static class LaunchDetail extends LaunchResult {
    }

    /** The launcher calls the LaunchDetail form; the others reach it through these defaults. */
    public interface StatusListener {
        default void onLauncherReady() {
        }

        default void onGameLauncherStatus(LauncherStatus status, int percent, StatusInfo info) {
        }

        default void onLauncherStatus(LauncherStatus status, int percent, LaunchResult result) {
            onGameLauncherStatus(status, percent, result);
        }

        default void onLauncherStatus(LauncherStatus status, int percent, LaunchDetail detail) {
            onLauncherStatus(status, percent, (LaunchResult) detail);
        }
    }

    public interface LauncherListener extends StatusListener {
    }

    public static class LauncherImpl extends GameLauncher {
        public final List<StatusListener> listeners = new ArrayList<>();
        /** Set when a launch got ready, cleared by GameStateTracker. */
        public boolean inGame;

        /**
         * Asks the launch route for the signed-in user and reports each status of the answer in
         * order, its int the progress percent; an answer ending in neither FAIL nor QUEUING is
         * ready. A failed request reports FAIL with its code and message.
         */
        public void launch(String gameCode, String gameType) {
            SimpleHttp.Request request = new SimpleHttp.Request(ApiUrl.build("/api/v2/launch"));
            String userId = AccountPrefUtil.getInstance().getUserId();
            request.getParams().put("user_id", userId == null ? "" : userId);
            request.getParams().put("game_code", gameCode);
            request.getParams().put("game_type", gameType);
            request.setResponseHandler(json -> {
                JSONArray statuses = json.optJSONArray("statuses");
                LauncherStatus last = null;
                int n = statuses == null ? 0 : statuses.length();
                for (int i = 0; i < n; i++) {
                    LauncherStatus status = LauncherStatus.valueOf(statuses.optString(i));
                    report(status, (i + 1) * 100 / n, status == LauncherStatus.FAIL ? last : status,
                            json.optInt("code"), json.optString("message"));
                    last = status;
                }
                if (last != LauncherStatus.FAIL && last != LauncherStatus.QUEUING) {
                    inGame = true;
                    for (StatusListener l : new ArrayList<>(listeners)) {
                        l.onLauncherReady();
                    }
                }
                return Unit.INSTANCE;
            });
            request.setFailureCallback((code, msg) ->
                    report(LauncherStatus.FAIL, 0, LauncherStatus.PENDING, code, msg));
            SimpleHttp.Client.INSTANCE.enqueue(request);
        }

        public void report(LauncherStatus status, int percent, LauncherStatus stage, int code, String message) {
            LaunchDetail detail = new LaunchDetail();
            detail.status = stage;
            detail.code = code;
            detail.message = message;
            for (StatusListener l : new ArrayList<>(listeners)) {
                l.onLauncherStatus(status, percent, detail);
            }
        }
    }

    public static class Impl extends LauncherImpl {
    }
}
