package com.welmerel.bizcal.misc;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseCollection;

/**
 * Spinner adapter over calendars or task lists, showing their names. The closed spinner sits on
 * the selected collection's colour, so its text is white; the drop-down rows show each
 * collection's colour as text colour.
 */
public class BaseCollectionAdapter<T extends BaseCollection> extends ArrayAdapter<T> {

    public BaseCollectionAdapter(Context context, T[] collections) {
        super(context, android.R.layout.simple_spinner_item, collections);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        T collection = getItem(position);
        view.setText(collection != null ? collection.getName() : null);
        view.setTextColor(Color.WHITE);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        T collection = getItem(position);
        if (collection != null) {
            view.setText(collection.getName());
            view.setTextColor(collection.getColor());
        }
        return view;
    }
}
