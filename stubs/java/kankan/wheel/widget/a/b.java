// Stand-in for the wheel widget's abstract text adapter, under the name the app calls
// (kankan.wheel.widget.a.b): each item view is the phone or tablet layout, with the item's text in
// the text view named by b(id).
package kankan.wheel.widget.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class b {

	private final LayoutInflater inflater;
	private final int layout;
	private int textViewId;

	protected b(Context context, int layout, int tabletLayout, boolean isTablet) {
		inflater = LayoutInflater.from(context);
		this.layout = isTablet ? tabletLayout : layout;
	}

	/** Sets the id of the text view that shows an item's text. */
	protected void b(int id) {
		textViewId = id;
	}

	/** The number of items. */
	public abstract int a();

	/** The item's text. */
	protected abstract CharSequence a(int index);

	/** The item's view: a new one from the layout (convertView is not reused), its text view set to a(index). */
	public View a(int index, View convertView, ViewGroup parent) {
		View view = inflater.inflate(layout, parent, false);
		((TextView) view.findViewById(textViewId)).setText(a(index));
		return view;
	}
}
