/*
 * Failure callback for announcement requests that only logs the code and message under
 * "Announcement".
 */
package cloud.gaming.client.core.mini;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.log.LogUtil;

/** A failed announcement request is only logged. */
public final class AnnouncementErrorCallback implements SimpleHttp.FailureCallback {

    /**
     * Stateless, so one shared instance serves every request.
     */
    public static final AnnouncementErrorCallback INSTANCE = new AnnouncementErrorCallback();

    @Override
    public void onFailure(int code, String msg) {
        LogUtil.error("Announcement", code + " " + msg);
    }
}
