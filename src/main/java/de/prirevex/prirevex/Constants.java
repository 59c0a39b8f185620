/*
 * Holds the string keys used in the HashMap rows of the account ledger screens. The voucher keys
 * are written by the voucher detail task and read by its adapter, so both sides always use the
 * same key because they share these fields.
 */
package de.prirevex.prirevex;

public class Constants {
    // Accountledger List Constants
	public static final String ACC_LEDGER_LIST_FROM = "From";
	public static final String ACC_LEDGER_LIST_TO = "To";
	public static final String ACC_LEDGER_LIST_REC_ID = "RecId";
	public static final String ACC_LEDGER_LIST_TOTAL_SOLD ="TotalSold";
	public static final String ACC_LEDGER_LIST_TOTAL_QTY_SOLD ="TotalQtySold";
	public static final String ACC_LEDGER_LIST_TOTAL_REDEEMED ="TotalRedeemed";
	public static final String ACC_LEDGER_LIST_TOTAL_QTY_REDEEMED ="TotalQtyRedeemed";
	public static final String ACC_LEDGER_LIST_TOTAL_SOLD_FORMATTED ="TotalSoldFormatted";
	public static final String ACC_LEDGER_LIST_TOTAL_REDEEMED_FORMATTED ="TotalRedeemedFormatted";

    // Accountledger Voucher Constants
	public static final String ACC_LEDGER_VOUCHER_CODE = "Voucher Code";
	public static final String ACC_LEDGER_DATE = "Date";
	public static final String ACC_LEDGER_AMOUNT = "Amount";

	
}
