/*
 * Renders each chapter as a plain row with a name, a background colour and a play icon, with all
 * colours taken from a map of view properties keyed by strings. Rows are sized by the XML layout
 * rather than in code, except for extra spacing at the ends of the list in landscape.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

public class LVAGridChaptersArrayAdapter extends ArrayAdapter<String>{

    private final Context context;
    private final LVAVideo[] videos;
    private int screenHeight;
    private int screenWidth;
    Map<String, String> viewProperties;

    public LVAGridChaptersArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, Map<String,String> viewProperties) {
        // The array only holds nulls so that the item count equals the number of chapters.
        super(context, R.layout.list_item_no_image, new String[videos.length]);

        this.context = context;
        this.videos = videos;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.viewProperties = viewProperties;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused.
        View rowView = inflater.inflate(R.layout.grid_chapters_item_no_image, parent, false);

        RelativeLayout relLayout = (RelativeLayout)rowView.findViewById(R.id.innerRelativeLayout);

        // In landscape, add extra space above the first item and below the last item
        final float scale = parent.getResources().getDisplayMetrics().density;
        // The first row gets a top margin on its inner layout by changing its layout params in
        // place, while the last row gets bottom padding on the whole row. At a density of 2.0 both
        // are (int)(40.5) = 40 px.
        if (position == 0 && parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relLayout.getLayoutParams();
            params.setMargins(0, (int) (20 * scale + 0.5f),0,0);
        } else if (position==videos.length-1 && parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            rowView.setPadding(0,0,0,(int) (20 * scale + 0.5f));
        }

        // Set a text field showing the name of the chapter
        TextView name = (TextView)rowView.findViewById(R.id.label);
        name.setText(videos[position].getDisplayName());
        // With no unit given, setTextSize uses scaled pixels.
        name.setTextSize(16);
        // The rounding happens before the doubling. A 1920 px height gives round(19.2) = 19, then
        // 38 px of left padding. The height comes from the constructor, not from the current
        // display.
        int leftPadding = (int)Math.round(screenHeight*0.01)*2;
        name.setPadding(leftPadding,2,0,2);

        // Set the color of the font in the view
        try {
            // Any exception, such as a missing key or a badly formed colour, falls back to dark
            // grey text.
            name.setTextColor(Color.parseColor(viewProperties.get("ChapterHEXText")));
        } catch (Exception e){
            name.setTextColor(Color.parseColor("#1e1e1e"));
        }

        // Set the background color of the view
        int cellBackgroundColor = Color.parseColor(viewProperties.get("CellColourHEX"));
        // Two identical gradient stops produce a flat fill of the cell colour.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{cellBackgroundColor,cellBackgroundColor});
        relLayout.setBackgroundDrawable(gd);

        // Play symbol tinted with the button color
        ImageView playSymbol = (ImageView)rowView.findViewById(R.id.downloadSymbol);
        // The ImageView with the id downloadSymbol is shown here with a play icon.
        playSymbol.setVisibility(ImageView.VISIBLE);
        playSymbol.setImageResource(R.drawable.ic_action_play_no_transparency);
        // The icon is tinted with the button colour from the view properties.
        playSymbol.setColorFilter(Color.parseColor(viewProperties.get("ButtonHEX")));

        return rowView;
    }
}
