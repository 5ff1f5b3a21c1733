/*
 * A dialog with no title bar that asks for a user name and password before connecting. setData
 * takes a copy of the connection details, and initialize builds the whole view in code, so both
 * must run before connect. connect checks that a user name was entered and writes both fields into
 * the copy. It then starts a gateway or host connection through the main activity, chosen by the
 * copy's isGateway flag, and closes the dialog.
 */
package com.ge.ProficySCADA;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TempCredentialsDialog extends Dialog
{
   ConnectionData data;
   Context m_Context;
   EditText      userName;
   EditText      password;
   LinearLayout   m_Layout;
   
   public TempCredentialsDialog(Context context)
   {
      super(context);
      m_Context = context;
      requestWindowFeature(Window.FEATURE_NO_TITLE);
   }
   
   public void setData( ConnectionData cd )
   {
      // Fills a new ConnectionData through copy, so the user name and password are written into
      // this dialog's own object.
      data = new ConnectionData();
      data.copy( cd );
   }

   public void connect()
   {
      InputMethodManager imm;
      
      // Only the user name is required; an empty password passes. On failure the dialog stays open
      // behind the alert.
      if (userName.getEditableText().toString().length() == 0)
      {
         AlertDialog.Builder alert_build;

         alert_build = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
         alert_build.create();

         alert_build.setPositiveButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int id){}

         });

         alert_build.setMessage( GoGlobalActivity.mainActivity.getResources().getString(R.string.username_missing_msg));
         alert_build.setTitle( GoGlobalActivity.mainActivity.getResources().getString(R.string.data_missing));

         alert_build.show();
      }
      else
      {
         imm = (InputMethodManager) GoGlobalActivity.mainActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
         // The keyboard is hidden before the dismiss below, using the user name field's window
         // token.
         imm.hideSoftInputFromWindow( userName.getWindowToken(), 0);
         
         data.user = new String(userName.getEditableText().toString());
         data.password = new String( password.getEditableText().toString());
         
         // The filled copy is handed off here; dismiss runs after the connection call returns.
         if( data.isGateway == true ) GoGlobalActivity.mainActivity.connect2Gateway( data );
         else GoGlobalActivity.mainActivity.connect2Host( data );
         dismiss();
      }
   }

   /**
    * Replaces Dialog.cancel with a plain dismiss, and the Cancel button calls it.
    */
   public void cancel()
   {
      dismiss();
   }

   /**
    * Creates the userName and password fields that connect reads, so calling connect before this
    * would find them null.
    */
   public void initialize()
   {
      RelativeLayout.LayoutParams params;
      LayoutParams rowParams;

      DisplayMetrics metrics = new DisplayMetrics();
      ((GoGlobalActivity) m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

      // Sizes are fractions of an inch taken from the screen dpi. At 320 dpi this gives a header
      // of 96 px, rows of 80, buttons of 64 and a label column of 288.
      int header_height = (int)(metrics.ydpi * 0.3);
      int row_height = (int)(metrics.ydpi * 0.25);
      int button_height = (int)(metrics.ydpi * 0.2);
      int footer_height = (int)(metrics.ydpi * 0.3);
      int column1_width = (int)(metrics.xdpi * 0.9);
      
//do not close the Credentials Dialog on a touch outside
      setCanceledOnTouchOutside( false );
      
      LayoutInflater inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // add a linear layout in the dialog.
      m_Layout = new LinearLayout(m_Context);
      // Children stack in the order they are added: header, footer, then the input fields. This
      // puts the button bar above the input rows.
      m_Layout.setBackgroundColor(Color.LTGRAY);
      m_Layout.setOrientation(LinearLayout.VERTICAL);
      setContentView(m_Layout);

      LayoutParams fieldsParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

      rowParams = new LayoutParams(LayoutParams.FILL_PARENT, row_height );
      params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, header_height );
      RelativeLayout header = new RelativeLayout(m_Context);
      header.setBackgroundColor(Color.argb(255, 29, 80, 145));
      m_Layout.addView(header, params);


      TextView tv = new TextView(m_Context);
      tv.setText( R.string.credentials );
      tv.setGravity(Gravity.CENTER);
      tv.setTextColor(Color.WHITE);
      tv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 24 );
      params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      header.addView(tv, params);

      RelativeLayout footer = new RelativeLayout(m_Context);
      footer.setBackgroundColor(Color.argb(255, 150, 180, 210));
      footer.setPadding(10, 0, 10, 0);
      params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, footer_height );
      m_Layout.addView(footer, params);


      // Connect is pinned to the right and Cancel to the left, each one label-column wide.
      params = new RelativeLayout.LayoutParams(column1_width, button_height );
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.CENTER_VERTICAL);

      tv = new TextView(m_Context);
      tv.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.connect));
      tv.setTextColor(Color.WHITE);
      tv.setGravity(Gravity.CENTER);
      tv.setBackgroundColor(Color.argb(255, 23, 63, 111));
      tv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 18 );
      tv.setOnClickListener( new View.OnClickListener()
      {
         public void onClick(View v)
         {
            connect();
         }
        });
      footer.addView(tv, params);

      params = new RelativeLayout.LayoutParams( column1_width, button_height);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.CENTER_VERTICAL);

      tv = new TextView(m_Context);
      tv.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel));
      tv.setTextColor(Color.WHITE);
      tv.setGravity(Gravity.CENTER);
      tv.setBackgroundColor(Color.argb(255, 23, 63, 111));
      tv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 18 );
      tv.setOnClickListener( new View.OnClickListener()
      {
         public void onClick(View v)
         {
            cancel();
         }
        });

      footer.addView(tv, params);

      // add username and password fields
      LinearLayout fields = new LinearLayout(m_Context);
      fields.setBackgroundColor(Color.WHITE);
      fields.setOrientation(LinearLayout.VERTICAL);
      m_Layout.addView(fields, fieldsParams);

      // add username field
      RelativeLayout row = new RelativeLayout(m_Context);
      row.setPadding(10, 1, 1, 1);
      fields.addView(row, rowParams);

      tv = new TextView( GoGlobalActivity.mainActivity );
      tv.setText( R.string.username_upper );
      tv.setTextColor( Color.argb( 255, 23, 63, 111) );
      tv.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
      tv.setPadding(0, 0, 10, 0);
      tv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 18 );
      // Ids 1 and 2 are the anchors for the RIGHT_OF rules that place each edit box after its
      // label. Ids 3 and 4 let the two edit boxes point focus at each other.
      tv.setId(1);
      params = new RelativeLayout.LayoutParams( column1_width, LayoutParams.MATCH_PARENT);
      row.addView(tv, params);

      // Inflated with no parent, so the size comes from the RelativeLayout params passed to
      // addView below.
      userName = (EditText) inflater.inflate(R.layout.ggedittext, null);
      userName.setHint(R.string.username_lower);
      userName.setEnabled(true);
      userName.setHintTextColor(Color.argb(255, 180, 180, 180));
      userName.setTextColor(Color.BLACK);
      userName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      userName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
      userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      userName.setSingleLine();
      userName.setId(3);

      params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.RIGHT_OF, 1 );
      row.addView(userName, params);

      //add password view
      row = new RelativeLayout(m_Context);
      row.setPadding(10, 1, 1, 1);
      fields.addView(row, rowParams);

      tv = new TextView( GoGlobalActivity.mainActivity );
      tv.setText( R.string.password_uppser );
      tv.setTextColor( Color.argb( 255, 23, 63, 111) );
      tv.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
      tv.setPadding(0, 0, 10, 0);
      tv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 18 );
      tv.setId(2);
      params = new RelativeLayout.LayoutParams( column1_width, LayoutParams.MATCH_PARENT);
      row.addView(tv, params);

      password = (EditText) inflater.inflate(R.layout.ggedittext, null);
      password.setHint(R.string.password_lower);
      password.setEnabled(true);
      password.setHintTextColor(Color.argb(255, 180, 180, 180));
      password.setTextColor( Color.BLACK );
      password.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      password.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
      password.setSingleLine();
      // The password variation masks the typed characters, and suggestions are off for both
      // fields.
      password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      password.setId(4);
      
      params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.RIGHT_OF, 2);
      row.addView(password, params);
      
      // Moving focus in any direction from either field lands on the other field.
      userName.setNextFocusDownId(password.getId());
      userName.setNextFocusRightId(password.getId());
      userName.setNextFocusUpId(password.getId());
      userName.setNextFocusLeftId(password.getId());
      password.setNextFocusDownId(userName.getId());
      password.setNextFocusRightId(userName.getId());
      password.setNextFocusUpId(userName.getId());
      password.setNextFocusLeftId(userName.getId());
   }
}
