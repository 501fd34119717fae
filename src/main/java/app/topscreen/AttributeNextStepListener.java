/*
 * Listener for the attribute dialog on the top screen. Whichever button is pressed, it calls the
 * held activity's runNextStep, so the screen's start-up sequence goes on either way.
 */
package app.topscreen;

import app.attribute.AttributeDialogFragment;
import jp.co.norretra.norretra_shimbun.top.TopAct;

public class AttributeNextStepListener implements AttributeDialogFragment.AttributeDialogListener {

    public final TopAct activity;

    public AttributeNextStepListener(TopAct activity) {
        this.activity = activity;
    }

    @Override
    public void onLeftClick() {
        activity.runNextStep();
    }

    @Override
    public void onRightClick() {
        activity.runNextStep();
    }
}
