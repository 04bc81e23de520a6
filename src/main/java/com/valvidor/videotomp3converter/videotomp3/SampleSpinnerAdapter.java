/*
 * Builds the rows of a grouped spinner list: two centered header rows without icons, and
 * radio-style option rows. The row whose position equals VideoToMp3Activity.defaultQuality is
 * marked as selected. The closed view and the drop-down share one builder, which inflates a fresh
 * row each time and ignores convertView, so the mark follows the static field's value whenever
 * rows are rebuilt.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.VideoToMp3Activity;

import java.util.List;

public final class SampleSpinnerAdapter extends ArrayAdapter<String> {
  private List<String> items;
  private Context context;
  private LayoutInflater inflater;

  public SampleSpinnerAdapter(Context context, List<String> items) {
    super(context, R.layout.videotompspinner_sample_list, items);
    this.context = context;
    this.items = items;
    this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public final View getDropDownView(int position, View convertView, ViewGroup parent) {
    return createView(position, parent);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    return createView(position, parent);
  }

  private View createView(int position, ViewGroup parent) {
    // Rows use the format-list layout even though the superclass was given the sample-list layout.
    // That resource only matters to ArrayAdapter's own getView and getDropDownView, and this class
    // overrides both.
    View view = this.inflater.inflate(R.layout.videotompspinner_formate_list, parent, false);
    final TextView spinnertext = (TextView) view.findViewById(R.id.spiner_text);
    ImageView spinnerimage = (ImageView) view.findViewById(R.id.spiner_icon);

    // Positions 0 and 7 are centered headers without a radio icon.
    if (position == 0) {
      // Header rows remove the icon from the layout with GONE instead of leaving its space empty.
      spinnertext.setText(items.get(position));
      spinnertext.setGravity(Gravity.CENTER);
      spinnerimage.setVisibility(View.GONE);
    } else if (position == 1) {
      // Positions 1 to 6 and 8 to 13 are options that show the unselected icon; positions past 13
      // keep the layout's defaults.
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 2) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 3) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 4) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 5) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 6) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 7) {
      spinnertext.setText(items.get(position));
      spinnertext.setGravity(Gravity.CENTER);
      spinnerimage.setVisibility(View.GONE);
    } else if (position == 8) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 9) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 10) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 11) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 12) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 13) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    }

    // If defaultQuality is 0 or 7, that header's icon gets the selected background but stays GONE,
    // so no row appears selected.
    if (position == VideoToMp3Activity.defaultQuality) {
      spinnerimage.setBackgroundResource(R.drawable.select_redio);
    }

    return view;
  }
}
