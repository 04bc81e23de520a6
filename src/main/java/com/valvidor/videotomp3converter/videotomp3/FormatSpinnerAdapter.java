/*
 * Builds the rows of a format spinner, each a label with a radio-style icon, and marks as selected
 * the row whose position equals VideoToMp3Activity.presetQuality. The closed view and the
 * drop-down share one builder. That builder inflates a fresh row on every call and ignores
 * convertView, so each row reflects the static field's value at the time it is built.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.VideoToMp3Activity;

import java.util.List;

public final class FormatSpinnerAdapter extends ArrayAdapter<String> {
  /**
   * Row labels are read from this list by position.
   */
  private List<String> items;
  private Context context;
  private LayoutInflater inflater;

  public FormatSpinnerAdapter(Context context, List<String> items) {
    super(context, R.layout.videotompspinner_formate_list, items);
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

  /**
   * Only positions 0 to 3 get text and the unselected icon. Any later position keeps the layout's
   * defaults, though the check below can still mark it selected.
   */
  private View createView(int position, ViewGroup parent) {
    View view = this.inflater.inflate(R.layout.videotompspinner_formate_list, parent, false);
    TextView spinnertext = (TextView) view.findViewById(R.id.spiner_text);
    ImageView spinnerimage = (ImageView) view.findViewById(R.id.spiner_icon);
    if (position == 0) {
      spinnertext.setText(items.get(position));
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
    } else if (position == 1) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 2) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    } else if (position == 3) {
      spinnerimage.setBackgroundResource(R.drawable.unselect_redio);
      spinnertext.setText(items.get(position));
    }

    // Mark the currently selected entry.
    if (position == VideoToMp3Activity.presetQuality) {
      spinnerimage.setBackgroundResource(R.drawable.select_redio);
    }
    return view;
  }
}
