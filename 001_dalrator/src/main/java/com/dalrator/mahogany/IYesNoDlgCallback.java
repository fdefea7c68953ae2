package com.dalrator.mahogany;

/** Implemented by whoever opens a ModallessYesNoDlg; bYes is the answer. */
public interface IYesNoDlgCallback
{
    public void yesNoCallback( ModallessYesNoDlg dlg, boolean bYes );
}
