/*
 * Builds an Android Dialog from the wait layout, with no title, a dimmed background, and back
 * presses ignored. initDialog must run before getInfoText, which looks up the info text inside
 * that dialog.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import in.co.norvivia.ilock_key.R;

public class LoadingDialog {

    public Context context;
    public Dialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void initDialog(){
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_progress_background));
        dialog.setContentView(R.layout.dialog_wait);
        dialog.getWindow().setDimAmount(0.4f);
        dialog.setCancelable(false);
    }

    public TextView getInfoText(){
        // Throws NullPointerException if initDialog was never called, because dialog is still null
        // then.
        return (TextView)dialog.findViewById(R.id.txt_info);
    }

}
