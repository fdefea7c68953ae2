package com.dalrator.mahogany;

/** Implemented by whoever opens a ModallessOKCancelDlg; bOK is the answer. */
public interface IOKCancelDlgCallback
{
    public void okCancelCallback( ModallessOKCancelDlg dlg, boolean bOK );
}
