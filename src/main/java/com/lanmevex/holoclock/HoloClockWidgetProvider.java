/*
 * Draws a square clock-face bitmap and pushes it into every widget instance of this provider. A
 * broadcast carrying MY_WIDGET_UPDATE or boot-completed goes through onReceive into onUpdate,
 * which calls updateAppWidget once per id. updateAppWidget reads that widget's preferences, picks
 * a click target from clockImpls, and renders the holo or classic face through getBitmap. The
 * static alarmManager and pendingIntent are assigned only through SaveAlarmManager and are
 * cancelled in onDisabled, so SaveAlarmManager must have run for that cancel to reach an alarm.
 * onDeleted removes each deleted widget's preference file.
 */
package com.lanmevex.holoclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.FloatMath;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;

public class HoloClockWidgetProvider extends AppWidgetProvider {
	
	  /**
	   * Static because a receiver object does not outlive the broadcast it handles, so onDisabled
	   * can only reach what SaveAlarmManager stored here.
	   */
	  static PendingIntent pendingIntent;
	  static AlarmManager alarmManager;
	  /**
	   * onReceive compares the incoming action with this string; a match redraws every widget of
	   * this provider.
	   */
	  public static String MY_WIDGET_UPDATE="MY_OWN_WIDGET_UPDATE";
		
		/**
		 * Each row is a label, a package and an activity class; updateAppWidget uses only columns
		 * 1 and 2 and probes the rows in order.
		 */
		static String[][] clockImpls = {
			   {"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
			   {"Standar Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
			   {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
			   {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
			   {"Samsung Galaxy Clock", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"},
			   {"Standar Alarm Clock2", "com.google.android.deskclock", "com.android.deskclock.AlarmClock"},
			   {"Android 2.x Clock", "com.android.alarmclock","com.android.alarmclock.AlarmClock"}
			};
		
		
	    @Override
	    public void onEnabled(Context context) {
	        super.onEnabled(context);
	    }
	    
	    @Override
		public void onDeleted(Context context, int[] appWidgetIds) {
	    
			// When the user deletes the widget, delete the preference associated with it.
			for (int i =0;i<appWidgetIds.length;i++) {
				// Same name that updateAppWidget passes to getSharedPreferences, so this file
				// holds exactly that widget's settings; the directory is written out literally
				// rather than asked of the context.
				String Path="/data/data/com.lanmevex.holoclock/shared_prefs/" + String.valueOf(appWidgetIds[i]) + ".xml";
				final File file = new File(Path);
				if( file.exists() )
				    file.delete();
			}
			super.onDeleted(context, appWidgetIds);
		}
	    
	    
		@Override
	    public void onDisabled(Context context) {
	        try {            
	            // If SaveAlarmManager never ran, alarmManager is null and the resulting
	            // NullPointerException is swallowed here.
	            alarmManager.cancel(pendingIntent);
	        } catch (Exception e) {}
	        // After this, a later onDisabled without a new SaveAlarmManager call lands in the
	        // catch again.
	        alarmManager=null;
	        super.onDisabled(context);
	    }
		
		/** get alarmmanager and Pending intent for clearing later on it*/
		static void SaveAlarmManager(AlarmManager tAlarmManager, PendingIntent tPendingIntent) {
	        alarmManager=tAlarmManager;
	        pendingIntent=tPendingIntent;
	    }

	    @Override  
	    public void onReceive(Context context, Intent intent) { 
	        // The superclass routes the standard widget actions to onUpdate, onDeleted and so on;
	        // the two actions below are handled here instead.
	        super.onReceive(context, intent);

			if (MY_WIDGET_UPDATE.equals(intent.getAction()) || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// These broadcasts carry no widget ids, so all ids bound to this provider class
				// are fetched from the manager.
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
				this.onUpdate(context, appWidgetManager, appWidgetIds);
			}
	    }	    
	     
		@Override
		public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			final int N = appWidgetIds.length;
			// each one
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		}

		public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

				//get AlarmClockIntent to start on Click
				PackageManager manager = context.getPackageManager();
				Intent AlarmClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
				boolean ClockImplFound = false;
				// There is no break, so when several rows are installed the last matching row in
				// the table sets the component.
				for(int i = 0; i < clockImpls.length; i++) {
					String packageName  = clockImpls[i][1];
					String className    = clockImpls[i][2];
					try {
						ComponentName cn = new ComponentName(packageName, className);
						// Only the exception matters: getActivityInfo throws NameNotFoundException
						// for an uninstalled component, skipping the two lines below; the returned
						// info is discarded.
						manager.getActivityInfo(cn, PackageManager.GET_META_DATA);
						AlarmClockIntent.setComponent(cn);
						ClockImplFound = true;
					} catch (PackageManager.NameNotFoundException e) {}
				}
				
				// Get preferences
				SharedPreferences prefs = context.getSharedPreferences(String.valueOf(appWidgetId), Context.MODE_PRIVATE);
				// A widget with no saved settings gets blue, a digital readout, 12-hour text and
				// type 0 (holo). The colour is stored as a view id and matched against R.id
				// constants in the draw methods.
				int color=prefs.getInt("color", R.id.color_blue);
				boolean DrawDigitalClock=prefs.getBoolean("digital_enabled", true);
				boolean IS24format=prefs.getBoolean("24_format", false);
				int Type=prefs.getInt("type", 0);
				//get Time
				Calendar now = Calendar.getInstance();  
				// Calendar.HOUR runs 0 to 11 with AM_PM separate; the draw methods rebuild the
				// 24-hour value from both when needed.
				Bitmap bm=getBitmap(context, now.get(Calendar.MINUTE),  now.get(Calendar.HOUR), now.get(Calendar.AM_PM), color, DrawDigitalClock, IS24format, Type);
				
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
				views.setImageViewBitmap(R.id.image, bm);
				
				// Without any installed clock row, the image gets no click handler at all.
				if (ClockImplFound) {
					//Register an onClickListener
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, AlarmClockIntent, 0);					

					// Request code 0 and flags 0 are used for every widget id.
					views.setOnClickPendingIntent(R.id.image, pendingIntent);    
				}	
				appWidgetManager.updateAppWidget(appWidgetId, views);    

		}
		
		/** Gets BitmapImage*/
		static Bitmap getBitmap(Context context, int Minute, int HourD, int ampm, int color, boolean DrawDigitalClock, boolean IS24format, int Type) {
			Bitmap bm;
			// Type 0 selects the holo face; every other stored value falls through to the classic
			// face.
			if (Type==0) {
				bm=getHoloBitmap(context, Minute, HourD, ampm, color, DrawDigitalClock, IS24format);
			}
			else {
				bm=getClassicBitmap(context, Minute, HourD, ampm, color, DrawDigitalClock, IS24format);
			}
			return bm;
		}
		
		/** Gets the small widget width*/
		static int getWidgetWidth(Context context) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Raw screen size in pixels, used for width and height alike.
			int width = display.getWidth();
	        int height = display.getHeight();	        
	     	// half of the shorter screen side
	        return  ((width<height) ? width : height) / 2;		
		}
		
		/** Get normal android clock view*/
		static Bitmap getClassicBitmap(Context context, int Minute, int HourD, int ampm, int color, boolean DrawDigitalClock, boolean IS24format) {
			
			// These defaults survive only if color matches none of the cases below.
			int hour_color=R.color.Blue;
			int minute_color=R.color.BlueMiddle;
			int background_color=R.color.BlueDark;
			
			switch (color) {
			case R.id.color_blue:
				hour_color=R.color.Blue;
				minute_color=R.color.BlueDark;
				background_color=R.color.BlueMiddle;
				break;
			case R.id.color_green:	
				hour_color=R.color.Green;
				background_color=R.color.GreenDark;
				minute_color=R.color.GreenMiddle;				
				break;
			case R.id.color_yellow:
				hour_color=R.color.Yellow;
				minute_color=R.color.YellowDark;
				background_color=R.color.YellowMiddle;
				break;
			case R.id.color_red:
				hour_color=R.color.Red;
				minute_color=R.color.RedDark;
				background_color=R.color.RedMiddle;
				break;
			case R.id.color_purple:
				hour_color=R.color.Purple;
				background_color=R.color.PurpleDark;
				minute_color=R.color.PurpleMiddle;
				break;
			case R.id.color_black:
				minute_color=R.color.Black;
				hour_color=R.color.BlackDark;
				background_color=R.color.BlackMiddle;
				break;
			}
			
			// Hours as a fraction, e.g. 3:30 gives 3.5, so the hour sweep 30*3.5 is 105 degrees.
			final float FractionalHour=HourD+(Minute/60f);
			final int width=getWidgetWidth(context);	
			
			Paint paint = new Paint();
			// Square and ARGB so the corners outside the dial stay transparent.
			Bitmap workingBitmap = Bitmap.createBitmap(width, width,  Bitmap.Config.ARGB_8888);
			
			// Integer division happens before the float conversion; with width 240, radius and
			// middle are both 120 and left is 0, so rectf spans the whole bitmap.
			float radius=width/2;
			float middle=width / 2;
			Canvas c = new Canvas(workingBitmap);
			float left=middle-radius;
			RectF rectf = new RectF(left, left, left+(2*radius), left+(2*radius));

			//minute arc
		    left=radius/4f;
			// Inset radius/4 with a stroke of radius/2: for radius 120 the path runs 30 px in and
			// the stroke covers 0 to 60 px from the edge, the outer half of the radius.
			final RectF minute_rect = new RectF(left, left, 7*radius/4f, 7*radius/4f);
			//Make some background with gradient
			Shader shader = new SweepGradient(middle, middle, context.getResources().getColor(background_color), Color.BLACK);
			Matrix localM = new Matrix();
			// Rotating by -90 starts the sweep at twelve o'clock instead of three.
			localM.postRotate(-90, middle, middle);
			shader.setLocalMatrix(localM);
			paint.setShader(shader);
			paint.setAlpha(150);
			paint.setAntiAlias(true);
			c.drawArc(rectf, 0, 360, true, paint);
						
			//cross lines through the dial
			paint.reset();
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(0f); 
			//Draw transparent-white gradient lines		
			int[] Colors = new int[] { 0x00FFFFFF, Color.WHITE, 0x00FFFFFF };
			Shader linshader = new LinearGradient(0f, 0f, middle * 2f, 0f, Colors, null, Shader.TileMode.CLAMP);
			paint.setShader(linshader); 
			paint.setAlpha(100);
			//draw the lines horizontal 
			c.drawLine(2f, middle, (middle*2f)-2f, middle, paint);
			//draw lines vertical
			linshader = new LinearGradient(0f, 0f, 0f, middle * 2f, Colors, null, Shader.TileMode.CLAMP);
			paint.setShader(linshader); 
			c.drawLine(middle, 2f, middle,(middle*2f)-2f, paint);
			
			//drawMinutesArc
			paint.reset();
			paint.setColor(context.getResources().getColor(minute_color));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(radius/2f);
			paint.setAntiAlias(true);
			// Start -90 is twelve o'clock; Minute*6 gives degrees, e.g. 15 minutes sweeps 90.
			c.drawArc(minute_rect, - 90, Minute * 6, false, paint);
			
			//drawHourCircle
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(context.getResources().getColor(hour_color));
			//to cut away the minute Arc
			rectf.left+=radius/2f-0.2f;
			rectf.top=rectf.left-0.2f;
			rectf.right-=(radius/2f)-0.2f;
			rectf.bottom=rectf.right+0.2f;
			c.drawArc(rectf, -90, 30*FractionalHour, true, paint);
						
			// Calculate minute hand, MinuteHandAngle=(Minute/60)*360. 
			float handMinuteAngle = (float) ((Minute * 6 - 90) * (Math.PI / 180));			
			// Draw minutehand
			float cosinus = FloatMath.cos(handMinuteAngle);
			float sinus = FloatMath.sin(handMinuteAngle);
			paint.reset();
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			// Integer division: width 240 gives a 3 px stroke, and widths under 80 give 0, a
			// hairline.
			paint.setStrokeWidth(width/80); 
			c.drawLine(middle, middle, middle+ (cosinus *radius), middle+ (sinus * radius), paint);
			
			//Todraw hourHand 
			float handHourAngle = (float) ((30*FractionalHour - 90) * (Math.PI / 180));	
			float cosinus2 = FloatMath.cos(handHourAngle);
			float sinus2 = FloatMath.sin(handHourAngle);			 
			paint.setStrokeWidth(width/40); 
			c.drawLine(middle, middle, middle+ (cosinus2 * (radius/2f)), middle+ (sinus2 *(radius/2f)), paint);
			//short tail behind the centre
			c.drawLine(middle, middle, middle+ (cosinus2 *-1.5f), middle+ (sinus2 * -1.5f), paint);

			if (DrawDigitalClock) {
				paint.setTextAlign(Paint.Align.CENTER);
				// Integer arithmetic: width 240 gives 30 px text.
				paint.setTextSize(width*3/24);
				Paint.FontMetrics fm = paint.getFontMetrics();
				String dTime = "";
				// Turns 0 to 11 into 12 to 23 for PM; in 12-hour mode hour 0 is shown as 12.
				if (IS24format && ampm == Calendar.PM)
					HourD += 12;
				if (!IS24format && HourD == 0)
					HourD = 12;
				if (HourD <= 9)
					dTime += "0";
				dTime = dTime + HourD + ":";
				if (Minute <= 9)
					dTime += "0";
				dTime = dTime + Minute;
				// ascent is negative, so the baseline moves below the centre by a third of it,
				// roughly centring the digits vertically; x = middle + radius/2 puts them in the
				// right half.
				float top = middle - (fm.ascent / 3);				
				c.drawText(dTime, middle + (radius/2), top, paint);
			}
			 //Makeborder		
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2f); 
			rectf.left=1;
			rectf.top=1;
			rectf.right=middle*2f-1;
			rectf.bottom=rectf.right;
			
			Colors = new int[] { 0x00FFFFFF, Color.WHITE, 0x00FFFFFF };
			shader = new LinearGradient(0f, 0f, 0f, middle * 2f, Colors, null, Shader.TileMode.CLAMP);
			paint.setShader(shader); 
			c.drawOval(rectf, paint);
			
			return workingBitmap;
			
		}
		
		/** Get Holoclock view*/
		static Bitmap getHoloBitmap(Context context, int Minute, int HourD, int ampm, int color, boolean DrawDigitalClock, boolean IS24format) {
			
			int hour_color=R.color.Blue;
			int minute_color=R.color.BlueMiddle;
			int background_color=R.color.BlueDark;
			
			// Here the Dark shade feeds the background and the hour arc, the Middle shade the
			// minute ring.
			switch (color) {
			case R.id.color_blue:
				hour_color=R.color.Blue;
				background_color=R.color.BlueDark;
				minute_color=R.color.BlueMiddle;			
				break;
			case R.id.color_green:	
				hour_color=R.color.Green;
				background_color=R.color.GreenDark;
				minute_color=R.color.GreenMiddle;				
				break;
			case R.id.color_yellow:
				hour_color=R.color.Yellow;
				background_color=R.color.YellowDark;
				minute_color=R.color.YellowMiddle;
				break;
			case R.id.color_red:
				hour_color=R.color.Red;
				background_color=R.color.RedDark;
				minute_color=R.color.RedMiddle;
				break;
			case R.id.color_purple:
				hour_color=R.color.Purple;
				background_color=R.color.PurpleDark;
				minute_color=R.color.PurpleMiddle;
				break;
			case R.id.color_black:
				hour_color=R.color.Black;
				background_color=R.color.BlackDark;
				minute_color=R.color.BlackMiddle;
				break;
			}
			
			final float FractionalHour=HourD+(Minute/60f);
			final int width=getWidgetWidth(context);	

			Paint paint = new Paint();
			Bitmap workingBitmap = Bitmap.createBitmap(width, width,  Bitmap.Config.ARGB_8888);

			
			float radius=width/2;
			float middle=width / 2;
			Canvas c = new Canvas(workingBitmap);
			float left=middle-radius;
			RectF rectf = new RectF(left, left, left+(2*radius), left+(2*radius));

			//minute arc
		    left=radius/8f;
			// Inset radius/8 with stroke radius/4: for radius 120 the ring covers the outer 30 px.
			final RectF minute_rect = new RectF(left, left, 15*radius/8f, 15*radius/8f);
			//Make some background with gradient
			Shader shader = new SweepGradient(middle, middle, context.getResources().getColor(background_color), Color.BLACK);
			Matrix localM = new Matrix();
			localM.postRotate(-90, middle, middle);
			shader.setLocalMatrix(localM);
			paint.setShader(shader);
			paint.setAlpha(150);
			paint.setAntiAlias(true);
			c.drawArc(rectf, 0, 360, true, paint);
						
			//cross lines through the dial
			paint.reset();
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(0f); 
			//Draw transparent-white gradient lines		
			int[] Colors = new int[] { 0x00FFFFFF, Color.WHITE, 0x00FFFFFF };
			Shader linshader = new LinearGradient(0f, 0f, middle * 2f, 0f, Colors, null, Shader.TileMode.CLAMP);
			paint.setShader(linshader); 
			paint.setAlpha(100);
			//draw the lines horizontal 
			c.drawLine(2f, middle, (middle*2f)-2f, middle, paint);
			//draw lines vertical
			linshader = new LinearGradient(0f, 0f, 0f, middle * 2f, Colors, null, Shader.TileMode.CLAMP);
			paint.setShader(linshader); 
			c.drawLine(middle, 2f, middle,(middle*2f)-2f, paint);
			//draw the hour arc
			//to do AA
			final RectF hour_rect = new RectF((3*radius/8)-0.2f, (3*radius/8)-0.2f, (13*radius/8) + 0.2f, ((13*radius/8) + 0.2f));
			paint.reset();
			// The hour arc uses background_color; hour_color is kept for the centre disc.
			paint.setColor(context.getResources().getColor(background_color));
			paint.setStyle(Paint.Style.STROKE);
			//to do AA
			paint.setAntiAlias(true);
			paint.setStrokeWidth(radius/4f);
			c.drawArc(hour_rect, - 90, FractionalHour * 30, false, paint);
			
			//drawMinuteArc
			paint.setColor(context.getResources().getColor(minute_color));
			paint.setStrokeWidth(radius/4);
			//set shadow effects
			paint.setShadowLayer(8, 0f, 0f, Color.BLACK);
			c.drawArc(minute_rect, -90, Minute * 6, false, paint);
			
			//clear a ring along the bitmap edge
			Paint xPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			xPaint.setStyle(Paint.Style.STROKE);
			xPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			xPaint.setStrokeWidth(10f);
			RectF xRect = new RectF(-5f, -5f, radius*2f+5f,radius*2f+5f);
			c.drawArc(xRect, 0, 360, false, xPaint);
			//drawHourCircle
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(context.getResources().getColor(hour_color));
			//to cut away the hour arc
			rectf.left+=radius/2f;
			rectf.top+=radius/2f;
			rectf.right-=radius/2f;
			rectf.bottom-=radius/2f;
			c.drawArc(rectf, 0, 360, true, paint);
			
			// Drops the shadow layer and colour before the text and border.
			paint.reset();
			paint.setAntiAlias(true);

			if (DrawDigitalClock) {
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(width*3/24);
				Paint.FontMetrics fm = paint.getFontMetrics();
				String dTime = "";
				if (IS24format && ampm == Calendar.PM)
					HourD += 12;
				if (!IS24format && HourD == 0)
					HourD = 12;
				if (HourD <= 9)
					dTime += "0";
				dTime = dTime + HourD + ":";
				if (Minute <= 9)
					dTime += "0";
				dTime = dTime + Minute;
				float top = middle - (fm.ascent / 3f);
				// x = radius centres the digits on the dial's middle.
				c.drawText(dTime, radius, top, paint);
			}
			
			 //Makeborder		
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2f); 
			rectf.left=1;
			rectf.top=1;
			rectf.right=middle*2f-1;
			rectf.bottom=rectf.right;
			
			Colors = new int[] { 0x00FFFFFF, Color.WHITE, 0x00FFFFFF };
			shader = new LinearGradient(0f, 0f, 0f, middle * 2f, Colors, null, Shader.TileMode.CLAMP);
			paint.setShader(shader); 
			c.drawOval(rectf, paint);
			
			return workingBitmap;
		}

}
