/*
 * Key listener that makes back close the right-side drawer while the menu is open, clearing
 * menuOpened and consuming the event. Any other key, or back with the menu closed, returns false
 * so the event passes on.
 */
package app.home.helpers;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import jp.co.norretra.norretra_shimbun.home.HomeAct;

public class HomeKeyListener implements View.OnKeyListener {

    public final HomeAct homeAct;

    public HomeKeyListener(HomeAct homeAct) {
        this.homeAct = homeAct;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (homeAct.menuOpened == true)) {

            homeAct.drawerLayout.closeDrawer(Gravity.RIGHT);
            homeAct.menuOpened = false;

            return true;
        }
        return false;
    }
}
