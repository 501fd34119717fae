package app.viewer2;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import app.ads.InterstitialAdConfig;
import app.api.EditionDetail;
import app.api.HotspotLink;

public class RectMapper extends View {

    public RectMapper(Context context) {
        super(context);
    }


    /**
     * Maps page coordinates to screen pixels as (x + page_left) * zoom + translation. Only the
     * matrix translation is used; scale comes from zoom. For example, left 100, page_left 0, zoom
     * 2 and transX 10 give 210.
     */
    static public Rect mapRect(Matrix matrix, float zoom, HotspotLink hotspot, float page_left){

        float[] matrixValues = new float[9];
        Rect r = new Rect();
        if (matrix == null || hotspot == null) return r;
        matrix.getValues(matrixValues);

        r.left = (int) ((hotspot.bounds.left + page_left) * zoom + matrixValues[Matrix.MTRANS_X]);
        r.right = (int) ((hotspot.bounds.right + page_left) * zoom + matrixValues[Matrix.MTRANS_X]);
        r.top = (int) (hotspot.bounds.top * zoom + matrixValues[Matrix.MTRANS_Y]);
        r.bottom = (int) (hotspot.bounds.bottom * zoom + matrixValues[Matrix.MTRANS_Y]);

        return r;
    }

    /**
     * Hotspot bounds here are in tile units inside the widget. For example, a widget 300 wide with
     * imageWidth 3 and scale 1 gives tileSize 100. With widget height 250 and imageHeight 2, top is
     * (250-200)/2 = 25. An imageWidth of 0 yields an infinite tileSize rather than an exception.
     */
    static public Rect mapAreaRect(Matrix matrix, float zoom, HotspotLink hotspot, float page_left,
                                   EditionDetail.AdWidget widget,InterstitialAdConfig.AdUnit unit){

        float[] matrixValues = new float[9];
        Rect r = new Rect();
        if (matrix == null || hotspot == null) return r;
        matrix.getValues(matrixValues);



        // scale of the ad unit's hotspot grid within the widget, and vertical centring offset
        float tileSize=(float)(widget.bounds.right-widget.bounds.left)/unit.imageWidth*unit.scale;
        float top=(widget.bounds.bottom-widget.bounds.top-unit.imageHeight*tileSize/unit.scale)/2;

        r.left = (int) ((hotspot.bounds.left*tileSize+ page_left + widget.bounds.left) * zoom + matrixValues[Matrix.MTRANS_X]);
        r.right = (int) ((hotspot.bounds.right*tileSize + page_left + widget.bounds.left) * zoom + matrixValues[Matrix.MTRANS_X]);
        r.top = (int) ((hotspot.bounds.top*tileSize + widget.bounds.top+top) * zoom + matrixValues[Matrix.MTRANS_Y]);
        r.bottom = (int) ((hotspot.bounds.bottom*tileSize + widget.bounds.top+top) * zoom + matrixValues[Matrix.MTRANS_Y]);

        return r;
    }
}
