/*
 * Sends the current Document as a PDF mail attachment, first asking for a home address when none
 * is saved. The constructor picks the path: with an empty saved address or with onlySet true it
 * opens the setup dialog, otherwise it goes straight to sendMail. The dialog writes the address,
 * body text and add-date flag to Prefs, and sendMail reads those same prefs back when it builds
 * the intent. Prefs is therefore the shared state between the two steps.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.text.DateFormat;

// Open the dialog that lets the user send the present doc as PDF. 
// Allows for modification of the target address and message text.
// Sends the file as an attachment.
public class QuickMail {
    Activity parent;
    Document mDoc = null;
   
    public QuickMail(Activity activity, Document doc, boolean onlySet) {
        parent = activity;
        mDoc = doc;
        // An empty saved address forces the dialog even when onlySet is false, so the first send
        // always asks for an address.
        if (Prefs.getHomeMail(parent).length() == 0 || onlySet)
            setHomeMail(parent, onlySet);
        else 
            sendMail();
    }

    /**
     * The PDF path is set in process and read in postprocess, so postprocess relies on process
     * having already run for the same task.
     */
    final void sendMail() {
        new TaskWithProgress(parent) {
            private String pathToSend;

            void process() {
                // The temp file is named from the normalized project name, while the mail subject
                // below uses the plain project name.
                pathToSend = Utils.tmpPdfFile(parent, mDoc.getNormalizedProjectName());
                PDFUtils.saveDocAsPDF(mDoc, parent, pathToSend);
            }
            
            void postprocess(){
                // A send carries the attachment, and its ACTION_SENDTO selector with a mailto URI
                // offers only mail apps. The address is read from prefs at send time, so a value
                // just saved in the dialog is used.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/pdf");
                intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Prefs.getHomeMail(parent), null)));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { Prefs.getHomeMail(parent) });
                String name = mDoc.getProjectName();
                // With the flag on, a project named Receipts gets a subject of Receipts followed
                // by its creation date in parentheses, formatted in the default locale's style.
                if (Prefs.getAddDateToHomeMail(parent))
                    name += " (" +  DateFormat.getDateInstance().format(mDoc.getCreationTime()) + ")";
                intent.putExtra(Intent.EXTRA_SUBJECT, name);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, Prefs.getHomeMailText(parent));
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathToSend)));
                parent.startActivity(intent);
            }
        };
    }
    
    private void setHomeMail(Activity activity, boolean onlySet) {
        final Dialog dialog = new Dialog(parent);
        Rect dialogSize = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(dialogSize);
        LayoutInflater dialogInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogView = dialogInflater.inflate(R.layout.quick_mail_setup, null);
        // Integer math on the smaller side of the visible frame: a 1080 by 1920 frame gives 1080 *
        // 3 / 4 = 810 pixels as the minimum width.
        dialogView.setMinimumWidth(Math.min(dialogSize.width(), dialogSize.height()) * 3 / 4);
        
        dialog.setContentView(dialogView);
        dialog.setTitle(parent.getString(R.string.set_home_address));
        final EditText edit = (EditText) dialog.findViewById(R.id.home_mail);
        String default_email = Prefs.getHomeMail(activity);
        // Fields are filled only from non-empty prefs, so an unset value leaves whatever the
        // layout shows.
        if (default_email.length() != 0)
            edit.setText(default_email);
        final EditText mailText = (EditText) dialog.findViewById(R.id.mail_text);
        default_email = Prefs.getHomeMailText(activity);
        if (default_email.length() != 0)
            mailText.setText(default_email);
        final CheckBox addDate  = (CheckBox) dialog.findViewById(R.id.add_date);
        addDate.setChecked(Prefs.getAddDateToHomeMail(activity));

        // Cancel saves nothing and sends nothing.
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String address_text = edit.getText().toString();
                    // The address is stored as typed, even if it is empty; an empty one makes the
                    // next QuickMail open this dialog again.
                    Prefs.setHomeMail(parent, address_text);
                    Prefs.setHomeMailText(parent, mailText.getText().toString());
                    Prefs.setAddDateToHomeMail(parent, addDate.isChecked());
                    dialog.dismiss();
                    // In setup-only mode OK just saves; otherwise it continues into the send with
                    // the values just stored.
                    if (!onlySet)
                        sendMail();
                }
            });
        dialog.show();
    }
}
