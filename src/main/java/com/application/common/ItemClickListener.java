/*
 * Selects a product row when any part of it is tapped, updating the adapter's checked button, the
 * activity's payload and the buy button.
 */
package com.application.common;

import android.view.View;
import android.widget.RadioButton;

import com.application.fotodanz.R;

final class ItemClickListener implements View.OnClickListener
{
	private final ItemAdapter owner;
	private final ProductItem item;
	
	ItemClickListener(ItemAdapter dlg, ProductItem pitem)
	{
		owner = dlg;
		item = pitem;
	}
	
	@Override
	public void onClick(View v)
	{	
		// findViewById also matches the view itself, so a tap on the button finds it directly,
		// while the text views find it through their parent row.
		RadioButton button = (RadioButton)v.findViewById(R.id.item_check);
		if(button == null)
		{
			button = (RadioButton)((View)v.getParent()).findViewById(R.id.item_check);
		}
		
		if(button != null && owner.selectedButton != button)
		{
			if(owner.selectedButton != null)
			{
				owner.selectedButton.setChecked(false);
			}
			
			button.setChecked(item.owned == false);
			owner.selectedButton = button;
			owner.owner.payload = item.sku;
			
			owner.owner.buyButton.setEnabled(button.isChecked());
		}
	}
}
