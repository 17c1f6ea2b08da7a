/*
 * Runnable that sets its view to GONE when run; MiniFragment posts it to hide the cover.
 */
package app.mini;

import android.view.View;

public final class ViewHider implements Runnable {

    public final View view;

    public ViewHider(View view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.setVisibility(View.GONE);
    }
}
