/*
 * Forwards load outcomes to the HomeAct it holds: success and failure both redraw the layout,
 * while a cancel shows the network error.
 */
package jp.co.norretra.norretra_shimbun.home;

public class HomeActLoadCallback implements HomeAct.ActionCallback {

    public final HomeAct home;

    public HomeActLoadCallback(HomeAct home) {
        super();
        this.home = home;
    }

    @Override
    public void onFailure() {
        this.home.refreshLayout();
    }

    @Override
    public void onSuccess() {
        this.home.refreshLayout();
    }

    @Override
    public void onCancel() {
        this.home.showNetworkError();
    }
}
