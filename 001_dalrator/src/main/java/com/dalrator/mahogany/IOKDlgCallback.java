package com.dalrator.mahogany;

/** Implemented by whoever opens a ModallessOKMsgDlg and wants to know when it closes. */
public interface IOKDlgCallback
{
    public void okCallback( ModallessOKMsgDlg dlg );
}
