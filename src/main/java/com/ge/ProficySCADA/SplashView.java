/*
 * Splash image that sets preventAutoLaunch on the main activity when tapped a second time; init
 * shows the background drawable stretched with FIT_XY.
 */
package com.ge.ProficySCADA;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class SplashView extends ImageView
{
	boolean bTappedOnce = false;
	Context m_Context;
	
	public SplashView(Context context)
	{
		super(context);
		m_Context = context;
		
		setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// The first tap only arms the flag; each later tap sets preventAutoLaunch.
				if(bTappedOnce == true)
				{
					GoGlobalActivity.mainActivity.preventAutoLaunch = true;
				}
				bTappedOnce = true;
			}
		});
	}
	
	public void init(int width, int height)
	{
		setImageResource(R.drawable.background);
		setScaleType(ScaleType.FIT_XY);
	}
}
