/*
 * Answers network questions for an Android logging client: whether any network or Wi-Fi
 * specifically is connected, whether a send mode allows sending logs right now, a label for the
 * active network type, and a best-guess local IPv4 address. Each method gets the
 * ConnectivityManager from the given Context. If the Context or the manager is null, it logs a
 * logcat warning and returns a fixed default: false, "No Connection" or "localhost".
 * checkNeloCanSendLog builds on the two connectivity checks. The two interface-prefix arrays are
 * used only by the IP lookup.
 */
package com.nhncorp.nelo2.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.nhncorp.nelo2.android.NeloSendMode;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 네트워크 유틸 클래스
 */
public class NetworkUtil
{

	/**
	 * These are name prefixes, matched with startsWith against interface display names when the
	 * active network is mobile. "eth" is in both this list and the Wi-Fi list, so an eth interface
	 * qualifies under either network type.
	 */
	public static final String[] CELL_INTERFACES = {"rmnet", "ppp", "pdp", "pnp", "rmnet_sdio", "uwbr", "wimax", "vsnet", "usb", "ccmni", "eth"};
	/**
	 * These prefixes are matched the same way when the active network is Wi-Fi. Because matching
	 * is by prefix, "wlan0" matches "wlan" and "ra0" matches "ra".
	 */
	public static final String[] WIFI_INTERFACES = {"wlan", "eth", "tiwlan", "athwlan", "ra"};
	
	/**
	 * 네트워크 연결 여부 체크
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context)
	{
		boolean ret = false;

		if (context == null)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "isNetworkConnected :  context is null ");
			return false;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "isNetworkConnected :  connectivityManager is null ");
			return false;
		}

		// Each legacy network type is queried on its own instead of using the active network. The
		// result is therefore true if any of the ten types reports connected, even one that is not
		// the default route. A null NetworkInfo for a type the device lacks counts as not
		// connected.
		NetworkInfo niMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo niWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo niMms = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
		NetworkInfo niSupl = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_SUPL);
		NetworkInfo niDun = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN);
		NetworkInfo niHipri = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		NetworkInfo niWimax = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		NetworkInfo niBlueTooth = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
		NetworkInfo niDummy = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_DUMMY);
		NetworkInfo niEthernet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

		if ( (niMobile != null && niMobile.isConnected()) || (niWifi != null && niWifi.isConnected()) || (niMms != null && niMms.isConnected())
		        || (niSupl != null && niSupl.isConnected()) || (niDun != null && niDun.isConnected()) || (niHipri != null && niHipri.isConnected())
		        || (niWimax != null && niWimax.isConnected()) || (niBlueTooth != null && niBlueTooth.isConnected())
		        || (niDummy != null && niDummy.isConnected()) || (niEthernet != null && niEthernet.isConnected()))
		{
			ret = true;
		}
		else
		{
			ret = false;
		}

		return ret;
	}

	/**
	 * wifi를 통한 네트워크 연결 여부 체크
	 * @param context
	 * @return
	 */
	public static boolean isWIFIConnected(Context context)
	{

		boolean ret = false;

		if (context == null)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "isWIFIConnected :  context is null ");
			return false;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "isWIFIConnected :  connectivityManager is null ");
			return false;
		}

		NetworkInfo niWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only the TYPE_WIFI entry is checked, so a device on Ethernet or cellular alone gets
		// false here.
		if (niWifi != null && niWifi.isConnected())
		{
			ret = true;
		}

		return ret;
	}

	
	
	/**
	 * 네트워크 설정에 따른 Log 전송 허용 여부를 결정하는 메소드
	 * @param androidContext AndroidContext
	 * @param sendMode WIFI_ONLY or ALL
	 * @return boolean
	 */
	public static boolean checkNeloCanSendLog(Context androidContext, NeloSendMode sendMode)
	{
		boolean result = true;
		
		// Wi-Fi allows sending whatever the sendMode. Otherwise only ALL falls back to the
		// any-network check, so any other mode, including null, gives false when Wi-Fi is down.
		if(NetworkUtil.isWIFIConnected(androidContext))
		{
			result = true;
		} 
		else
		{
			if(sendMode == NeloSendMode.ALL)
			{
				result = NetworkUtil.isNetworkConnected(androidContext);
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}
			
	
	
	/**
	 * 현재 Active된 네트워크를 식별 문자열을 리턴하는 메소드  
	 * @param context Context
	 * @return String 현재 Active 된 네트워크 문자열
	 */
	public static String getCurrentNetwork(Context context)
	{
		String ret = "No Connection";
		
		if (context == null)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "getCurrentNetwork  context is null : " + ret);
			return ret;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(connectivityManager == null)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "getCurrentNetwork  connectivityManager is null : " + ret);
			return ret;
		}
			
		NetworkInfo netList = null;
		
		netList = connectivityManager.getActiveNetworkInfo();

		if(netList == null)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "getCurrentNetwork  networlList is null : " + ret);
			return ret;
		}
				
		
		// The three switches run one after another, and each assigns only when the type matches.
		// An active network whose type none of them lists, such as TYPE_DUMMY, keeps the "No
		// Connection" label.
		int netType = netList.getType();
		
		// The SDK_INT checks only decide whether these type codes get labelled. On older releases
		// these cases are skipped and the default label stays.
		if(Build.VERSION.SDK_INT >= 13)
		{
			//Android OS가  API Level 13 이상이면..
			switch(netType)
			{
				case ConnectivityManager.TYPE_BLUETOOTH : ret = "Bluetooth"; break; /** Bluetooth data connection.  */
				case ConnectivityManager.TYPE_ETHERNET : ret = "Ethernet";break; /** Ethernet data connection.  */
			}
		}
		
		if(Build.VERSION.SDK_INT >= 8)
		{
			//Android OS가  API Level 8 이상이면..(Wimax). Android 2.2
			switch(netType)
			{
				// These four mobile sub-types fall through to the same "Cellular" label that plain
				// TYPE_MOBILE gets below.
				case ConnectivityManager.TYPE_MOBILE_DUN   : /** Dial-up data connection.  */
				case ConnectivityManager.TYPE_MOBILE_HIPRI : /** High Priority Mobile data connection.  */
				case ConnectivityManager.TYPE_MOBILE_MMS   : /** MMS-specific data connection. */
				case ConnectivityManager.TYPE_MOBILE_SUPL  : ret = "Cellular"; break; /** SUPL-specific data connection. */
				case ConnectivityManager.TYPE_WIMAX : ret = "WIMAX"; break; /** WiMAX data connection.  */
			}
		}
		
		switch(netType)
		{
			case ConnectivityManager.TYPE_MOBILE    : ret = "Cellular"; break; /** Mobile data connection.  */
			case ConnectivityManager.TYPE_WIFI      : ret = "Wi-Fi"; break; /** WIFI data connection.  */
		}
		
		return ret;
	}

	
	/**
	 * ip 주소를 획득하는 메소드
	 * @param context Context
	 * @return String 현재 활성화된 IP 주소
	 */
	public static String getCurrentNetworkIPAddress(Context context)
	{
		//Default value
		String ret = "localhost";
		
		if (context == null)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "getCurrentNetworkIPAddress  context is null: " + ret);
			return ret;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(connectivityManager == null)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "getCurrentNetworkIPAddress  connectivityManager is null: " + ret);
			
			return ret;
		}
		
		
		
		// The type name of the active network decides which prefix list applies. If the active
		// network is null, or its type name is neither "WIFI" nor "MOBILE", no interface address
		// is accepted and the method falls back to the host name.
		NetworkInfo netList = connectivityManager.getActiveNetworkInfo();	
		

		/**
		 * getNetworkInterfaces 사용하여, 실제 디바이스에 IP부여된 값을 가져와 검색하는 구간
		 */
					
		try
		{
			// Interfaces and their addresses are scanned in the order the platform lists them.
			// IPv6 and loopback addresses are skipped. The first remaining address on an interface
			// whose display name starts with a matching prefix is returned at once as a dotted
			// string. For example, on active Wi-Fi, an IPv4 address on "wlan0" is returned.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
			    NetworkInterface intf = en.nextElement();
			    
			    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
			    {
			    	InetAddress inetAddress = enumIpAddr.nextElement();
			    	
			    	if(inetAddress instanceof Inet6Address)
			    	{
			    		//IPv6 주소는 제외
			    		continue;
			    	}
			        
			    	//Loopback 주소가 아닌 경우에 대해서    
			        if (!inetAddress.isLoopbackAddress())
			        {
			        	if(netList != null && netList.getTypeName() != null && netList.getTypeName().equalsIgnoreCase("WIFI"))
			        	{
			        		for(String iface_name : WIFI_INTERFACES)
			        		{		
			        			//만약 활성화된 네트워크가 WIFI이고, 디바이스 이름이 WIFI_INTERFACES(정의된 규칙)로 시작하면..
				        		if(intf.getDisplayName().startsWith(iface_name))
				        		{	        			
				        			ret = inetAddress.getHostAddress();
				        			return ret;
				        		}
			        		}	
			        	}
			        	else if(netList != null && netList.getTypeName() != null && netList.getTypeName().equalsIgnoreCase("MOBILE"))
			        	{	
			        		for(String iface_name : CELL_INTERFACES)
			        		{
			        			//만약 활성화된 네트워크가 Mobile 네트워크이고, 디바이스 이름이 CELL_INTERFACES(정의된 규칙)로 시작하면..
				        		if(intf.getDisplayName().startsWith(iface_name))
				        		{
				        			ret = inetAddress.getHostAddress();
				        			return ret;
				        		}
			        		}	
			        	}
			        }
			        
			    }
			}

		}
		catch (SocketException ex)
		{
			// A SocketException ends the scan and falls through to the host-name fallback below.
			Log.w("[NELO2-LOGCAT] NetworkUtils", "[getCurrentNetworkIPAddress] SocketException : " + ex.toString() + " / message : "
			        + ex.getMessage() );
		}
		
		/**
		 * getNetworkInterfaces 메소드로 IP를 획득하지 못한 경우,
		 * getLocalHost().getHostName()의 값을 사용
		 */
		try{
			// This fallback returns a host name, not an IP address. If the lookup throws,
			// "localhost" is restored.
			ret = InetAddress.getLocalHost().getHostName();
			
		}catch(Exception ex)
		{
			Log.w("[NELO2-LOGCAT] NetworkUtils", "[getCurrentNetworkIPAddress] error occur when get HostName : " 
					+ ex.toString() + " / message : " + ex.getMessage());
			ret = "localhost";
		}
		
		return ret;

	}

}
