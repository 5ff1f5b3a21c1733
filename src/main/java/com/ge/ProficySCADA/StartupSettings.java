/*
 * Saves the app's startup options to a private file named STARTUP_DATA as a binary record, and
 * loads them back. The record starts with a format number, and readSettings uses that number to
 * skip fields that older files never held. Those fields keep the defaults set in the field
 * initializers. writeSettings always writes the full current layout, so the field order there must
 * match the read order for format 6.
 */
package com.ge.ProficySCADA;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartupSettings
{
   /**
    * Written first in every record. If a field is appended, bump this and read the new field
    * behind a matching ">=" check, so older files still load with the field's default.
    */
   public static final int SETTINGS_FILE_FORMAT_ID = 6;

   public boolean  m_autoHideToolbar = false;

   public boolean  m_autoConnect = false;

   public String   m_autoLaunch = new String("");

   public boolean  m_allowGatewayConnections = false;

   public boolean  m_scaleSessionResolution = true;

   public int      m_resolutionWidth = 0;

   public int      m_resolutionHeight = 0;

   public boolean  m_autoKeyboard = true;


   StartupSettings()
   {
   }

   public void readSettings( Context context )
   {
      // A missing file throws an IOException, which is caught below, so a first run simply keeps
      // every default.
      try( FileInputStream   file_in = context.openFileInput( "STARTUP_DATA" ) )
      {
         DataInputStream   data_in = new DataInputStream( file_in );

         int   settings_file_format_id = data_in.readInt();

         // Older formats omit this flag. For example, a format 2 file goes straight from the id to
         // the toolbar flag and the launch string, so the reads must follow this exact order.
         if( settings_file_format_id >= 3 )
         {
            m_allowGatewayConnections = data_in.readBoolean();
            // the stored value is read past but gateway connections stay disabled
            m_allowGatewayConnections = false;
         }

         if( settings_file_format_id >= 2 )
         {
            m_autoHideToolbar = data_in.readBoolean();
            m_autoLaunch = data_in.readUTF();
         }

         // Present in every format, so it is read with no version check.
         m_autoConnect = data_in.readBoolean();

         if( settings_file_format_id >= 4 )
         {
            m_scaleSessionResolution = data_in.readBoolean();
         }

         if( settings_file_format_id >= 5 )
         {
            // A width and height of 0 are the defaults for any file older than format 5.
            m_resolutionWidth = data_in.readInt();
            m_resolutionHeight = data_in.readInt();
         }

         if( settings_file_format_id >= 6 )
         {
            m_autoKeyboard = data_in.readBoolean();
         }

         // On an IOException any fields read before the failure keep their loaded values while the
         // rest stay at their defaults.
      }
      catch( IOException e )
      {
         // lets use the defaults..
      }
   }

   public void writeSettings( Context context )
   {
      try
      {
         FileOutputStream   file_out = context.openFileOutput( "STARTUP_DATA", Context.MODE_PRIVATE );
         DataOutputStream   data_out = new DataOutputStream( file_out );

         // The write order here must match the order readSettings consumes for format 6; swapping
         // two writes would shift every later field on load.
         data_out.writeInt( SETTINGS_FILE_FORMAT_ID );
         data_out.writeBoolean( m_allowGatewayConnections );
         data_out.writeBoolean( m_autoHideToolbar );
         data_out.writeUTF(m_autoLaunch);
         data_out.writeBoolean( m_autoConnect );
         data_out.writeBoolean( m_scaleSessionResolution );
         data_out.writeInt( m_resolutionWidth );
         data_out.writeInt( m_resolutionHeight );
         data_out.writeBoolean( m_autoKeyboard );

         file_out.close();
      }
      catch( IOException e )
      {
         e.printStackTrace();
      }
   }
}
