/*
 * Runs a logon, an account load or a check deposit through DPXmlHandler on an AsyncTask background
 * thread. It reports the outcome to the Context, which must implement XMLReturnInterface. Each
 * public entry method records its operation code in _iXmlCall and passes its arguments to execute.
 * doInBackground dispatches on that code. onPreExecute shows a progress bar or a cancellable
 * ProgressDialog, and onPostExecute hides it and calls XMLReturning with the boolean result and
 * DPXmlHandler's shared message. Since an AsyncTask runs only once, each instance serves a single
 * call. The pre and post hooks do nothing for the instant-balance code.
 */
package com.zenvinix.dpdroidcore.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;

public class AsyncDataAccess extends AsyncTask<Object, Void, Object> {

    /* ATTRIBUTES ***********************************************************/
    private DPXmlHandler DPXML = null;

    /**
     * Package-private and read in onPreExecute, so it must be set before an entry method is called
     * to affect the dialog.
     */
    Boolean CanCancelLoading = true;
    /**
     * Holds the handler's result: reset at the start of each run and read by onPostExecute and
     * CancelThread.
     */
    private Boolean _bReturnStatus = false;
    /**
     * Drives the background dispatch, the default dialog text and the code reported in every
     * callback.
     */
    private int _iXmlCall = 0;
    private Context _ctxCurrent = null;
    private Fragment _frgCurrent = null;
    private ProgressDialog _pdLoading = null;
    private ProgressBar _pbarLoading = null;
    private Boolean _bIsLoading = false;
    private Boolean _bCustomMessage = false;
    private String _sCustomTitle = null;
    private String _sCustomMessage = null;
    /**
     * Echoed back unchanged in every callback; nothing in this class assigns it.
     */
    private Object Tag = null;

    /* CONSTRUCTORS *********************************************************/
    public AsyncDataAccess(Context current) {
        _ctxCurrent = current;
    }
    /**
     * Supplying a ProgressBar makes onPreExecute show that bar instead of creating a
     * ProgressDialog.
     */
    public AsyncDataAccess(Context current, ProgressBar pbar) {
        _ctxCurrent = current;
        _pbarLoading = pbar;
    }
    /**
     * The fragment plays no part in the UI here; it is only passed back as Caller in callbacks.
     */
    public AsyncDataAccess(Context current, Fragment frag) {
        _ctxCurrent = current;
        _frgCurrent = frag;
    }
    AsyncDataAccess(Context current, Fragment frag, ProgressBar pbar) {
        _ctxCurrent = current;
        _frgCurrent = frag;
        _pbarLoading = pbar;
    }

    /* PUBLIC METHODS *******************************************************/
    public Boolean IsLoading() { return _bIsLoading; }

    /**
     * Must be called before the entry method, because the dialog reads the title and message in
     * onPreExecute.
     */
    public void SetCustomDialog(String sDialogTitle, String sDialogMessage) {
        _bCustomMessage = true;
        _sCustomTitle = sDialogTitle;
        _sCustomMessage = sDialogMessage;
    }

    /**
     * The three arguments travel as Objects and are read back by index in login, so their order
     * must match.
     */
    public void Logon(String sUserName, String sPassword, boolean bRememberMe) {
        _iXmlCall = Useful.XMLCall_Logon;
        if (!_bIsLoading)
            execute(sUserName, sPassword, bRememberMe);
        else {
            // The cast throws ClassCastException if the Context does not implement
            // XMLReturnInterface.
            if (_ctxCurrent != null)
                ((XMLReturnInterface) _ctxCurrent).XMLReturning(_iXmlCall, false, "Process is currently running.", _frgCurrent, Tag);
        }
    }

    public void GetAccounts(boolean bIsFrom) {
        _iXmlCall = Useful.XMLCall_GetAccounts;
        if (!_bIsLoading)
            execute(bIsFrom);
        else {
            if (_ctxCurrent != null)
                ((XMLReturnInterface) _ctxCurrent).XMLReturning(_iXmlCall, false, "Process is currently running.", _frgCurrent, Tag);
        }
    }

    /**
     * The nine arguments are read back by position in depositCheck, so their order must match.
     * sharekey is autoboxed to Integer for the cast there.
     */
    public void DepositCheck(BigDecimal amt, BigDecimal amtRead, int sharekey, String accountNumber, String serialNumber, String routingNumber,
                             String sFrontImageData, String sBackImageData, String capture) {
        _iXmlCall = Useful.XMLCall_DepositCheck;
        if (!_bIsLoading) {
            execute(amt, amtRead, sharekey, accountNumber, serialNumber, routingNumber, sFrontImageData, sBackImageData, capture);
        }
        else {
            if (_ctxCurrent != null)
                ((XMLReturnInterface) _ctxCurrent).XMLReturning(_iXmlCall, false, "Process is currently running.", _frgCurrent, Tag);
        }
    }

    /* OVERIDES *************************************************************/
    @Override
    protected Object doInBackground(Object[] objParams) {
        // Reset first, so a cancelled run or an unknown code reports failure.
        _bReturnStatus = false;
        switch (_iXmlCall) {
            case Useful.XMLCall_Logon:
                login(objParams);
                break;
            case Useful.XMLCall_GetAccounts:
                getAccounts(objParams);
                break;
            case Useful.XMLCall_DepositCheck:
                depositCheck(objParams);
                break;
        }
        // The result travels in _bReturnStatus rather than in the task's return value.
        return null;
    }

    @Override
    protected void onPreExecute() {
        if (_iXmlCall != Useful.XMLCALL_GetAccountInstantBalance) {
            _bIsLoading = true;
            super.onPreExecute();
            DPXML = new DPXmlHandler();
            if (_pbarLoading != null)
                _pbarLoading.setVisibility(View.VISIBLE);
            else {
                // Any failure to create or show the dialog is swallowed, so the background work
                // still runs without it.
                try {
                    _pdLoading = new ProgressDialog(_ctxCurrent);
                    _pdLoading.setCancelable(CanCancelLoading);
                    _pdLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            _bIsLoading = false;
                            _bReturnStatus = false;
                            // After the dialog is cancelled, AsyncTask skips onPostExecute, so
                            // this cancel path sends the only callback, carrying a false status.
                            CancelThread(true);
                        }
                    });
                    _pdLoading.setMessage(ReturnDialogMsg());
                    _pdLoading.setTitle(ReturnDialogTitle());
                    _pdLoading.show();
                } catch (Exception ex) { }
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_iXmlCall != Useful.XMLCALL_GetAccountInstantBalance) {
            super.onPostExecute(result);
            if (_pbarLoading != null)
                _pbarLoading.setVisibility(View.GONE);
            if (_pdLoading != null)
                _pdLoading.dismiss();
            if (_ctxCurrent != null)
                ((XMLReturnInterface) _ctxCurrent).XMLReturning(_iXmlCall, _bReturnStatus, DPXmlHandler.msg, _frgCurrent, Tag);
            _bIsLoading = false;
        }
    }

    /* METHODS **************************************************************/
    public void CancelThread(boolean bAlert) {
        // cancel(true) also interrupts the background thread; finished or already cancelled tasks
        // are left alone.
        if (!this.isCancelled()) {
            if (this.getStatus() != Status.FINISHED)
                this.cancel(true);
        }
        // Reports the current _bReturnStatus together with a cancellation message, but only when
        // an alert is requested.
        if (_ctxCurrent != null && bAlert)
            ((XMLReturnInterface) _ctxCurrent).XMLReturning(_iXmlCall, _bReturnStatus, "Loading was cancelled.", _frgCurrent, Tag);
    }

    private String ReturnDialogTitle() {
        // Codes without a case get an empty title.
        String sRet = "";

        if (!_bCustomMessage) {
            switch (_iXmlCall) {
                case Useful.XMLCall_Logon:
                    sRet = "Logon";
                    break;
                case Useful.XMLCall_GetAccounts:
                    sRet = "Accounts";
                    break;
                case Useful.XMLCall_DepositCheck:
                    sRet = "Remote Deposit";
                    break;
            }
        } else
            sRet = _sCustomTitle;

        return sRet;
    }

    private String ReturnDialogMsg() {
        // Codes without a case get an empty message.
        String sRet = "";

        if (!_bCustomMessage) {
            switch (_iXmlCall) {
                case Useful.XMLCall_Logon:
                    sRet = "Logging in.  Please Wait...";
                    break;
                case Useful.XMLCall_GetAccounts:
                    sRet = "Loading Accounts.  Please Wait...";
                    break;
                case Useful.XMLCall_DepositCheck:
                    sRet = "Uploading Check.  Please Wait...";
                    break;
            }
        } else
            sRet = _sCustomMessage;

        return sRet;
    }

    private void login(Object[] objParams) {
        String sUser = objParams[0].toString();
        String sPass = objParams[1].toString();
        // Unboxes the Boolean passed by Logon; a null here would throw.
        boolean bRemember = (Boolean) objParams[2];

        _bReturnStatus = DPXML.doLogin(sUser, sPass, bRemember);
    }

    private void getAccounts(Object[] objParams) {
        _bReturnStatus = DPXML.getAccounts((Boolean) objParams[0]);
    }

    private void depositCheck(Object[] objParams) {
        _bReturnStatus = DPXML.depositCheck((BigDecimal) objParams[0], (BigDecimal) objParams[1], (Integer) objParams[2], (String) objParams[3], (String) objParams[4],
                                            (String) objParams[5], (String) objParams[6], (String) objParams[7], (String) objParams[8]);
    }

}
