// Stand-in for the wheel widget's abstract text adapter
// (kankan.wheel.widget.adapters.AbstractWheelTextAdapter): each item view is the phone or tablet
// layout, with the item's text in the text view named by setItemTextResource(id).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	private final LayoutInflater inflater;
	private final int layout;
	private int textViewId;

	protected AbstractWheelTextAdapter(Context context, int layout, int tabletLayout, boolean isTablet) {
		inflater = LayoutInflater.from(context);
		this.layout = isTablet ? tabletLayout : layout;
	}

	/** Sets the id of the text view that shows an item's text. */
	protected void setItemTextResource(int id) {
		textViewId = id;
	}

	/** The number of items. */
	public abstract int getItemsCount();

	/** The item's text. */
	protected abstract CharSequence getItemText(int index);

	/** The item's view: a new one from the layout (convertView is not reused), its text view set to getItemText(index). */
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = inflater.inflate(layout, parent, false);
		((TextView) view.findViewById(textViewId)).setText(getItemText(index));
		return view;
	}
}
