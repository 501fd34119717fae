/*
 * Fragment that shows one help image and swaps between a portrait and a landscape drawable as the
 * orientation changes. updateImage picks the resource from the current configuration. It runs when
 * the resources are set, when the view is created and on every configuration change, so the image
 * ends up right whichever of setImageResources and view creation comes first. Until
 * setImageResources is called, both ids are 0 and no image is set.
 */
package app.home.helpers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import jp.co.norretra.norretra_shimbun.R;

public class HelpImageFragment extends Fragment {

    public ImageView imageView;
    public int portraitResId;
    public int landscapeResId;

    public final void updateImage() {
        if (this.imageView != null) {
            // Any other orientation shows the landscape image.
            this.imageView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? this.portraitResId : this.landscapeResId);
        }
    }

    public void setImageResources(int portraitResId, int landscapeResId) {
        this.portraitResId = portraitResId;
        this.landscapeResId = landscapeResId;
        updateImage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateImage();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's layout params are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.help_image_fragment, null);
        this.imageView = (ImageView) view.findViewById(R.id.image_help_fragment_image);
        updateImage();
        return view;
    }
}
