/*
 * Renders the voucher row maps built by the ledger voucher detail screen as a three-column table
 * of code, date and amount. Each getView call inflates a fresh row, fills its three text views and
 * styles the row by position. Row 0 is the title header, with a green background, white text and
 * taller padding. The last row is bold at 16sp, and rows between them show plain text. A null list
 * counts as zero rows.
 */
package de.prirevex.prirevex;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountLedgerListVoucherDetailArrayAdapter extends BaseAdapter {
	 private final Context context;
     /**
      * Row maps keyed by the voucher keys in Constants, with index 0 expected to be the header;
      * may be null, which getCount treats as empty.
      */
     private final ArrayList<HashMap<String,String>> values;

    /**
     * Groups the three text views of one row and is stored as the row's tag.
     */
    private class ViewHolder {
        TextView txtVoucherCode;
        TextView txtVoucherDate;
        TextView txtVoucherAmount;
    }

    public AccountLedgerListVoucherDetailArrayAdapter(Context context, ArrayList<HashMap<String,String>> values) {
        this.context = context;
        this.values = values;
    }
    
    @Override
    public int getCount() {
            return values == null ? 0 : values.size();
    }

    @Override
    public Object getItem(int position) {
            // Unlike getCount, this does not guard against a null list.
            return values.get(position);
    }

    @Override
    public long getItemId(int position) {
            return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and convertView is not reused, so the colours and
        // padding set on row 0 never carry over to other rows.
        View view = inflater.inflate(R.layout.account_ledger_list_voucher_detail_row, null);
    	ViewHolder holder = new ViewHolder();

        holder.txtVoucherCode = (TextView) view.findViewById(R.id.voucherCodeValueText);
        holder.txtVoucherDate = (TextView) view.findViewById(R.id.voucherDateValueText);
        holder.txtVoucherAmount = (TextView) view.findViewById(R.id.voucherAmountValueText);

        if(position==0)
        {
	        holder.txtVoucherCode.setBackgroundColor(Color.parseColor("#539533"));
	        holder.txtVoucherDate.setBackgroundColor(Color.parseColor("#539533"));
	        holder.txtVoucherAmount.setBackgroundColor(Color.parseColor("#539533"));
	        holder.txtVoucherCode.setTextColor(Color.parseColor("#FFFFFF"));
	        holder.txtVoucherDate.setTextColor(Color.parseColor("#FFFFFF"));
	        holder.txtVoucherAmount.setTextColor(Color.parseColor("#FFFFFF"));
	        holder.txtVoucherCode.setPadding(5, 20, 5, 20);
	        holder.txtVoucherDate.setPadding(5, 20, 5, 20);
	        holder.txtVoucherAmount.setPadding(5, 20, 5, 20);

        }
        else
        {
	        holder.txtVoucherCode.setPadding(5, 10, 5, 10);
	        holder.txtVoucherDate.setPadding(5, 10, 5, 10);
	        holder.txtVoucherAmount.setPadding(5, 10, 5, 10);
        }
        view.setTag(holder);
		
        HashMap<String,String> map=values.get(position);
        // With a header plus n vouchers, positions 1 to n-1 are plain and position n is last; for
        // example 4 rows give plain rows 1 and 2 and a bold row 3.
        if((position>0)&&(position<(getCount()-1)))
        	{
        	holder.txtVoucherCode.setText(map.get(Constants.ACC_LEDGER_VOUCHER_CODE));
        	holder.txtVoucherDate.setText(map.get(Constants.ACC_LEDGER_DATE));
        	holder.txtVoucherAmount.setText(map.get(Constants.ACC_LEDGER_AMOUNT));
        	}
        else{
        	if( position==0){
            	// The header titles already carry strong tags from the activity and are wrapped
            	// again here.
            	holder.txtVoucherCode.setText(Html.fromHtml("<strong>"+map.get(Constants.ACC_LEDGER_VOUCHER_CODE)+"<strong>"));
            	holder.txtVoucherDate.setText(Html.fromHtml("<strong>"+map.get(Constants.ACC_LEDGER_DATE)+"<strong>"));
            	holder.txtVoucherAmount.setText(Html.fromHtml("<strong>"+map.get(Constants.ACC_LEDGER_AMOUNT)+"<strong>"));
            	}else{
                	holder.txtVoucherCode.setText(Html.fromHtml("<strong>"+map.get(Constants.ACC_LEDGER_VOUCHER_CODE)+"<strong>"));
                	holder.txtVoucherDate.setText(Html.fromHtml("<strong>"+map.get(Constants.ACC_LEDGER_DATE)+"<strong>"));
                	holder.txtVoucherAmount.setText(Html.fromHtml("<strong>"+map.get(Constants.ACC_LEDGER_AMOUNT)+"<strong>"));
            		// Only the last row gets the larger 16sp text size.
            		holder.txtVoucherCode.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            		holder.txtVoucherDate.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            		holder.txtVoucherAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            	}
        }
	        return view;
    	}
}
