/*
 * Shows a modal text-entry dialog for callers that name each request with an integer cookie and
 * then poll for its result. showTextField opens the dialog only when no cookie is active,
 * readTextField reports the text and whether editing is still going on, and hideTextField clears
 * the cookie and dismisses the dialog. The dialog's OK button and cancel listener set a shared
 * status field that the readers check. UI-thread work goes through the static instance, so
 * createInstance must run first.
 */
package com.talvitia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.talvitia.android.mfts.R;
import com.nvidia.devtech.NvEventQueueActivity;

/**
 * Builds its dialog once and reuses it for every request.
 */
public class N3vEditText
{
    /**
     * If construction throws, the exception is printed and editBox and editBoxDialog stay null.
     */
    public N3vEditText()
    {
        try
        {
            final NvEventQueueActivity activity = NvEventQueueActivity.getInstance();
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            
            editBox = new EditText(activity);
            
            alert.setView(editBox);
            
            editBox.setHint(R.string.EnterTextHere);
            
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only the OK button sets Ok; cancelling the dialog, for example with back,
                    // sets Cancel through the listener below.
                    dialogStatus = Status.Ok;
                }
            });
            
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialogStatus = Status.Cancel;
                }
            });
            
            editBoxDialog = alert.create();
        }
        catch (Exception ex)
        {
            System.out.println("N3vEditText::N3vEditText: Exception in constructor: " + ex.toString() );
        }
    }
    
    private static N3vEditText instance = null;
    
    public static N3vEditText createInstance()
    {
        instance = new N3vEditText();
        return instance;
    }
    
    /**
     * Does nothing while another cookie is active. The text is set and the dialog shown on the UI
     * thread through the static instance; activeCookie is set right after posting, so
     * readTextField can report pending before the dialog appears.
     */
    void showTextField(int left, int top, int right, int bottom, String text, int cookie, boolean isMultiLine)
    {
        try
        {
            if (activeCookie == -1)
            {
                dialogStatus = Status.Pending;
                
                originalText = text;
                
                int mode = EditorInfo.TYPE_CLASS_TEXT;
                
                if (isMultiLine)
                    mode |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
                
                editBox.setInputType(mode);
                
                final NvEventQueueActivity activity = NvEventQueueActivity.getInstance();
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            instance.editBox.setText(text);
                            instance.editBox.setSelectAllOnFocus(true);
                            instance.editBoxDialog.show();
                            instance.editBox.requestFocus();
                        }
                        catch (WindowManager.BadTokenException ex)
                        {
                            System.out.println("N3vEditText::showTextField.runOnUiThread() : Exception while showing dialog: " + ex.toString() );
                        }
                    }
                });


                activeCookie = cookie;
            }
        }
        catch (WindowManager.BadTokenException ex)
        {
            System.out.println("N3vEditText::showTextField: Exception while creating dialog: " + ex.toString() );
        }
    }
    
    /**
     * Clears the active cookie whatever cookie is passed, so the next showTextField can open the
     * dialog.
     */
    void hideTextField(int cookie)
    {
        dialogStatus = Status.Pending;
        activeCookie = -1;
        NvEventQueueActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                instance.editBoxDialog.dismiss();
            }
        });
    }
    
    /**
     * Status 1 means editing is still going on, with the text typed so far. Status 0 means
     * finished: OK gives the edited text and Cancel the text passed to showTextField. A cookie
     * that is not active gets "Invalid Text Field" with status 0, and an exception yields null.
     */
    TextData readTextField(int cookie)
    {
        try
        {
            TextData ret = new TextData();
            
            if (activeCookie == cookie)
            {
                if (dialogStatus == Status.Ok)
                {
                    ret.text = editBox.getText().toString();
                    
                    ret.status = 0;
                }
                else if (dialogStatus == Status.Cancel)
                {
                    ret.text = originalText;
                    ret.status = 0;
                }
                else
                {
                    ret.text = editBox.getText().toString();
                    
                    ret.status = 1;
                }
            }
            else
            {
                ret.text = "Invalid Text Field";
                ret.status = 0;
            }
            
            return ret;
        }
        catch (Exception ex)
        {
            System.out.println("N3vEditText::readTextField: Exception while reading dialog: " + ex.toString() );
        }
        
        return null;
    }
    
    private EditText editBox;
    private AlertDialog editBoxDialog;
    /**
     * -1 means no dialog request is active.
     */
    private int activeCookie = -1;
    /**
     * Returned by readTextField when the dialog was cancelled.
     */
    private String originalText;

    private enum Status
    {
        Pending,
        Ok,
        Cancel
    }
    
    private Status dialogStatus = Status.Pending;

    
    public class TextData
    {
        public String text;
        public int status;
    }
};
