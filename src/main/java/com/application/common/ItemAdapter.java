/*
 * List adapter that draws one row per product for a purchase activity, greying out and disabling
 * owned products. Each time a row is bound, it recomputes the default selection as the first
 * unowned product. For that row it checks the radio button, makes it the selected button, stores
 * its sku as the activity's payload and sets the buy button to match. Later clicks go through
 * ItemClickListener, which shares selectedButton.
 */
package com.application.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.application.fotodanz.R;

final class ItemAdapter extends BaseAdapter
{
	final PurchaseActivity owner;
	private ProductItem[] items;
	private Context context;
	
	public ItemAdapter(PurchaseActivity act, Context con, ProductItem[] array)
	{
		owner = act;
		items = array;
		context = con;
	}
	
	/**
	 * ItemClickListener reads and replaces this, so that only one row's button stays checked.
	 */
	RadioButton selectedButton;
	private int selectedIndex = 0;
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public int getCount()
	{
		return items.length;
	}
	
	@Override
	public Object getItem(int index)
	{
		return items[index];
	}
	
	@Override
	public long getItemId(int index)
	{
		return index;
	}
	
	@Override
	public View getView(int index, View convert, ViewGroup parent)
	{	
		ProductItem item = items[index];
		
		// The first item not yet owned is the one selected by default
		for(int i = 0; i < items.length; i++)
		{
			if(items[i].owned == false)
			{
				selectedIndex = i;
				break;
			}
		}
		
		// One listener serves the row, both texts and the radio button, so a tap anywhere in the
		// row selects it.
		ItemClickListener clickListener = new ItemClickListener(this, item);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.purchase_item_row, null, false);
		
		row.setEnabled(item.owned == false);
		row.setOnClickListener(clickListener);
		
		TextView nameText = (TextView)row.findViewById(R.id.item_name);
		nameText.setText(item.title + ":\n" + item.description);
		nameText.setOnClickListener(clickListener);
		
		TextView priceText = (TextView)row.findViewById(R.id.item_price);
		priceText.setText(item.price);
		priceText.setOnClickListener(clickListener);
		
		RadioButton button = (RadioButton)row.findViewById(R.id.item_check);
		button.setOnClickListener(clickListener);
		
		if(selectedIndex == index)
		{
			button.setChecked(item.owned == false);
			selectedButton = button;
			owner.payload = item.sku;
			owner.buyButton.setEnabled(button.isChecked());
		}
		
		if(item.owned)
		{
			nameText.setTextColor(0xff808080);
			priceText.setTextColor(0xff808080);
			nameText.setEnabled(false);
			priceText.setEnabled(false);
			button.setEnabled(false);
		}
		else
		{
			nameText.setTextColor(0xffffffff);
			priceText.setTextColor(0xffffffff);
			nameText.setEnabled(true);
			priceText.setEnabled(true);
			button.setEnabled(true);
		}
		
		return row;
	}
	
	@Override
	public boolean isEnabled(int index)
	{
		return items[index].owned == false;
	}
}
