/*
 * Supplies spinner rows that are all the same inflated layout. Neither the row position nor the
 * item text is used, so the layout's own content shows for every entry. The number of rows still
 * comes from the list given to the superclass. A fresh row is inflated for each call, and
 * convertView is ignored.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public final class SimpleSpinnerAdapter extends ArrayAdapter<String> {
  private List<String> items;
  private Context context;
  private LayoutInflater inflater;

  public SimpleSpinnerAdapter(Context context, List<String> items) {
    super(context, R.layout.videotompspinner_rows, items);
    this.context = context;
    this.items = items;
    this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public final View getDropDownView(int position, View convertView, ViewGroup parent) {
    return createView(parent);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    return createView(parent);
  }


  private View createView(ViewGroup parent) {
    View view = this.inflater.inflate(R.layout.videotompspinner_rows, parent, false);


    return view;
  }
}
