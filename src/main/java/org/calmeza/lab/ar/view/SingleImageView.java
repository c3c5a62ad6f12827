/*
 * Frame layout that inflates a cover layout into itself and exposes its image, title and
 * foreground views as public fields.
 */
package org.calmeza.lab.ar.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.calmeza.lab.ar.R;

public class SingleImageView extends FrameLayout {
    public ImageView img;
    public TextView txt;
    public ImageView foreground;


    public SingleImageView(Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated views as children, so the findViewById
        // lookups below can find them.
        li.inflate(R.layout.single_magz_cover, this);
        img = (ImageView) findViewById(R.id.imgView_magzn_cover);
        txt = (TextView) findViewById(R.id.txtView_tiltle);
        foreground = (ImageView)findViewById(R.id.imageView_cover_fg);
    }


}
