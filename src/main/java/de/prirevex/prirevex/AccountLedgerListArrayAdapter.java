/*
 * Binds a list of ledger rows, each a map of string fields keyed by Constants, to rows built from
 * the account_ledger_list_row layout. getView looks up the row's map by position and copies each
 * field into its TextView. Position 0 gets a separate style: green-backed, white, bold From/To
 * cells with taller padding, as a heading above the data rows. The adapter reads the list it is
 * given and never changes it.
 */
package de.prirevex.prirevex;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountLedgerListArrayAdapter extends BaseAdapter {
  private final Context context;
  /**
   * Holds one map per row, in display order; getCount and getItem read it directly, so any change
   * to the list shows after the adapter is notified.
   */
  private final ArrayList<HashMap<String, String>> values;
  
  /**
   * Groups the row's TextViews so they are looked up once per inflated row, then attached to the
   * row as its tag.
   */
  private class ViewHolder
  {
      TextView ledgerId;
  	  TextView txtFrom;
  	  TextView txtTo;
  	  TextView txtTotalSold;
  	  TextView txtTotalSoldFormatted;
  	  TextView txtTotalRedeemed;
  	  TextView txtTotalRedeemedFormatted;
  	  TextView txtTotalQtySold;
  	  TextView txtTotalQtyRedeemed;
  }

  public AccountLedgerListArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
    this.context = context;
    this.values = values;
  }

  @Override
  public int getCount() {
  	return values.size();
  }

  @Override
  public Object getItem(int position) {
  	return values.get(position);
  }

  /**
   * Gives every row the id 0, so callers cannot tell rows apart by id and must use the position or
   * the item map.
   */
  @Override
  public long getItemId(int position) {
  	return 0;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	  final LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  // A new row is inflated on each call; convertView is not consulted, so nothing styled for
	  // position 0 carries over into another row.
	  View rowView = inflater.inflate(R.layout.account_ledger_list_row, null);	  
	  ViewHolder viewHolder = new ViewHolder();
	    
	  viewHolder.ledgerId = (TextView) rowView.findViewById(R.id.ledgerId);
	  viewHolder.txtFrom = (TextView) rowView.findViewById(R.id.fromValueText);
	  viewHolder.txtTo = (TextView) rowView.findViewById(R.id.toValueText);
	  viewHolder.txtTotalSold = (TextView) rowView.findViewById(R.id.totalSoldText);
	  viewHolder.txtTotalSoldFormatted = (TextView) rowView.findViewById(R.id.totalSoldFormattedText);
	  viewHolder.txtTotalRedeemed = (TextView) rowView.findViewById(R.id.totalRedeemedText);
	  viewHolder.txtTotalRedeemedFormatted = (TextView) rowView.findViewById(R.id.totalRedeemedFormattedText);
	  viewHolder.txtTotalQtySold = (TextView) rowView.findViewById(R.id.totalQtySoldText);
	  viewHolder.txtTotalQtyRedeemed = (TextView) rowView.findViewById(R.id.totalQtyRedeemedText);
	  
	  // Only the first row gets the green background and white text, with 20 px vertical padding;
	  // all other rows keep the layout's colours with 10 px padding.
	  if (position == 0) {
		  viewHolder.txtFrom.setBackgroundColor(Color.parseColor("#539533"));
		  viewHolder.txtTo.setBackgroundColor(Color.parseColor("#539533"));
		  viewHolder.txtFrom.setTextColor(Color.parseColor("#FFFFFF"));
		  viewHolder.txtTo.setTextColor(Color.parseColor("#FFFFFF"));
		  viewHolder.txtFrom.setPadding(5, 20, 5, 20);
		  viewHolder.txtTo.setPadding(5, 20, 5, 20);
	  } else {
		  viewHolder.txtFrom.setPadding(5, 10, 5, 10);
		  viewHolder.txtTo.setPadding(5, 10, 5, 10);
	  }
	  
	  rowView.setTag(viewHolder);
	    
	    // Binding Data
	    HashMap<String, String> item = values.get(position);
	    viewHolder.ledgerId.setText(item.get(Constants.ACC_LEDGER_LIST_REC_ID));
	    // Data rows show From/To as plain text; row 0 wraps them in bold HTML and falls back to an
	    // empty string when the key is absent.
	    if (position > 0) {
	    	viewHolder.txtFrom.setText(item.get(Constants.ACC_LEDGER_LIST_FROM));
	    	viewHolder.txtTo.setText(item.get(Constants.ACC_LEDGER_LIST_TO));
	    } else {
	    	viewHolder.txtFrom.setText(Html.fromHtml("<strong>"+(item.containsKey(Constants.ACC_LEDGER_LIST_FROM) ? item.get(Constants.ACC_LEDGER_LIST_FROM) : "")+"<strong>"));
	    	viewHolder.txtTo.setText(Html.fromHtml("<strong>"+(item.containsKey(Constants.ACC_LEDGER_LIST_TO) ? item.get(Constants.ACC_LEDGER_LIST_TO) : "")+"<strong>"));
	    }
	    viewHolder.txtTotalSold.setText(item.get(Constants.ACC_LEDGER_LIST_TOTAL_SOLD));
	    viewHolder.txtTotalSoldFormatted.setText(item.get(Constants.ACC_LEDGER_LIST_TOTAL_SOLD_FORMATTED));
	    viewHolder.txtTotalRedeemed.setText(item.get(Constants.ACC_LEDGER_LIST_TOTAL_REDEEMED));
	    viewHolder.txtTotalRedeemedFormatted.setText(item.get(Constants.ACC_LEDGER_LIST_TOTAL_REDEEMED_FORMATTED));
	    viewHolder.txtTotalQtySold.setText(item.get(Constants.ACC_LEDGER_LIST_TOTAL_QTY_SOLD));
	    viewHolder.txtTotalQtyRedeemed.setText(item.get(Constants.ACC_LEDGER_LIST_TOTAL_QTY_REDEEMED));

  	return rowView;
  }
}
