package net.eldador.llama.cria.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.telvania.dAmn.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.Scanner;

import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.licensing.License;
import net.eldador.llama.cria.android.util.licensing.LicenseType;

/**
 * Entry activity: starts the service, verifies the license (by local file or
 * against Google Play) and then opens ActivityNewChannel or ActivityAccountList,
 * or ends the application.
 */
public final class ActivityMain extends CriaActivity {

	private static final String FILE_LICENSE_TRIAL = "license_trial.dat";
	private static final String FILE_LICENSE_PRO = "license_pro.dat";
	private static final String FILE_LICENSE_MARKET = "license_market.dat";

	private static final long VERIFICATION_TIME_MIN = 1000 * 60 * 60 * 24; //in milliseconds, one day
	private static final long VERIFICATION_TIME_MAX = 1000 * 60 * 60 * 24 * 7; //in milliseconds, one week

	private enum FileVerificationState
	{
		FILE_OK,
		FILE_RENEW,
		FILE_EXPIRED,
		FILE_INVALID,
		FILE_NOT_FOUND;
	}

	private static FileVerificationState fileVerificationState;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onDestroy()
	{
		if(mChecker != null)
			mChecker.onDestroy();

		super.onDestroy();
	}

	@Override
	public final void onBind()
	{
		super.onBind();

		//start service
		startService(new Intent(this, ServiceCria.class));

		//verified internet connection
		if(hasNetworkConnection())
		{
			GAServiceManager.getInstance().setDispatchPeriod(60);

			verifyMarketLicense();
		}
		else
		{
			serviceCria.notifyInternetConnection();
			finish();
		}
	}
	
	private final void startApplication()
	{
		License license = getGenuineProLicense(); //if was ProGenuine, then its must be valid.

		if(license == null)
			license = getProLicense(); //if Pro was not found, then trial or lite must be checked.

		if(license == null)
			license = getTrialLicense();  //if trial was not found, then go for lite version.

		if(license == null)
			license = new License(LicenseType.LITE, 0);

		serviceCria.setLicense(license);


		if(license.getType() == LicenseType.LITE) //force defaults settings
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean("show_colors", false).commit();
			prefs.edit().putBoolean("send_colors", false).commit();
			prefs.edit().putBoolean("show_avatars", false).commit();
			prefs.edit().putBoolean("use_emote_cloud", false).commit();
			prefs.edit().putBoolean("auto_rejoin", false).commit();
			prefs.edit().putBoolean("show_timestamps", false).commit();
			prefs.edit().putBoolean("show_reasons", false).commit();
			prefs.edit().commit();
		}

		if(serviceCria.cria != null && serviceCria.cria.isConnected())
		{
			startActivity(new Intent(this, ActivityNewChannel.class));
			finish();
		}
		else
		{
			startActivity(new Intent(this, ActivityAccountList.class));
			finish();
		}
	}

	private final void endApplication()
	{
		stopService(new Intent(this, ServiceCria.class));
		finish();
	}
	
	private static LicenseChecker mChecker; 

	/** 
	 * Function: verifyMarketLicense
	 * Initiate the verification process.
	 * Validates user app license against Google Market server.
	 */
	private final void verifyMarketLicense()
	{
		//have to check license file. The flow is a little different that the common use.
			//if a file was not found (first time ever), then try to grab one from Market
			//if file found valid, continue
			//if file expired, renew from Market, and try to continue
			//if file invalid, check Market for Pro, otherwise continue

		fileVerificationState = verifyMarketLicenseByFile();
			Log.i("CRIA-LICENSE", "License verification file state: " + fileVerificationState.toString());

		if(fileVerificationState != FileVerificationState.FILE_OK)					
		{
			//Construct the LicenseCheckerCallback. The library calls this when done.
	        MyLicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback();

	        //Construct the LicenseChecker with a Policy.
	        
	        // Generate 20 random bytes, and put them here.
	        byte[] SALT = new byte[20];
	        
	        for (int i = 0; i < SALT.length; i++) {
				SALT[i] = (byte) ((int) (Math.round(Math.random()*255)-128));
			}

	        mChecker = new LicenseChecker(
	                this, new ServerManagedPolicy(this,
	                    new AESObfuscator(SALT, getPackageName(), getDeviceUUID())),
	                    "YOUR_LICENSING_PUBLIC_KEY"); // Your public licensing key.

	        mChecker.checkAccess(mLicenseCheckerCallback);			
		}
		else
		{
			Log.i("CRIA-LICENSE", "Verification by file successful!");
			startApplication();
		}
	}
		
	/**
	 * 
	 * @return FileVerificationState An enumerated object according to each specific scenario.
	 */
	private final FileVerificationState verifyMarketLicenseByFile()
	{

		File f;
		String tmpUID;
		String UID;
		Scanner in; 
		FileVerificationState state;

		try 
		{
			f = getFileStreamPath(FILE_LICENSE_MARKET);

			if(f.exists())
			{
				in = new Scanner(openFileInput(FILE_LICENSE_MARKET));
				tmpUID = in.next();

				long ts = in.nextLong();

				UID = Util.md5(getPackageName()+getDeviceUUID()+ts); //if user change the timestamp variable, the license will be  invalid

				if(tmpUID.equals(UID))
				{
					long curTime = System.currentTimeMillis(); //current date
					
					if(curTime >= ts) //if txt file time was NOT set in future (date earlier than now)
					{
						if(curTime <= ts + VERIFICATION_TIME_MAX) //if txt file still not expired (current date it less than txt file validity date) 
						{
							if(curTime <= ts + VERIFICATION_TIME_MIN) //if txt file needs not needs renewing
							{
								in.close();
								state = FileVerificationState.FILE_OK; //good to go, all is fine
							}
							else
							{
								in.close();
								state = FileVerificationState.FILE_RENEW; //try to renewal if possible, otherwise continue as if fine
							}
						}
						else
						{
							state = FileVerificationState.FILE_EXPIRED; //must be renewed, no way around it 
						}
					}							
					else
					{
					    in.close();
					    
					    Log.i("CRIA-LICENSING", "A");
					    state = FileVerificationState.FILE_INVALID;
					}
				}
				else
				{
					in.close();
					
					Log.i("CRIA-LICENSING", "B");
					state = FileVerificationState.FILE_INVALID;
				}
			}
			else
			{
				state = FileVerificationState.FILE_NOT_FOUND;
			}
		} catch (Exception e) 
		{
			e.printStackTrace();

			state = FileVerificationState.FILE_INVALID;
		}
		
		return state;
	}
		
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
		@Override
		public void allow(int reason) {

			Log.i("CRIA-LICENSE", "Verification by Market successful!");

			String UID;
			PrintWriter out;
            
            try {

				//(re)create the verification file with the current timestamp
				long ts = System.currentTimeMillis();

				UID = Util.md5(getPackageName()+getDeviceUUID()+ts);

				out = new PrintWriter(new BufferedOutputStream(getApplicationContext().openFileOutput(FILE_LICENSE_MARKET, Context.MODE_PRIVATE)));
				out.print(UID+" ");
				out.print(ts); //will set the validity date for the TXT file
				out.flush();
				out.close();

				Log.i("CRIA-LICENSE", "License verification file saved.");

			} catch (Exception e) 
			{
				e.printStackTrace();

				Log.i("CRIA-LICENSE", "License verification file failed to save.");
			}

			startApplication();
            
		}

		@Override
		public void dontAllow(int reason) {
			if(reason == Policy.RETRY) //license server could not be reached
			{
				if(fileVerificationState == FileVerificationState.FILE_RENEW)
				{
					//file is still valid, continue without renewing
					Log.i("CRIA-LICENSE", "Unable to renew file data, try again later.");
					
					startApplication();
				}
				else
				{
					String[] license = getPackageName().split("[.]+"); //do not use extra '\\' or '[]' will fail.

			        if(license[license.length-1].equals("pro"))
			        {
			        	serviceCria.notifyLicensing(false, "Please try again later.");

						//stop the service
						endApplication();
			        }
			        else //otherwise, it must be the LITE version, so it was UNlicensed (free), so continue
			        {
						Log.i("CRIA-LICENSE", "LITE license grab failed, continuing...");
						
						startApplication();
			        }
				}
				
			}
			else //any other reason: not licensed
			{				
				serviceCria.notifyLicensing(false, "Error: This app is NOT licensed!");

				//stop the service
				endApplication();
			}
		}
		
        @Override
        public void applicationError(int errorCode) {
        	switch(errorCode)
        	{
                case ERROR_INVALID_PACKAGE_NAME:
                	serviceCria.notifyLicensing(false, "Error: Invalid package name.");
                break;
                
                case ERROR_NON_MATCHING_UID:                	
                	serviceCria.notifyLicensing(false, "Error: UID does not match.");
                break;
    
                case ERROR_NOT_MARKET_MANAGED:
                	serviceCria.notifyLicensing(false, "Error: App is not market managed.");
                break;
                    
                case ERROR_CHECK_IN_PROGRESS:
                	serviceCria.notifyLicensing(false, "Error: Check already in progress.");
                break;
                    
                case ERROR_INVALID_PUBLIC_KEY:
                	serviceCria.notifyLicensing(false, "Error: Invalid public key.");
                break;
                    
                case ERROR_MISSING_PERMISSION:
                	serviceCria.notifyLicensing(false, "Error: You have insuficiant permission.");
                break;
        	}

			//stop the service
			endApplication();
        }
	}
	
	/**
	 * 
	 * @returns <b>License</b> will return a valid PRO license if the current app version is package 'pro'
	 */
	private final License getGenuineProLicense()
	{
		String[] license = getPackageName().split("[.]+"); //do not use extra '\\' or '[]' will fail.

        if(license[license.length-1].equals("pro"))
        {
        	return new License(LicenseType.PRO_GENUINE, 0); 
        }

		return null;
	}
	
 

	private final License getProLicense()
	{
		String tmpUID;
		String UID;
		Scanner in;
		File f;
		
		try 
		{
			f = getFileStreamPath(FILE_LICENSE_PRO);

			if(f.exists())
			{

				//read saved id
				in = new Scanner(openFileInput(FILE_LICENSE_PRO));
				tmpUID = in.next();

				//calculate serial number
				UID = Util.md5("PRO"+getPackageName()+getDeviceUUID());
				
				if(tmpUID.equals(UID))
				{
				
					return new License(LicenseType.PRO, 0); 
				}
				
				in.close();
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		//if there was an error, then reset to LITE
		deleteFile(FILE_LICENSE_PRO);
		
		return null;
	}
	 

	private final License getTrialLicense()
	{
		String tmpUID;
		String UID;
		Scanner in;
		File f;
		
		try 
		{
			f = getFileStreamPath(FILE_LICENSE_TRIAL);

			if(f.exists())
			{

				//read saved id
				in = new Scanner(openFileInput(FILE_LICENSE_TRIAL));
				tmpUID = in.next();
				
				long ts = in.nextLong();

				//calculate serial number
				UID = Util.md5("TRIAL"+getPackageName()+getDeviceUUID()+ts);
				
				if(tmpUID.equals(UID))
				{
					long curTime = System.currentTimeMillis();
					
					if(curTime < ts) //trial end date not reached yet
					{
						in.close();
	
						return new License(LicenseType.TRIAL, ts);
					}
				}
				
				in.close();
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		//if there was an error, then reset to LITE
		deleteFile(FILE_LICENSE_TRIAL);
		
		return null;
	}

	private final String getDeviceUUID()
	{
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);	
	}
}
