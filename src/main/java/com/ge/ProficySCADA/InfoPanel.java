/*
 * Builds a small pop-up panel holding a button that opens a bundled PDF user guide, with a line of
 * version text below it. initialize() creates the content layout, the button and the text, and
 * must run before show(); show() measures that layout to place the panel centred just above an
 * anchor view. Clicking the button calls showHelp(), which copies the PDF raw resource to a file
 * and asks another activity to display it, reporting failures in alert dialogs. On every layout
 * pass, the inner layout class calls fitText() to shrink the button label to the panel width.
 */
package com.ge.ProficySCADA;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

//////////////////////////////////////////////////////////////////////////
/**
 * Defines a pop-up window which contains a user guide button
 * and the application version info.
 */
//////////////////////////////////////////////////////////////////////////
public class InfoPanel extends PopupWindow {
    /**
     * m_Layout is created by initialize() and read by show(), so show() before initialize() has no
     * layout to measure. helpButton and helpButtonText are read by fitText() on every layout pass.
     */
    Context            m_Context;
    GGInfoPanelView    m_Layout;
    Button             helpButton;
    String             helpButtonText;

    //////////////////////////////////////////////////////////////////////////
    public InfoPanel(Context context) {
        // Only the context is stored here; the window content is built later by initialize().
        super(context);

        m_Context = context;
    }

    //////////////////////////////////////////////////////////////////////////
    public void showHelp() {
        // This outer try catches IOException from writing the file or reading the raw resource.
        // Failures from starting the viewer are handled by the inner try below.
        try {
            // The file name comes from the app_name string. The same file is overwritten on every
            // call, because FileOutputStream truncates an existing file.
            String fileName = m_Context.getString(R.string.app_name) + "_UserGuide.pdf";
            File file;

            // Below API 23 (M) the guide goes to the public Downloads directory. From M on it goes
            // to a "help" folder in the app's private files directory, which another app can reach
            // only through the FileProvider URI built further down.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Get the directory for the user's public downloads directory.
                File internalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                // Make sure the directory exists.
                internalStorage.mkdirs();

                // Generate the file object.
                file = new File(internalStorage, fileName);
            } else {
                // mkdirs() reports failure only through its return value, which is ignored here.
                // If the folder cannot be made, the failure shows up as an IOException when the
                // output stream opens.
                String path = m_Context.getFilesDir().getAbsolutePath() + "/help";
                File internalStorage = new File(path);
                internalStorage.mkdirs();
                file = new File(internalStorage, fileName);
            }

            // Generate the output stream, and the input stream from the raw resource; both are
            // closed even when the copy fails.
            try (FileOutputStream out = new FileOutputStream(file);
                 InputStream in = m_Context.getResources().openRawResource(R.raw.android_client_user_guide)) {

                // Copy bytes from input to output.
                byte [] buffer = new byte[256];
                // The copy uses a 256-byte buffer and writes exactly bytesRead bytes each pass, so
                // a short final read is not padded. read() returns -1 at end of stream, which ends
                // the loop.
                int bytesRead = in.read(buffer, 0, buffer.length);
                while (bytesRead != -1) {
                    out.write(buffer, 0, bytesRead);
                    bytesRead = in.read(buffer, 0, buffer.length);
                }
            }

            // The URI scheme and the flags must match the storage branch chosen above: a plain
            // file URI for the public Downloads file, or a FileProvider content URI for the
            // private file.
            Uri uri;
            int flag;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                uri = Uri.fromFile(file);
            } else {
                // The authority is the package name plus ".fileprovider"; it has to match a
                // provider the app declares, or getUriForFile throws.
                // FLAG_GRANT_READ_URI_PERMISSION lets the viewing activity open the content URI.
                uri = FileProvider.getUriForFile(m_Context, m_Context.getPackageName()+".fileprovider", file);
                flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION;
            }

            // Giving the MIME type "application/pdf" lets the system pick an installed app that
            // handles PDFs.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(flag);
            intent.setDataAndType(uri, "application/pdf");

            // A missing PDF viewer gets its own message. Any other exception from startActivity
            // shows a generic error with the exception message appended.
            try
            {
                m_Context.startActivity(intent);
            }
            catch( ActivityNotFoundException e )
            {
                // The dialog is built on m_Context, but its strings come from the resources of
                // GoGlobalActivity.mainActivity, so that static must be set before this runs. The
                // dismiss button's listener does nothing; tapping it just closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(m_Context);
                dialog.create();
                dialog.setNeutralButton(GoGlobalActivity.mainActivity.getResources().getString (R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
                dialog.setMessage(GoGlobalActivity.mainActivity.getResources().getString (R.string.no_pdf));
                dialog.setTitle(GoGlobalActivity.mainActivity.getResources().getString (R.string.pdf_viewer));
                dialog.show();
            }
            catch( Exception e )
            {
                // Unlike the IOException dialog below, this message ends with " : " and the
                // exception's own message.
                AlertDialog.Builder dialog = new AlertDialog.Builder(m_Context);
                dialog.create();
                dialog.setNeutralButton(GoGlobalActivity.mainActivity.getResources().getString (R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
                dialog.setMessage(GoGlobalActivity.mainActivity.getResources().getString (R.string.pdf_error_string) + " : " + e.getMessage());
                dialog.setTitle(GoGlobalActivity.mainActivity.getResources().getString (R.string.pdf_error));
                dialog.show();
            }
        }
        catch( IOException e )
        {
            // Reached when the PDF could not be written; the dialog shows the generic error text
            // with no exception detail.
            AlertDialog.Builder dialog = new AlertDialog.Builder(m_Context);
            dialog.create();
            dialog.setNeutralButton(GoGlobalActivity.mainActivity.getResources().getString (R.string.dismiss), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            dialog.setMessage(GoGlobalActivity.mainActivity.getResources().getString (R.string.pdf_error_string));
            dialog.setTitle(GoGlobalActivity.mainActivity.getResources().getString (R.string.pdf_error));
            dialog.show();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    public void initialize() {
        // Based on the current screen dpi, calculate height of the buttons contained
        //      by popup window.
        DisplayMetrics metrics = new DisplayMetrics();
        ((GoGlobalActivity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Both rows are 0.3 inch tall, using the vertical dpi: at ydpi 320 that is (int) 96.0 = 96
        // px each.
        int buttonHeight = (int) (metrics.ydpi * 0.3);

        // Set up the pop-up window.
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The panel is made focusable and allowed to work alongside the input method.
        setInputMethodMode(INPUT_METHOD_NEEDED);
        setFocusable(true);

        // Create the layout which holds the panel contents.
        m_Layout = new GGInfoPanelView(m_Context);
        // The background is a dark grey at alpha 100 out of 255, so the panel is partly
        // see-through.
        m_Layout.setBackgroundColor(Color.argb(100, 20, 20, 20));
        m_Layout.setOrientation(LinearLayout.VERTICAL);
        m_Layout.setPadding(10, 10, 10, 5);
        setContentView(m_Layout);

        // Set up button height layout.
        ViewGroup.LayoutParams buttonLayoutStyle = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);

        // Create help button, set it up etc.
        helpButton = new Button(m_Context);
        // The user_guide string is used as a format pattern with app_name as its argument. The
        // result is kept in helpButtonText so that fitText() measures the same text that is shown.
        helpButtonText = String.format(GoGlobalActivity.mainActivity.getResources().getString (R.string.user_guide), m_Context.getResources().getString(R.string.app_name));
        helpButton.setText(helpButtonText);
        helpButton.setSingleLine();
        helpButton.setTextColor(Color.BLACK);
        helpButton.setBackgroundColor(Color.WHITE);
        // The click runs showHelp() on the UI thread, so the file copy and the dialogs happen
        // there too.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });
        m_Layout.addView(helpButton, buttonLayoutStyle);

        // Create text showing version info, set it up etc.
        ViewGroup.LayoutParams versionInfo = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
        TextView version = new TextView(m_Context);
        // The label joins app_name, the literal " Version " and app_version.
        version.setText(m_Context.getString(R.string.app_name) + " Version " + m_Context.getString(R.string.app_version));
        version.setBackgroundColor(Color.BLACK);
        version.setTextColor(Color.WHITE);
        version.setGravity(android.view.Gravity.CENTER);
        version.setPadding(5, 0, 0, 0);
        m_Layout.addView(version, versionInfo);
    }

    //////////////////////////////////////////////////////////////////////////
    // Shrinks the help button text until it fits the given width (minimum size 6 px).
    private void fitText(int textBoxWidth) {
        // fitText() starts from the button's current size in pixels and tests smaller sizes with a
        // separate Paint, so the button itself changes only once, at the end.
        Paint myPaint = new Paint();
        float trySize = helpButton.getTextSize();
        boolean changed = false;
        myPaint.setTextSize(trySize);
        float textWidth = myPaint.measureText(helpButtonText);
        // The size drops 1 px at a time until the text fits or the size reaches 6 px. For example,
        // a 40 px label measuring 300 px in a 250 px box stops at the first size where the
        // measured width is 250 or less. Because each call starts from the current size, the text
        // is never enlarged again later.
        while (textWidth > textBoxWidth && trySize > 6 )
        {
            trySize -= 1;
            myPaint.setTextSize( trySize );
            textWidth = myPaint.measureText(helpButtonText);
            changed = true;
        }
        // setTextSize is called only when the size changed, which avoids another layout request
        // when the text already fits. COMPLEX_UNIT_PX matches the pixel value that getTextSize
        // returned.
        if ( changed == true )
        {
            helpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Show method that we can call to display the pop-up window.
     * @param anchor The view the pop-up window is centered above.
     */
    //////////////////////////////////////////////////////////////////////////
    public void show(View anchor) {
        // This section helps to calculate the sizes and places the pop-up window.
        int xPos;
        int yPos;
        int measuredWidth;
        // The raw value 10000 has both MeasureSpec mode bits clear, so it acts as an UNSPECIFIED
        // spec and the layout reports its natural size.
        m_Layout.measure(10000, 10000);
        // showAsDropDown places the window below the anchor's bottom edge. Subtracting both
        // heights moves the panel up so that its bottom sits on the anchor's top: a 200 px panel
        // over an 80 px anchor gives -280.
        int scrollFromOffset = -(m_Layout.getMeasuredHeight() + anchor.getHeight());
        measuredWidth = anchor.getWidth();
        // This centres the panel over the anchor: a 400 px anchor and a 300 px panel give 200 -
        // 150 = 50.
        xPos = (measuredWidth / 2) - (m_Layout.getMeasuredWidth() / 2);
        yPos = scrollFromOffset;

        showAsDropDown(anchor, xPos, yPos);
    }

    //////////////////////////////////////////////////////////////////////////
    ///
    /// Simple subclass of LinearLayout which overrides the onLayout method
    /// in order to re-adjust the help button text size.
    ///
    //////////////////////////////////////////////////////////////////////////
    class GGInfoPanelView extends LinearLayout {
        /**
         * This inner class can reach helpButton and fitText() because it is a non-static inner
         * class of the panel.
         */
        public GGInfoPanelView(Context context) {
            super(context);
        }

        /**
         * fitText runs with the new width (r - l) before the children are laid out, so the
         * shrunken label size is in place during this pass.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            fitText(r - l);
            super.onLayout(changed, l, t, r, b);
        }
    }
};
