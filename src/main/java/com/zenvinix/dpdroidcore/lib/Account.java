/*
 * Builds an account record from the attributes of one XML element supplied by a SAX parser. It
 * reads ids, balances and flags, and parses dates in MM/dd/yyyy form. It then sets a display
 * description that depends on the super type. Loans show the payment due. Other accounts with real
 * certificate dates show maturity and rate, and their available balance is set to zero. Small
 * helpers format balances as currency and mask the member part of the account number for display.
 */
package com.zenvinix.dpdroidcore.lib;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;

public class Account {

    /* ATTRIBUTES ***********************************************************/
    public int accountId;
    public int categoryId;
    public String accountNumber;
    public String superType;
    public String friendlyName;
    public BigDecimal currentBal;
    public BigDecimal availBal;
    public boolean transferFrom;
    public boolean transferTo;
    public boolean requestCheck;
    public boolean checkSort;
    String ddText;
    String primaryOwner;
    int masterId;
    public boolean isViewable;
    public Date intThru;
    String description;
    public Date payDate;
    public BigDecimal payAmount;
    public Date cdInit;
    public Date cdMatures;
    String intRate = "0.0";

    /* CONSTRUCTORS *********************************************************/
    public Account (Attributes att) {
        // Any exception from here on, such as a missing attribute or a bad number or date, is
        // caught below. Fields not yet assigned keep their defaults: null objects, zero, false,
        // and intRate "0.0".
        try {
            accountId = Integer.parseInt(att.getValue("pkAccountId"));
            categoryId = Integer.parseInt(att.getValue("fkCategoryId"));
            accountNumber = att.getValue("AccountNumber");
            superType = att.getValue("SuperType");
            friendlyName = att.getValue("FriendlyName");
            // BigDecimal built from the attribute text keeps the exact decimal amount sent, e.g.
            // "1234.50" stays 1234.50.
            currentBal = new BigDecimal(att.getValue("CurrentBalance"));
            availBal = new BigDecimal(att.getValue("AvailBalance"));
            // Boolean.valueOf gives true only for "true" in any letter case; any other value, or a
            // missing attribute, gives false.
            transferFrom = Boolean.valueOf(att.getValue("TransferFrom"));
            transferTo = Boolean.valueOf(att.getValue("TransferTo"));
            requestCheck = Boolean.valueOf(att.getValue("RequestCheck"));
            checkSort = Boolean.valueOf(att.getValue("CheckSort"));
            ddText = att.getValue("DDText");
            primaryOwner = att.getValue("PrimaryOwner");
            masterId = Integer.parseInt(att.getValue("pkMasterId"));
            isViewable = Boolean.valueOf(att.getValue("viewable"));

            // One formatter parses every date attribute and also formats dates back into the
            // description text.
            DateFormat dt = new SimpleDateFormat("MM/dd/yyyy");
            intThru = dt.parse(att.getValue("DividendThrough"));

            // The friendly name is the fallback description, replaced below only when the loan or
            // certificate data parses.
            description = friendlyName;
            // isLoan throws if SuperType is missing, and the outer catch absorbs that.
            if (isLoan()) {
                // An unparsable PayDate is caught here, so the account keeps its friendly name as
                // description instead of abandoning the rest of the constructor.
                try {
                    payDate = dt.parse(att.getValue("PayDate"));
                    payAmount = new BigDecimal(att.getValue("Payment"));
                    // Produces the currency-formatted payment, then "Due By", then the due date in
                    // MM/dd/yyyy form.
                    description = String.format("%s Due By %s", Useful.formatCurrency(payAmount), dt.format(payDate));
                } catch (ParseException ex) {
                    // Do Nothing
                }

            } else {
                intRate = att.getValue("CdDividendRate");
                cdInit = dt.parse(att.getValue("CdInitiationDate"));
                cdMatures = dt.parse(att.getValue("CdMaturityDate"));

                // The 01/01/1900 cutoff: only when both certificate dates fall after it does the
                // account get the maturity description and a zero available balance.
                Date comp = dt.parse("01/01/1900");
                if (cdInit.after(comp) && cdMatures.after(comp)) {
                    availBal = new BigDecimal(0.0);
                    description = String.format("Matures %s APR %s", dt.format(cdMatures), intRate);
                }
            }
        } catch (Exception ex) {
            // The error is only printed, and the caller still receives the partly filled object,
            // so balances or the account number may be null.
            ex.printStackTrace();
        }
    }

    /* PROPERTIES ***********************************************************/
    protected boolean isShare() { return superType.equals("S"); }
    /**
     * Both checks are exact, case-sensitive comparisons with "S" or "L"; a null SuperType throws.
     */
    protected boolean isLoan() { return superType.equals("L"); }

    /* METHODS **************************************************************/
    public String MaskNumber() {
        // Expects "member-rest". For example, "123456-S01" gives member "123456" and rem "S01", so
        // the result is "###456-S01". A member part shorter than three characters makes substring
        // throw.
        String member = memberNum();
        String rem = accountNumber.replace(member + "-", "");
        String memMask = "###" + member.substring(3);

        return memMask + "-" + rem;
    }

    /**
     * Returns the text before the first hyphen; with no hyphen the whole account number comes
     * back.
     */
    public String memberNum() { return accountNumber.split("-")[0]; }

    /**
     * Any super type other than "S", including unknown codes, reports "LOAN".
     */
    public String accountType() {
        if (isShare()) {
            return "SHARE";
        } else {
            return "LOAN";
        }
    }

    public String availString() { return Useful.formatCurrency(availBal); }
    public String balString() { return Useful.formatCurrency(currentBal); }
    public String payAmountString() {
        // payAmount is null for non-loans and when loan parsing failed.
        if (payAmount != null)
            return Useful.formatCurrency(payAmount);
        else
            return "[Unavailable]";
    }
    public String payDateString() {
        // Uses a two-digit year, unlike the four-digit format parsed in the constructor.
        DateFormat sdf = new SimpleDateFormat("MM/dd/yy");
        return (payDate != null) ? sdf.format(payDate) : "";
    }

    @Override
    public String toString() {
        // The available balance is shown only for viewable accounts.
        if (isViewable)
            return MaskNumber() + " " + friendlyName + ", Avail: " + availString();
        else
            return MaskNumber() + " " + friendlyName;
    }

}
