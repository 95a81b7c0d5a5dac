/*
 * Builds one account transaction from a SAX element's attributes and formats it for display. The
 * constructor parses each numeric attribute directly, so a missing or malformed amount or id makes
 * it throw; only the effective date has a fallback. description() joins effDateAsString(), the
 * type and tranAmt(), which picks a share debit or credit or a principal/interest/fee split.
 */
package com.zenvinix.dpdroidcore.lib;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;

public class Transaction {
    public String superType;
    public long pkTranId;
    public String txnType;
    public Date dateEffective;
    public String cuUser;
    public BigDecimal drAmount;
    public BigDecimal crAmount;
    public String tranDesc;
    public String detDesc;
    public String ref;
    public BigDecimal prinAmount;
    public BigDecimal intAmount;
    public BigDecimal feeAmount;
    public BigDecimal begBal;
    public BigDecimal endBal;
    public String accountNumber;

    public Transaction(Attributes attributes)
    {
        superType = attributes.getValue("SuperType");
        // Long.parseLong and new BigDecimal throw on absent or non-numeric values, which aborts
        // the whole constructor.
        pkTranId = Long.parseLong(attributes.getValue("pkTranId"));
        // Shortens the label for display; an absent TxnType makes this throw.
        txnType = attributes.getValue("TxnType").replace("Beginning Balance","Beg. Balance");

        String strDate = attributes.getValue("DateEffective");
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        try {
            dateEffective = sdf.parse(strDate);
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
            // An unparsable date falls back to a fixed 1900 date instead of failing.
            dateEffective = new Date("01/01/1900");
        }

        cuUser = attributes.getValue("CUUser");
        drAmount = new BigDecimal(attributes.getValue("DRAmount"));
        crAmount = new BigDecimal(attributes.getValue("CRAmount"));
        tranDesc = attributes.getValue("TranDesc");
        detDesc = attributes.getValue("DetDesc");
        ref = attributes.getValue("Ref");
        prinAmount = new BigDecimal(attributes.getValue("Principal"));
        intAmount = new BigDecimal(attributes.getValue("Interest"));
        feeAmount = new BigDecimal(attributes.getValue("Fee"));
        begBal = new BigDecimal(attributes.getValue("BegBal"));
        endBal = new BigDecimal(attributes.getValue("EndBal"));

        try
        {
            // getValue returns null for an absent attribute, so accountNumber may be null.
            accountNumber = attributes.getValue("AccountNumber");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            accountNumber = "";
        }
    }

    public String description(){
        return String.format("%s %s %s", effDateAsString(), txnType, tranAmt());
    }

    public String effDateAsString(){
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        return sdf.format(dateEffective);
    }

    public boolean isShare()
    {
        return (superType.equals("S"));
    }

    public String tranAmt()
    {
        // compareTo returns 1 only for amounts above zero; if neither debit nor credit is
        // positive, the text is empty.
        if (drAmount.compareTo(BigDecimal.ZERO) == 1 || crAmount.compareTo(BigDecimal.ZERO) == 1)
        {
            // Non-share rows show the split, e.g. PRIN/INT/FEE $100.00/$5.00/$0.00; share rows
            // show Debit $25.00 or Credit +$25.00, debit winning when both are positive.
            if (!isShare()) return String.format("PRIN/INT/FEE %s/%s/%s", Useful.formatCurrency(prinAmount), Useful.formatCurrency(intAmount), Useful.formatCurrency(feeAmount));
            else if (drAmount.compareTo(BigDecimal.ZERO) == 1) return String.format("Debit %s", Useful.formatCurrency(drAmount));
            else if (crAmount.compareTo(BigDecimal.ZERO) == 1) return String.format("Credit +%s", Useful.formatCurrency(crAmount));
        }
        return "";
    }
}
