/*
 * Runnable that posts the overlay's blinkTask to its view's handler, so the blink runs on that
 * handler's thread.
 */
package app.viewer2;

public class BlinkStarter implements Runnable {

    public final InterstitialView.InterstitialOverlay owner;

    public void run() {
        owner.view.handler.post(owner.blinkTask);
    }

    public BlinkStarter(InterstitialView.InterstitialOverlay interstitialOverlay) {
        this.owner = interstitialOverlay;
    }
}
